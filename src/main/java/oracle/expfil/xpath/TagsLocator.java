/*
 * Parses an XML stream into a DOM and, for each tag description in a TagsArray, collects the
 * matching values into that tag's list. The tag type bits first select element or attribute
 * lookup, then whether to record nesting depth or the value as text, number or date. One set of
 * buffers sized to the element count is shared by all tags; iter counts the filled slots and is
 * reset to zero after each list is handed to its tag. A value that fails to parse as a date, or as
 * a number for elements, marks the tag with type -1.
 */
package oracle.expfil.xpath;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

import oracle.expfil.xpath.types.EfXpdatelst;
import oracle.expfil.xpath.types.EfXpnumblst;
import oracle.expfil.xpath.types.EfXpposlst;
import oracle.expfil.xpath.types.EfXptaginfo;
import oracle.expfil.xpath.types.EfXpvarclst;
import oracle.expfil.xpath.types.TagsArray;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * populates tagsArray with the content of each tag node.
 */

public class TagsLocator {
  /**
   * Bits of the tag type read from each EfXptaginfo. After the element bit they are tested in the
   * order positional, varchar, number, so when several are set the first in that chain wins, and a
   * tag with none of them is treated as a date.
   */
  private static final int TAG_ELEMENT     = 0x08;
  private static final int TAG_ATTRIBUTE   = 0x10;
  private static final int TAG_POSITIONAL  = 0x20;
  private static final int TAG_VVARCHAR    = 0x80;
  private static final int TAG_VNUMBER     = 0x100;
  private static final int TAG_VDATE       = 0x200;

  private static boolean isFlagSet(int flags, int val)
  {
    return (flags & val) > 0;
  }


  /*
   * for each tag in tArray, set its lists with the content of the
   * matching nodes of the parsed document
   */
  static void locateTags (InputStream xmlDoc,
                          TagsArray tArray)
                          throws IOException,
                                 SQLException,
                                 SAXException,
                                 XMLParseException
  {
    DOMParser       parser = new DOMParser();
    int             pos = 0;

    //
    // Parse the xml document
    //
    parser.setPreserveWhitespace(false);
    parser.parse(xmlDoc);

    XMLDocument prsDoc = parser.getDocument();
  
    int             iter = 0;
    // Shared buffers reused for every tag. A tag matches at most one value per element, so they
    // hold as many values as the document has elements.
    int             maxVals = prsDoc.getElementsByTagName("*").getLength();
    BigDecimal[]    posArray = new BigDecimal[maxVals];
    BigDecimal[]    numArray = new BigDecimal[maxVals];
    String[]        varArray = new String[maxVals];
    java.sql.Timestamp[]  dateArray = new java.sql.Timestamp[maxVals];

    for (int elemNo = 0; elemNo < tArray.length(); elemNo++)
    {
      EfXptaginfo tagInfo = tArray.getElement(elemNo);
      int tagType = tagInfo.getType().intValue();

      // Tags without the element bit are taken as attributes, named as element@attribute.
      if (isFlagSet(tagType, TAG_ELEMENT))
      {
        NodeList nl = prsDoc.getElementsByTagName(tagInfo.getTagName());

        if (isFlagSet(tagType, TAG_POSITIONAL))
        {
          for (int niter = 0; niter < nl.getLength(); niter++)
          {
            Node node = nl.item(niter);
            Node nodet = node;
            pos = 0;
            
            // Counts every ancestor, the Document node included, so a root element gets depth 1
            // and its child gets 2.
            while ((nodet = nodet.getParentNode()) != null)
            {
              pos++;
            }
            posArray[iter] = new BigDecimal(pos);
            iter++;
          }
          // Only the first iter entries of the shared buffer belong to this tag; iter must be
          // reset before the next tag reuses the buffers.
          tagInfo.setPoslst(new EfXpposlst(posArray, iter));
          iter = 0;
        }
        else
          if (isFlagSet(tagType, TAG_VVARCHAR))
          {
            for (int niter = 0; niter < nl.getLength(); niter++)
            {
              // Only an element whose first child is a text node contributes. Empty elements, or
              // ones starting with a child element, are skipped, so the list can be shorter than
              // nl.
              Node node = nl.item(niter).getFirstChild();
              if (node != null && node.getNodeType() == Node.TEXT_NODE)
              {
                varArray[iter] = node.getNodeValue();
                iter++;
              }
            }
            tagInfo.setVarclst(new EfXpvarclst(varArray, iter));
            iter = 0;
          }
          else
            if (isFlagSet(tagType, TAG_VNUMBER))
            {
              for (int niter = 0; niter < nl.getLength(); niter++)
              {
                Node node = nl.item(niter).getFirstChild();
                if (node != null && node.getNodeType() == Node.TEXT_NODE)
                {
                  try
                  {
                    // Trimmed so that surrounding whitespace does not make a valid number fail.
                    numArray[iter] = new BigDecimal(node.getNodeValue().trim());
                    iter++;
                  }
                  catch (NumberFormatException nfe)
                  {
                    // One bad value voids the tag: its type becomes -1, and the list stored below
                    // is empty because iter was reset.
                    tagInfo.setType(new BigDecimal(-1));
                    iter = 0;
                    break;
                  }
                }
              }
              tagInfo.setNumblst(new EfXpnumblst(numArray, iter));
              iter = 0;
            }
            else
              {
                // Uses the default locale's SHORT date style; text in another layout raises
                // ParseException.
                java.text.DateFormat df = java.text.DateFormat.getDateInstance(
                                            java.text.DateFormat.SHORT);
                for (int niter = 0; niter < nl.getLength(); niter++)
                {
                  Node node = nl.item(niter).getFirstChild();
                  if (node != null && node.getNodeType() == Node.TEXT_NODE)
                  {
                    java.util.Date dt;
                    try
                    {
                      dt = df.parse(node.getNodeValue().trim());
                    }
                    catch (java.text.ParseException pe)
                    {
                      tagInfo.setType(new BigDecimal(-1));
                      iter = 0;
                      break;
                    }
                    
                    dateArray[iter] = new java.sql.Timestamp(dt.getTime());
                    iter++;
                  }
                }
                tagInfo.setDatelst(new EfXpdatelst(dateArray, iter));
                iter = 0;
              }
      }
      else
      {
        //
        // The tag is an attribute
        //
        String  xpelem_attr = tagInfo.getTagName();
        // Splits at the first '@': "item@id" gives element "item" and attribute "id".
        String  xpelem = xpelem_attr.substring(0, xpelem_attr.indexOf('@'));
        String  xpattr = xpelem_attr.substring(xpelem_attr.indexOf('@') + 1);

        NodeList nl = prsDoc.getElementsByTagName(xpelem);

        if (isFlagSet(tagType, TAG_POSITIONAL))
        {
          for (int niter = 0; niter < nl.getLength(); niter++)
          {
            Node node = nl.item(niter);
            // Elements lacking the attribute are skipped, so the list covers only elements that
            // carry it.
            if (node.getAttributes().getNamedItem(xpattr) != null)
            {
              Node nodet = node;
              
              // Starts at 1, so an attribute on the root element is recorded as 2, one more than
              // the element branch gives for the same element.
              pos = 1;
              while ((nodet = nodet.getParentNode()) != null)
                pos += 1;
              posArray[iter] = new BigDecimal(pos);
              iter++;
            }
          }
          tagInfo.setPoslst(new EfXpposlst(posArray, iter));
          iter = 0;
        }
        else
        {
          Node attrNode = null;
          if (isFlagSet(tagType, TAG_VVARCHAR))
          {
            for (int niter = 0; niter < nl.getLength(); niter++)
            {
              Node node = nl.item(niter);
              if ((attrNode = node.getAttributes().getNamedItem(xpattr)) != null)
              {
                varArray[iter] = attrNode.getNodeValue();
                iter++;
              }
            }
            tagInfo.setVarclst(new EfXpvarclst(varArray, iter));
            iter = 0;
          }
          else
            if (isFlagSet(tagType, TAG_VNUMBER))
            {
              for (int niter = 0; niter < nl.getLength(); niter++)
              {
                Node node = nl.item(niter);
                if ((attrNode = node.getAttributes().getNamedItem(xpattr)) != null)
                {
                  // The attribute text is not trimmed here, and a NumberFormatException is not
                  // caught, so it leaves locateTags.
                  numArray[iter] = new BigDecimal(attrNode.getNodeValue());
                  iter++;
                }
              }
              tagInfo.setNumblst(new EfXpnumblst(numArray, iter));
              iter = 0;
            }
            else
            {
              // Attribute dates use the default locale's default date style, unlike the SHORT
              // style used for element text.
              java.text.DateFormat df = java.text.DateFormat.getDateInstance();
              for (int niter = 0; niter < nl.getLength(); niter++)
              {
                Node node = nl.item(niter);
                if ((attrNode = node.getAttributes().getNamedItem(xpattr)) != null)
                {
                  java.util.Date dt;
                  try
                  {
                    dt = df.parse(attrNode.getNodeValue());
                  }
                  catch (java.text.ParseException pe)
                  {
                    // As for elements, a bad date voids the tag with type -1 and an empty list.
                    tagInfo.setType(new BigDecimal(-1));
                    iter = 0;
                    break;
                  }
                  dateArray[iter] = new java.sql.Timestamp(dt.getTime());
                  iter++;
                }
              }
              tagInfo.setDatelst(new EfXpdatelst(dateArray, iter));
              iter = 0;
            }
        } // else
      }
    } // For each tag
  }
}
