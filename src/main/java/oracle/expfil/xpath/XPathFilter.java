package oracle.expfil.xpath;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.expfil.xpath.types.EfXpdatelst;
import oracle.expfil.xpath.types.EfXpnumblst;
import oracle.expfil.xpath.types.EfXpposlst;
import oracle.expfil.xpath.types.EfXptaginfo;
import oracle.expfil.xpath.types.EfXpvarclst;
import oracle.expfil.xpath.types.TagsArray;
import oracle.sql.CLOB;

public class XPathFilter {

  /**
   * Executes a select statement that fetches count of tags in the given index
   * and attribute from the XPath metadata. Allocates a TagsArray to hold all
   * these tags and executes another select statement to read tag details of
   * all the tags in the index and attribute from the XPath metadata
   * Finally, process tag locating and fetching by invoking the TagsLocator
   */
  public static TagsArray getTagsArray (int idxNo, String attName, CLOB xmlDoc)
                        throws SQLException

  {
    PreparedStatement stat = null;
    ResultSet  rSet = null;
    EfXptaginfo[] tagInfo = null;

    int elemCount = 0;
    TagsArray tagsArray = null;
    // The server-side default connection, so this runs inside the calling database session.
    Connection      conn = DriverManager.getConnection("jdbc:default:connection:");

    try
    {
      stat = conn.prepareStatement("select count(*) from exf$predattrmap " +
                                   "where ptidxobj# = ? and xmltattr = ? ");

      stat.setInt(1, idxNo);
      stat.setString(2, attName);
      rSet = stat.executeQuery();
      rSet.next();
      elemCount = rSet.getInt(1);

      // The array is sized by the count; the second query must select the same rows, since more rows
      // would overrun tagInfo.
      tagInfo = new EfXptaginfo[elemCount];
      rSet.close();
      stat.close();

      stat = conn.prepareStatement("select ptattrsexp, ptattrprop from " +
                                   "exf$predattrmap where ptidxobj# = ? and " +
                                   "xmltattr = ? order by ptattrid ");

      stat.setInt(1, idxNo);
      stat.setString(2, attName);
      rSet = stat.executeQuery();

      for (elemCount = 0; rSet.next(); elemCount++)
      {
        // Each tag starts with empty lists; TagsLocator fills them.
        tagInfo[elemCount] = new EfXptaginfo(rSet.getString(1),  // ptattrsexp
                                      rSet.getBigDecimal(2),     //ptattrprop
                                      new EfXpposlst(), new EfXpvarclst(),
                                      new EfXpnumblst(), new EfXpdatelst());
      }
    }
    finally
    {
      if (rSet != null) rSet.close();
      if (stat != null) stat.close();
      conn.close();
    }

    tagsArray = new TagsArray(tagInfo);

    // Metadata errors above propagate as SQLException; only locating failures are absorbed here.
    try
    {
      // With no document, tags keep their stored types and empty lists.
      if (xmlDoc != null)
      {
        //
        // Pass the XML data as a stream
        //
        TagsLocator.locateTags (xmlDoc.getAsciiStream(), tagsArray);
      }
    }
    catch (Exception anye)
    {
      // On any error, mark every tag as invalid
      for (int elemNo = 0; elemNo < tagsArray.length(); elemNo++)
      {
        tagsArray.getElement(elemNo).setType(new BigDecimal(-1));
      }
    }

    return tagsArray;
  }

  /**
   * Test Harness for getTagsArray
   */
  public static void main (String [] arg) throws Exception
  {
    // Runs with no document, so only the metadata queries execute.
    getTagsArray(1, "B", null);
  }
}
