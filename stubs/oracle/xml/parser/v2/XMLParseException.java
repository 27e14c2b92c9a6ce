// Stand-in for the host database's Java API: a document that is not well-formed XML.
package oracle.xml.parser.v2;

import org.xml.sax.SAXException;

public class XMLParseException extends SAXException {

  public XMLParseException(Exception cause) {
    super(cause);
  }
}
