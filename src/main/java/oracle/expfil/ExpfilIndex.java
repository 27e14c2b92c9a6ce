/*
 * Loads the attribute metadata of one filter index into an AttributeSet and hands it, with the
 * index's predicate table, expression table and column, to PopulatePredtab.startScan.
 * maintainEFIndex reads the index's table names and the current user first. It then reads the
 * plain attributes in attribute-id order, folding repeated subexpressions into duplicate ids and
 * fetching a spatial tolerance or text policy by type, and finally reads the XPath tags of XML
 * attributes. A SQLException in these queries ends the call with its message and no scan is run.
 */
package oracle.expfil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExpfilIndex{

    public static final boolean DEBUG = false;

    public static final String connStr = "jdbc:oracle:thin:@(description=" +
        "(address=(host=db-host.example)(protocol=tcp)" +
        "(port=1521))(connect_data=(sid=rlm5)))";

    /**
     * A full build is the maintain path with no rowid and no expression, which also turns on the
     * owner check below.
     */
    public static String createEFIndex(String usrName, String idxName){
        return(maintainEFIndex(usrName, idxName, null, null));
    }

    public static String maintainEFIndex (String usrName,
                                 String idxName, String rowid, String expression) {
        // For simplicity, we'll place all database access
        // code in the same "try" block.
        Connection       conn = null;
        PreparedStatement       stat = null;
        ResultSet        rSet = null;
        String idxpredtab = null;
        String idxexptab = null;
        String idxexpcol = null;
        String error = null;
    
    
        //Assume (for now) that if the call is from ALTER INDEX, it is invoked by the index owner
        //so no need to check.
        AttributeSet aSet = new AttributeSet();
        Attribute attr;

        try {
            // Get a connection.
            conn = DriverManager.getConnection("jdbc:default:connection:");
            //Need the following for visibility checks.
        
            stat = conn.prepareStatement (" select predicate_table, expression_table, expression_column, " +
                              " sys_context('USERENV','CURRENT_USER') as curruser" +
                              " from  exfsys.all_expfil_indexes" +
                              " where owner = :1 and index_name = :2");
          
            stat.setString(1,usrName);
            stat.setString(2,idxName);
          
            rSet = stat.executeQuery();
            // The row is read without checking next(); if no index matches, the getString calls
            // throw SQLException and its message is returned.
            rSet.next(); // since the names have to be unique it will always be 1 row.
            idxpredtab = rSet.getString("PREDICATE_TABLE");
            idxexptab = rSet.getString("EXPRESSION_TABLE");
            idxexpcol = rSet.getString("EXPRESSION_COLUMN");
          
            // When rowid is null, a caller other than the owner gets 'Invalid Operation' and no
            // attribute is read; calls with a rowid skip this check.
            if (rowid == null && !rSet.getString("CURRUSER").equals(usrName)) {
                rSet.close();
                stat.close();
                conn.close();
                return("Invalid Operation");
            }
            rSet.close();
            stat.close();


            // decode turns an operator list of exactly 'CONTAINS' into the type '_TEXT_', which
            // the Attribute constructor maps to TYPE_TEXT. Ordering by attribute_id makes the
            // lowest id the primary instance of each subexpression.
            stat = conn.prepareStatement("select subexpression, attribute_id, operator_list, " +
			 " decode(operator_list, 'CONTAINS', '_TEXT_', data_type) as data_type, attribute_alias" +
                                   " from exfsys.all_expfil_predtab_attributes where " +
                                   " owner = :1 and index_name = :2 and " +
                                   "xmltype_attr is null order by  attribute_id ");

            stat.setString(1, usrName);
            stat.setString(2, idxName);
            rSet = stat.executeQuery ();
          
            while (rSet.next()) {
                // A subexpression seen before keeps its first Attribute and records this id as a
                // duplicate; setDuplicateAttr throws UnrecoverableError once five duplicates are
                // already held. attrCount is raised by hand here because addAttribute is skipped.
                if ((attr = aSet.getAttribute(rSet.getString("SUBEXPRESSION"))) != null) {//handle duplicates
                    attr.setDuplicateAttr(rSet.getInt("ATTRIBUTE_ID"));
                    aSet.attrCount++;
                }
                else {
                    attr = new Attribute(rSet.getString("SUBEXPRESSION"),
                                 rSet.getInt("ATTRIBUTE_ID"),
                                 rSet.getString("DATA_TYPE"), rSet.getString("OPERATOR_LIST"));
                    aSet.addAttribute(attr);

                    // The spatial tolerance comes from the geometry metadata of the
                    // predicate-table column named by the alias plus '_CT', so alias G1 reads
                    // column G1_CT, and only the first row is used.
                    if (attr.attrType == Attribute.TYPE_SPATIAL) {
                        PreparedStatement pstat2 = conn.prepareStatement (
                               "select sdodim.sdo_tolerance from table( " +
                               " select diminfo from all_sdo_geom_metadata where owner = :1 " +
                               " and table_name = :2 and column_name = :3) sdodim");
                        pstat2.setString (1, usrName);
                        pstat2.setString (2, idxpredtab);
                        pstat2.setString (3, rSet.getString("ATTRIBUTE_ALIAS")+"_CT");
                        ResultSet tolRset = pstat2.executeQuery ();
                        tolRset.next();
                        attr.setSpatialTolerance (tolRset.getDouble(1));
                        tolRset.close ();
                        pstat2.close();
                    }
                    else if (attr.attrType==Attribute.TYPE_TEXT) {
                        // Text policy name is built from the predicate table and the alias suffix
                        String attrAlias = rSet.getString("ATTRIBUTE_ALIAS");
                        // Only the part after the alias's last underscore is kept: table PT with
                        // alias A_7 gives policy PT_CRI_7P, and an alias without an underscore
                        // keeps the whole alias.
                        String policyName =
                            (idxpredtab + "_CRI_" + 
                             attrAlias.substring(attrAlias.lastIndexOf('_')+1));
                        attr.setTextPolicy(policyName + "P");
                    }
                }
            }
          
            rSet.close();
            stat.close();
          
            stat = conn.prepareStatement("select xmltype_attr, subexpression, attribute_id, xptag_type,"+
                                         " xpfilter_type from exfsys.all_expfil_predtab_attributes" + 
                                         " where owner = :1 and index_name = :2 and xmltype_attr is not null order "+
                                         " by xmltype_attr ");

            stat.setString(1,usrName);
            stat.setString(2,idxName);
            rSet = stat.executeQuery();
          
            while (rSet.next()) {
                // The first tag of an XML attribute creates its container with an empty tag set.
                // The container's id is 0, so addAttribute counts it, and the decrement cancels
                // that count, leaving one count per tag from the increment below.
                if ((attr = aSet.getAttribute(rSet.getString("XMLTYPE_ATTR"))) == null) {
                    attr = new Attribute(rSet.getString("XMLTYPE_ATTR"), "_XML_");
                    aSet.addAttribute(attr);
                    aSet.attrCount--;
                    attr.xptagSet = new XPathTagSet();
                }
                attr.xptagSet.addTag(new XPathTag(rSet.getString("SUBEXPRESSION"), 
                                  rSet.getInt("ATTRIBUTE_ID"), 
                                  rSet.getString("XPTAG_TYPE"), 
                                  rSet.getString("XPFILTER_TYPE")));
                aSet.attrCount++;
            }
            rSet.close();
            stat.close();
            conn.close();
        }
        catch (SQLException se) {
            // Close failures are ignored so that the query's own message is returned, and
            // PopulatePredtab is not run.
            try {
                if (stat != null) stat.close();
                if (conn != null) conn.close();
            }
            catch (SQLException sqle) {}
            return(se.getMessage());
        }
      
      // The scan starts only after the metadata connection is closed, and its return value is
      // passed straight back.
      PopulatePredtab pPredtab = new PopulatePredtab(usrName, idxpredtab, 
                                                     idxexptab, idxexpcol, aSet);
      error = pPredtab.startScan(rowid, expression);
      return(error);
  }

    public static void main(String[] arg) throws SQLException {
        // Builds one fixed index and discards the returned message.
        ExpfilIndex.createEFIndex("EXFSDO", "EXPIDX");
    }
}
