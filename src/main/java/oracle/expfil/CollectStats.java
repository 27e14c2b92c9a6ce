/*
 * Collects predicate statistics for one expression column and records them in dictionary tables.
 * startScan reads every stored expression from the owner's table and hands each one to an
 * ExpParser built over the AttributeSet given to the constructor. updateDictionary then reads the
 * counters on that same set, inserts one row per attribute and updates the expression-set row.
 * updateDictionary only reads what is already on the set, so the scan has to run first. Both
 * methods return null on success and return a message string, instead of throwing, when a
 * SQLException occurs.
 */
package oracle.expfil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

import oracle.expfil.sql.ExpParser;

public class CollectStats {
    
    private String tabOwner;
    private String expTab;
    private String expCol;
    private String attsetnm;
    private AttributeSet aSet;
    private ExpParser expParser;


    public CollectStats(String tabOwner, String exptab, String expcol, String attsetnm, AttributeSet aSet) {
        this.tabOwner = tabOwner;
        this.expTab = exptab;
        this.expCol = expcol;
        this.attsetnm = attsetnm;
        this.aSet = aSet;
        this.expParser = new ExpParser(aSet);
    }

    public String startScan () {
        Connection       conn = null;
        Statement        stat = null;
        ResultSet        rSet = null;

        try {
            // The default connection URL attaches to the database session the code runs in, so no
            // credentials are passed.
            conn = DriverManager.getConnection("jdbc:default:connection:");
             
            stat = conn.createStatement();
            // Embedded double quotes are doubled so the names stay quoted identifiers
            rSet = stat.executeQuery("select \"" + expCol.replace("\"", "\"\"") + "\" from " + "\"" + tabOwner.replace("\"", "\"\"") + "\"" + "." + "\"" + expTab.replace("\"", "\"\"") + "\"");

            while (rSet.next()) {
                // Each row's column text, null included, goes to the parser.
                expParser.collectStats(rSet.getString(1));
            }
            rSet.close();
            stat.close();
            conn.close();
            return (null);
        }
        catch (SQLException se) {
            // Closing the statement also closes its ResultSet under JDBC; close failures are
            // ignored so that the original error text is returned.
            try {
                if (stat != null) stat.close();
                if (conn != null) conn.close();
            }
            catch (SQLException sqle) {}
            return ("Statistics collection aborted " + se.getMessage());
        }
    }

    public String updateDictionary(){
    	Connection conn = null;
    	PreparedStatement pstat = null;
    	float avgNoPred;
    	// This is the average number of predicates per expression, capped at 100: 250 predicates
    	// over 10 expressions gives 25.0, while 3000 over 20 gives 150, which is written as 100.
    	if (aSet.statsNumExp > 0) {
    		avgNoPred = (float) aSet.statsNumPreds / aSet.statsNumExp;
    		avgNoPred = avgNoPred > 100 ? 100: avgNoPred ;
    	}
    	else {//Just to avoid problems.
    		// When nothing was scanned, the counter is set to 1 on the shared set itself, so
    		// exsetnexp is written as 1 with an average of 0.
    		aSet.statsNumExp = 1;
    		avgNoPred = 0;
    	}
    	try {
    		
    	    // Every element is cast to AttributeWStats, so the set must hold only AttributeWStats
    	    // objects, or a ClassCastException stops the loop.
    	    Enumeration atenum = aSet.attrTable.elements();
    	    conn = DriverManager.getConnection("jdbc:default:connection:");
    	    pstat = conn.prepareStatement ("insert into exf$expsetstats (" +
    					"  esetowner, esettable, esetcolumn, predlhs, noeqpreds, noltpreds," +
    					"  nogtpreds, nolteqprs, nogteqprs, noneqprs, noisnlprs, noisnnlprs," +
    					"  nobetpreds, nonvlpreds, nolikeprs) values (" +
    					"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    	    while (atenum.hasMoreElements()){
    		AttributeWStats attr = (AttributeWStats) atenum.nextElement();
    		pstat.setString(1, tabOwner);
    		pstat.setString(2, expTab);
    		pstat.setString(3, expCol);
    		pstat.setString(4, attr.attrName);
    		pstat.setFloat(5, attr.eq_preds);
    		pstat.setFloat(6, attr.lt_preds);
    		pstat.setFloat(7, attr.gt_preds);
    		pstat.setFloat(8, attr.lte_preds);
    		pstat.setFloat(9, attr.gte_preds);
    		pstat.setFloat(10, attr.neq_preds);
    		pstat.setFloat(11, attr.nul_preds);
    		pstat.setFloat(12, attr.nnul_preds);
    		pstat.setFloat(13, attr.betw_preds);
    		pstat.setFloat(14, attr.nvl_preds);
    		pstat.setFloat(15, attr.like_preds);
    		pstat.execute();
    	    }
    	    pstat.close();
    	    pstat = conn.prepareStatement("update exf$exprset set exsetlanl = sysdate, exsetnexp=?, avgprpexp=?, exsetsprp=? " +
    					" where exsowner =? and exstabnm =? and exscolnm=?");
    	    pstat.setInt(1, aSet.statsNumExp);
    	    pstat.setFloat(2,avgNoPred);
    	    // This is the stored sparse predicate figure: with statsSprPred 4, an average of 2.5
    	    // and statsSprExp 2, the value is 4 + 2.5 * 2 = 9.0.
    	    pstat.setFloat(3, aSet.statsSprPred + (avgNoPred * aSet.statsSprExp));
    	    pstat.setString(4, tabOwner);
    	    pstat.setString(5, expTab);
    	    pstat.setString(6, expCol);
    	    pstat.execute();
    	    pstat.close();
    	    conn.close();
    	    return (null);
    	}
    	catch (SQLException se) {
    		try {
    		    if (pstat != null) pstat.close();
    		    if (conn != null) conn.close();
    		}
    		catch (SQLException sqle) {}
    		return ("Statistics collection aborted " + se.getMessage());
    	    }
        }

}
