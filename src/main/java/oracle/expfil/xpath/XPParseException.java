package oracle.expfil.xpath;

/**
 * The XPath expression does not follow the XPath syntax.
 */
public class XPParseException extends Exception {

  public XPParseException(String message) {
    super(message);
  }
}
