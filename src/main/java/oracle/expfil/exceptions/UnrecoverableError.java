package oracle.expfil.exceptions;

/**
 * An error that ends the current parse or scan. The message says what went wrong.
 */
public class UnrecoverableError extends RuntimeException {

  public UnrecoverableError(String message) {
    super(message);
  }
}
