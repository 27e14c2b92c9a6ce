// Stand-in for the host database's Java API: a DOM parser that hands on to the JDK's
// javax.xml.parsers. The whitespace setting applies to the documents parsed after it is set:
// without it, text nodes that hold only whitespace are dropped.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DOMParser {
  private boolean preserveWhitespace = true;
  private XMLDocument document;

  public void setPreserveWhitespace(boolean preserve) {
    preserveWhitespace = preserve;
  }

  public void parse(InputStream in) throws IOException, XMLParseException, SAXException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      DocumentBuilder builder = factory.newDocumentBuilder();
      // errors are thrown, not printed
      builder.setErrorHandler(new DefaultHandler());
      Document parsed = builder.parse(in);
      if (!preserveWhitespace) {
        dropWhitespace(parsed);
      }
      document = new XMLDocument(parsed);
    } catch (SAXParseException spe) {
      throw new XMLParseException(spe);
    } catch (ParserConfigurationException pce) {
      throw new SAXException(pce);
    }
  }

  /** Removes the text nodes below node that hold only whitespace. */
  private static void dropWhitespace(Node node) {
    Node child = node.getFirstChild();
    while (child != null) {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
        node.removeChild(child);
      } else {
        dropWhitespace(child);
      }
      child = next;
    }
  }

  public XMLDocument getDocument() {
    return document;
  }
}
