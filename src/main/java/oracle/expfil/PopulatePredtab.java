package oracle.expfil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.expfil.exceptions.UnrecoverableError;
import oracle.expfil.sql.ExpParser;

public class PopulatePredtab {
	
  String owner;
  String predTab;
  String expTab;
  String expCol;
  AttributeSet aSet;
  ExpParser expParser;
  
  public PopulatePredtab(String owner, String predTab, String expTab,
                        String expCol, AttributeSet aSet) {
    this.owner=owner;
    this.predTab=predTab;
    this.expTab=expTab;
    this.expCol=expCol;
    this.aSet=aSet;
    expParser=new ExpParser(aSet);
}
  
  
 /** This is the function that scans all the existing rows in
  *  the expression table and populates the predtab
  * 
  * @param ridStr This is the rowid if this function is used for maintaining
  *               predtab. If we are creating predtab from scratch then
  *               this is null and the existing exp table is scanned
  *               for rowids and exp text
  * @param newExp This is the exp if we are maintaining predicate table
  *               for an insert/update on table.
  * @return       Error message if anything goes wrong
  */
  
  public String startScan(String ridStr, String newExp) {
    Connection conn=null;
    Statement  stat=null;
    PreparedStatement pstat = null;
    ResultSet  rSet=null;
    int i;
    Object rowid;
    int comCount=0;
    
    
    try {
      conn=DriverManager.getConnection( "jdbc:default:connection:");
      conn.setAutoCommit(false);
      stat=conn.createStatement();
      // rownum < 2 returns at most one row. The query is run only to read the column types.
      rSet=stat.executeQuery("select " + insertStatement(true) +
                             " from \"" + owner + "\".\"" + predTab +  
                             "\" where rownum < 2");
      // determine data types for columns of the predicate table
      int predTypes[] = new int[aSet.attrCount*2+4];
      for (i=1; i<predTypes.length; i++) {
        predTypes[i]=rSet.getMetaData().getColumnType(i);
      }
      rSet.close();
      stat.close();
      
      // The same column list as the metadata query, so predTypes lines up with the placeholders.
      pstat=conn.prepareStatement(insertStatement(false));
      
      // A null ridStr means a full build from every row of the expression table.
      if (ridStr==null) {
       // Scan exptab 
        stat=conn.createStatement();
        rSet=stat.executeQuery("select rowid, \"" + expCol + 
                               "\" from \"" + owner + "\".\"" + 
                               expTab +  "\"");
        while (rSet.next()) {
          rowid=rSet.getObject("ROWID");
          expParser.populatePredtab(rSet.getString(2), pstat, rowid, predTypes);
          comCount++;
          // The count is tested after incrementing, so a commit falls after every 1001 rows. The
          // final commit covers the remainder.
          if (comCount > 1000) {
            comCount=0;
            conn.commit();
          }
        }
        conn.commit();
        rSet.close();
        stat.close();
      } 
      else {
        // The single-row path does not commit.
        expParser.populatePredtab(newExp, pstat, ridStr, predTypes);
      } // doing single row maintenance
      
      pstat.close();
      conn.close();
      
    } catch (SQLException se) {
         try {
           if (stat != null) stat.close();
           if (pstat != null) pstat.close();
           if (conn != null) conn.close();
         } catch (SQLException sqle) {
         }
         // Null is returned on success; otherwise this message.
         return "Index maintenance aborted " + se.getMessage();
      
    }
    
    return null;
  }
  
  /**
   * For attrCount 2 this gives exf$exprowid, exf$sparsepred, EXF$PTATTR_1_OP, EXF$PTATTR_1_CT,
   * EXF$PTATTR_2_OP, EXF$PTATTR_2_CT and exf$cmplsprs, with seven placeholders.
   */
  private String insertStatement(boolean colLstOnly) {
    StringBuffer cl = new StringBuffer("exf$exprowid, exf$sparsepred");
    StringBuffer sb = new StringBuffer("?,?");
    
    int aid;
    for (aid= 1; aid <= aSet.attrCount; aid++) {
      cl.append(",EXF$PTATTR_" + aid + "_OP, EXF$PTATTR_" + aid + "_CT");
      sb.append(",?,?");
    }
    
    cl.append(",exf$cmplsprs"); 
    sb.append(",?");
    
    if (colLstOnly) return cl.toString();
    
    return "insert into \"" + owner + "\".\"" + predTab + "\" (" + cl.toString() + ") values (" +
            sb.toString() + ")";
  }
  
 /** statement that figures out the statistics
  *  on the current attribute sets
  */
  public static String getExpsetStats(String owner, String exptab, String expcol, String attsetnm) {
    Connection conn=null;
    PreparedStatement stat=null;
    ResultSet rSet=null;
    String    error=null;
    AttributeSet aSet=new AttributeSet();
    
    try {
      conn=DriverManager.getConnection( "jdbc:default:connection:");
      // Only non-alias attributes of VARCHAR/VARCHAR2 with a length, INT, INTEGER, NUMBER or DATE
      // type are collected.
      stat=conn.prepareStatement("SELECT attribute, data_type from " +
                                 " ADM_EXPFIL_ATTRIBUTES where owner = :1 " +
                                 " and attribute_set_name = :2" + 
                                 " and table_alias = 'NO' " + 
                                 " and (data_type like 'VARCHAR(%)'" + 
                                 " or data_type like 'VARCHAR2(%)' " +
                                 " or data_type = 'INT'" +
                                 " or data_type = 'INTEGER' or " + 
                                 " data_type = 'NUMBER' or data_type = 'DATE')");
      stat.setString(1,owner);
      stat.setString(2, attsetnm); 
      rSet=stat.executeQuery();
      
      while (rSet.next()) {
        aSet.addAttribute(new AttributeWStats(rSet.getString(1), rSet.getString(2)));
      }
      
      stat.close();
      conn.close();
    } catch (SQLException se) {
         try {
           if (stat != null) stat.close();
           if (conn != null) conn.close();
         } catch (SQLException sqle) {
         }
         return se.getMessage();
      
    }
    
    CollectStats cs = new CollectStats(owner, exptab, expcol, attsetnm, aSet);
   
    error= cs.startScan();
    // The dictionary is updated only when the scan returns no error.
    if (error==null) {
      error=cs.updateDictionary();
    }
    return error;
  }

    private void Assert(boolean cond, String msg) {
      if (!cond) {
        throw new UnrecoverableError(msg);
      }
    }
}
