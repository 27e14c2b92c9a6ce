// Stand-in for the host database's Java API: a parsed XML document, held as a JDK DOM document.
package oracle.xml.parser.v2;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XMLDocument {
  private final Document document;

  XMLDocument(Document document) {
    this.document = document;
  }

  public NodeList getElementsByTagName(String tagName) {
    return document.getElementsByTagName(tagName);
  }
}
