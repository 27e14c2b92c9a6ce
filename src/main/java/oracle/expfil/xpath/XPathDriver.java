/*
 * Turns an XPath predicate into bind values for a prepared statement. parseXPExp runs the shared
 * XPathParser over the text, then walks the parsed list of tag nodes. Each complete, indexable tag
 * is resolved through the namespace map built by populateNamespaceMap and looked up in the
 * attribute's tag set. A found tag whose slot is still free in attrIsSet fills two parameters, a
 * constraint or operator code and a value, then marks the slot so later tags for the same slot are
 * ignored.
 */
package oracle.expfil.xpath;

import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.expfil.Attribute;
import oracle.expfil.EFTokenizer;
import oracle.expfil.XPathTag;
import oracle.expfil.exceptions.UnrecoverableError;
import oracle.expfil.sql.ExpParser;

public class XPathDriver {
  XPathParser xpPrs;
  /**
   * Prefix-to-URI map for the current call, or null when no namespace specification was given; it
   * is rebuilt or cleared on every parseXPExp call.
   */
  HashMap     nsSpec = null;                
  /**
   * Key under which an unprefixed xmlns declaration is stored.
   */
  static final String defNamespace = "EXF$XPDEFNS";

  public XPathDriver()
  {
    super();
    Reader stream = new StringReader("");
    // The parser is built once on empty input and reset with ReInit for each expression.
    xpPrs = new XPathParser(stream);
    xpPrs.disable_tracing();
  }

  /**
   * Parses an XPath expression into tags and constants and sets them as
   * parameters of the pstat statement.
   */

  public void parseXPExp(String xpPred,
                         Attribute attr,
                         PreparedStatement pstat,
                         boolean[] attrIsSet,
                         String namespaceSpec)
                         throws SQLException
  {
    Reader            stream = new StringReader(xpPred);

    xpPrs.ReInit(stream);

    if (namespaceSpec != null)
      populateNamespaceMap(namespaceSpec);
    else
      nsSpec = null;

    try
    {
      xpPrs.XPath();
    }
    catch (XPParseException xpe)
    {
      // The expression cannot be parsed, so no tags are set
      return;
    }

    TagNode tagNode = xpPrs.getTagList();

    while (tagNode != null)
    {
      // Incomplete tags and tags flagged with a complex left side are not bound.
      if (tagNode.predicate.isComplete() &&
          tagNode.predicate.isIndexable())
      {
        XPathTag          xpTag;
        String            nspath = null;

        // A prefixed tag needs a declared prefix. An unprefixed tag uses the default namespace if
        // a specification was given, and a specification without a default declaration is then an
        // error.
        if (tagNode.predicate.tagNmSpc != null)
        {
          if (nsSpec == null)
            throw new UnrecoverableError("Invalid namespace specification");
          nspath = (String) nsSpec.get(tagNode.predicate.tagNmSpc);
          if (nspath == null)
            throw new UnrecoverableError("Invalid namespace specification");
        }
        else if (nsSpec != null)
        {
          nspath = (String) nsSpec.get(defNamespace);
          if (nspath == null)
            throw new UnrecoverableError("Invalid namespace specification");
        }

        // Namespaced tags are looked up under the key uri:name.
        if (nspath != null)
          xpTag = attr.xptagSet.getTag(nspath + ":" + tagNode.predicate.tagName);
        else
          xpTag = attr.xptagSet.getTag(tagNode.predicate.tagName);

        if (xpTag != null && !attrIsSet[xpTag.attrId])
        {
          // positional tag
          if (xpTag.isFlagSet(XPathTag.FIL_POSITIONAL))
          {
            // Parameters are paired per attrId: 2*id+1 takes the constraint or operator, and
            // 2*id+2 takes the value, so attrId 3 uses parameters 7 and 8.
            pstat.setInt(xpTag.attrId*2 + 1, tagNode.predicate.posConstr);
            pstat.setInt(xpTag.attrId*2 + 2, tagNode.predicate.tagPos);
            attrIsSet[xpTag.attrId] = true;
          }
          else
          {
            // A non-positional tag without a constant binds nothing and leaves its slot free.
            if (tagNode.predicate.tagConst != null)
            {
              String predRHS = tagNode.predicate.tagConst;
              
              // number tag
              if (xpTag.isFlagSet(XPathTag.FIL_INT_VALUE))
              {
                try
                {
                  pstat.setInt(xpTag.attrId*2 + 2, Integer.parseInt(predRHS));
                }
                catch (NumberFormatException nfe)
                {
                  // Must advance before continue, since continue skips the advance at the loop end
                  // and would repeat this tag forever; a non-integer constant leaves the slot
                  // free.
                  tagNode = tagNode.andTag;
                  continue;
                }
                // Operator code 1 is bound only after the value has parsed.
                pstat.setInt(xpTag.attrId*2 + 1, 1);
                attrIsSet[xpTag.attrId] = true;
              }
              else
                // varchar tag
                if (xpTag.isFlagSet(XPathTag.FIL_CHAR_VALUE))
                {
                  
                  // A constant opening with a quote loses its first and last characters, so 'abc'
                  // binds abc.
                  if (predRHS.charAt(0) == '\'' ||
                      predRHS.charAt(0) == '\"')
                  {
                    pstat.setString(xpTag.attrId*2 + 2,
                                    predRHS.substring(1,predRHS.length() - 1));
                  }
                  else
                    pstat.setString(xpTag.attrId*2 + 2, predRHS);
                  
                  pstat.setInt(xpTag.attrId*2 + 1, 1);
                  attrIsSet[xpTag.attrId] = true;
                }
                else
                  // date tag
                  if (xpTag.isFlagSet(XPathTag.FIL_DATE_VALUE))
                  {
                    Object date = ExpParser.getDate(pstat.getConnection(),
                                                    predRHS);
                    // If no date is returned, nothing is bound and the slot stays free.
                    if (date != null)
                    {
                      pstat.setObject(xpTag.attrId*2 + 2, date);
                      pstat.setInt(xpTag.attrId*2 + 1, 1);
                      attrIsSet[xpTag.attrId] = true;
                    }
                  }
                  else
                  {
                    throw new UnrecoverableError("Tag filter type unknown");
                  }
            }
          }
        }
      }
      tagNode = tagNode.andTag;
    }
  }

  /**
   * Populates the HashMap with the prefix being the key, and the value
   * its namespace.
   */
  private void populateNamespaceMap(String namespaceSpec)
  {
    // Accepts a sequence of xmlns="uri" or xmlns:prefix="uri" declarations: xmlns:p="u" maps p to
    // u, and a bare xmlns is stored under defNamespace. Any other token order throws, as does
    // declaring the same prefix, or the default, twice.
    EFTokenizer eft = new EFTokenizer(namespaceSpec);
    String nsKey = null;
    String nsURI = null;

    nsSpec = new HashMap();
    eft.nextToken();
    // -1: end of input, -3: word
    while (eft.ttype != StreamTokenizer.TT_EOF)
    {
      if (eft.ttype != StreamTokenizer.TT_WORD ||
          eft.sval.compareTo("xmlns") != 0)
      {
        throw new UnrecoverableError(
          "getNamespaceMap : Namespace specification not recognized 1");
      }
      if (eft.nextToken() == ':')
      {
        if (eft.nextToken()!= StreamTokenizer.TT_WORD)
        {
          throw new UnrecoverableError(
          "getNamespaceMap : Namespace specification not recognized 2");
        }
        nsKey = eft.sval;
        eft.nextToken();
      }
      else
        nsKey = defNamespace;

      if (eft.ttype != '=')
      {
        throw new UnrecoverableError(
        "getNamespaceMap : Namespace specification not recognized 3");
      }
      // quoted string
      if (eft.nextToken() != '"')
      {
        throw new UnrecoverableError(
        "getNamespaceMap : Namespace specification not recognized 3");
      }
      nsURI = eft.sval;
      if (nsSpec.containsKey(nsKey))
      {
        throw new UnrecoverableError(
        "getNamespaceMap : Duplicate namespace specification");  
      }
      nsSpec.put(nsKey, nsURI);
      // Moves on to the next declaration or to end of input.
      eft.nextToken();
    }
  }
}
