package oracle.expfil.exceptions;

/**
 * A closing parenthesis was found where none was expected, or an expected one is missing. The
 * Boolean expression parser catches it to retry a parenthesised term as a Boolean expression.
 */
public class ParenMismatch extends RuntimeException {

  public ParenMismatch() {
    super("mismatched parenthesis");
  }
}
