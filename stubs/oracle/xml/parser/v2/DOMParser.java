// Stand-in for the host database's Java API: a DOM parser that hands on to the JDK's
// javax.xml.parsers. The whitespace setting applies to the documents parsed after it is set.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
    factory.setIgnoringElementContentWhitespace(!preserveWhitespace);
    try {
      DocumentBuilder builder = factory.newDocumentBuilder();
      // errors are thrown, not printed
      builder.setErrorHandler(new DefaultHandler());
      document = new XMLDocument(builder.parse(in));
    } catch (SAXParseException spe) {
      throw new XMLParseException(spe);
    } catch (ParserConfigurationException pce) {
      throw new SAXException(pce);
    }
  }

  public XMLDocument getDocument() {
    return document;
  }
}
