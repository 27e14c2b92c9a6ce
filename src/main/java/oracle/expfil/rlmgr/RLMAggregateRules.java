package oracle.expfil.rlmgr;

import java.io.StreamTokenizer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oracle.expfil.Attribute;
import oracle.expfil.EFTokenizer;
import oracle.expfil.exceptions.UnrecoverableError;
import oracle.expfil.sql.ExpParser;
import oracle.expfil.sql.Predicate;

/*
   DESCRIPTION
    This package contains routines dealing with group by and having
    clauses for evaluation rules.
*/

public class RLMAggregateRules
{
  public static final boolean DEBUG = false;

  /**
   * These flags are distinct bits above the aggregate operation codes 1 to 5. That lets a single
   * sum of operation, attribute flags and operator flags be split apart again.
   */
  private static final int    AGGOPRFLG_NUMBER = 0x20;
  private static final int    AGGOPRFLG_DATE   = 0x40;
  private static final int    AGGOPRFLG_JOINP  = 0x80;
  private static final int    AGGOPRFLG_EQLCHK = 0x100;
  private static final int    AGGOPRFLG_GRTCHK = 0x200;
  private static final int    AGGOPRFLG_LSSCHK = 0x400;
  private static final int    AGGOPRFLG_COMPUTE= 0x800;

  public static final String connStr = "jdbc:oracle:thin:@(description=(address=(host=dbhost.example)(protocol=tcp)(port=1521))(connect_data=(sid=rlm7)))";


  /*
        processGroupBys retrieves the different prim events which have
        aggregation specifications, parses their group by attribute lists
        and inserts them through insertGroupBy.


      rclsOwner Owner of evaluation rule class
      rclsName Name of evaluation rule class

  */

  public static void processGroupBys(String rclsOwner,
                                     String rclsName)
  {
    Connection        conn = null;
    PreparedStatement pstat = null;
    ResultSet         rSet = null;
    String            evtStrNm = null;
    String            grpbyList = null;

    try
    {
      // This uses the server-side default connection of the current database session.
      conn = DriverManager.getConnection("jdbc:default:connection:");

      pstat =
        conn.prepareStatement("select prim_evntst, " +
                              "grpbyattrs from rlm$primevttypemap " +
                              "where rset_owner = :1 and " +
                              "rset_name = :2 and " +
                              "bitand(prim_evttflgs, 128) = 128");

      pstat.setString(1, rclsOwner);
      pstat.setString(2, rclsName);
      rSet = pstat.executeQuery();

      while (rSet.next())
      {
        evtStrNm = rSet.getString(1);
        grpbyList = rSet.getString(2);
        if (grpbyList != null)
        {
          Vector arrVector = new Vector();
          parseGroupBys(grpbyList, arrVector);
          // at most 32 group by attributes are allowed
          if (arrVector.size() > 32)
            RLMPropertiesParser.raiseError("41690");
          // A list that yields no attributes writes nothing.
          if (arrVector.isEmpty() == false)
            insertGroupBy(conn, rclsOwner, rclsName, evtStrNm, arrVector);
        }
      }

      pstat.close();
      pstat = null;
      conn.close();
    }
    catch(SQLException se)
    {
      try
      {
        if (conn != null) conn.close();
        if (pstat != null) pstat.close();
      }
      catch (SQLException sqle)
      {
        RLMPropertiesParser.raiseError("41688", "groupby");
      }
      RLMPropertiesParser.raiseError("41688", "groupby"); // ASSERTION
    }
  }

  /*

       parseGroupBys, takes the input string that has the group by spec and
       parses out the individual attributes into the output vector. The
       attributes are separated by commas.

    groupByList The list of attributes in the group by clause
    attrVector  The output vector of different attribute references

   */

  private static void parseGroupBys(String groupByList, Vector attrVector)
  {
     EFTokenizer eTok = new EFTokenizer(groupByList);
     String      grpAttr;

     // The tokenizer is positioned on the first token first. transformAExp then consumes one
     // attribute expression and stops on the token that follows it.
     eTok.nextToken();

     // -1 marks the end of input
     while (eTok.ttype != StreamTokenizer.TT_EOF)
     {
        grpAttr = ExpParser.transformAExp(eTok);
        attrVector.add(grpAttr);
        // 44 is the comma. A trailing comma with nothing after it fails the assertion.
        if (eTok.ttype == 44)
        {
          eTok.nextToken();
          Assert(eTok.ttype != StreamTokenizer.TT_EOF,
                 "Premature end of clause");
        }
     }
  }

  /*

      insertGroupBy puts the values corresponding to the group by variables
      into the database

    rclsOwner Evaluation rule class owner
    rclsName   Evaluation rule class name
    estName    The prim event string name
    attrVector The vector of attributes, named in a group by

  */

  private static void insertGroupBy(Connection   conn,
                                    String       rclsOwner,
                                    String       rclsName,
                                    String       estName,
                                    Vector       attrVector)
    throws SQLException
  {
    PreparedStatement           pstat = null;
    int                         idx = 1;
    Iterator                    iter = attrVector.iterator();

    pstat =
     conn.prepareStatement("insert into rlm$collgrpbyspec" +
                          "(rset_owner, rset_name, primevttp, grpattidx, " +
                          "attrname) values (?,?,?,?,?)");

    while (iter.hasNext())
    {
      pstat.setString(1, rclsOwner);
      pstat.setString(2, rclsName);
      pstat.setString(3, estName);
      pstat.setInt(4, idx);
      pstat.setString(5, (String)iter.next());
      try
      {
        pstat.execute();
        idx++;
      }
      catch(SQLException se)
      {
        String ptrPat = se.getMessage();
        int sIdx = ptrPat.indexOf("RLM$GRPBYSPECPK");
        // A duplicate attribute hits the primary key and is skipped. idx is not advanced, so the
        // stored positions stay contiguous from 1.
        if (sIdx > 0)
        {
          // duplicate attribute in group by
        }
        else
        {
          pstat.close();
          throw(se);
        }
      }
    }
    pstat.close();
  }

  /*

     prcsCollPred goes thru the list of the dependent predicates for
     a particular join conditions and processes it correspondingly
     for each aggregate conditions. Currently, tagnames of the type
     RLM$RCND_COLLGRPBY,
     RLM$RCND_COLLWSIZE, RLM$RCND_COLLWLEN, RLM$RCND_COLLHVING,
     RLM$RCND_COLLCMPUT and RLM$RCND_AND_HAVING are understood.


    rclsOwner Evaluation rule owner
    rclsName  Evaluation rule name
    pecllidx The sequence position of this predicate in the table rlm$parsedcond
    pevtName  The name of the prim event for this collection
    pevttype The prim evt type for this collection.

    NOTES

    Each of the tagnames is processed using the specifications of the
    collection and outputs to exf$javamsg.
    Aggregates are processed in getHavingRepresentation.
  */

  public static void prcsCollPreds(String      rclsOwner,
                                   String      rclsName,
                                   int         pecllidx,
                                   String      pevtName,
                                   String      pevtType)
  {
    Connection        conn = null;
    PreparedStatement pstat = null;
    ResultSet         rSet = null;
    String            havingClause = null;
    String            andHvngCls = null;
    String            computeAggCls = null;

    try
    {
      conn = DriverManager.getConnection("jdbc:default:connection:");

      pstat =
        conn.prepareStatement
             ("select tagname, tagvalue from rlm$parsedcond where  " +
                     "peseqpos = :1 or tagname = 'RLM$RCND_AND_HAVING'");

      pstat.setInt(1, pecllidx);
      rSet = pstat.executeQuery();

      while (rSet.next())
      {
        String    keyVal = rSet.getString(1);
        // A row tagged with the event's own name carries no aggregate setting.
        if (keyVal.equals(pevtName))
        {
          // Do nothing
        }
        else if (keyVal.equals("RLM$RCND_COLLGRPBY"))
        {
          String gbyCls = rSet.getString(2);
          if (gbyCls != null && gbyCls.length() > 0)
          {
            int numVal = getGroupByRep(rclsOwner, rclsName, pevtName,
                                       pevtType, rSet.getString(2), 0);
            RLMPropertiesParser.insertJavaMessage("RLM$GRPBYREP", numVal + "");
          }
        }
        else if (keyVal.equals("RLM$RCND_COLLHVING"))
          havingClause = rSet.getString(2);
        else if (keyVal.equals("RLM$RCND_COLLCMPUT"))
          computeAggCls = rSet.getString(2);
        else if (keyVal.equals("RLM$RCND_COLLWSIZE"))
        {
          try
          {
            int numVal = Integer.parseInt(rSet.getString(2));
            if (numVal < 0 || numVal > 64000)
              RLMPropertiesParser.raiseError("41685");
            // The window size is stored negated so it can share the RLM$WNDIWSPC code with the
            // window length. For example, a size of 100 is sent as "-100", while a length of 2.5
            // is sent as "2.5". Both accept values from 0 to 64000 inclusive.
            numVal = -1*(numVal);
            RLMPropertiesParser.insertJavaMessage("RLM$WNDIWSPC", numVal+"");
          }
          catch(NumberFormatException nfe)
          {
            RLMPropertiesParser.raiseError("41685");
          }
        }
        else if (keyVal.equals("RLM$RCND_COLLWLEN"))
        {
          try
          {
            float fltVal = (Float.valueOf(rSet.getString(2))).floatValue();
            if (fltVal < 0 || fltVal > 64000)
              RLMPropertiesParser.raiseError("41685");
            RLMPropertiesParser.insertJavaMessage("RLM$WNDIWSPC", fltVal+"");
          }
          catch(NumberFormatException nfe)
          {
            RLMPropertiesParser.raiseError("41685");
          }
        }
        else if (keyVal.equals("RLM$RCND_AND_HAVING"))
          andHvngCls = rSet.getString(2);
        else
          RLMPropertiesParser.raiseError("41689");
      }
      pstat.close();
      conn.close();

      // HAVING, COMPUTE and AND-HAVING are processed only after the connection is closed, because
      // the called methods open their own connections.
      if (havingClause != null || computeAggCls != null || andHvngCls != null)
        processHavingComputeCls(rclsOwner, rclsName, pevtName, pevtType,
                                havingClause, computeAggCls, andHvngCls);
    }
    catch(SQLException se)
    {
      try
      {
        if (conn != null) conn.close();
        if (pstat != null) pstat.close();
      }
      catch (SQLException sqle)
      {
        RLMPropertiesParser.raiseError("38500", "error processing collection element");
      }
      RLMPropertiesParser.raiseError("38500", "error processing collection element");
    }
  }

  /*

  getGroupByRep generates the bit vector for the group by specification


    rclsOwner  The owner of the evaluation class (evaluation rule)
    rclsname Name of the evaluation class (evaluation rule)
    pevtname  The prim event string name
    pevttyp  The prim event string type
    grpbyspc The group by specification
    iseqlcls if nonzero, no group by bits are computed and 0 is returned

    NOTES

    It obtains the group by attributes stored for the prim event type
    and compares them against the attributes given in the group by spec,
    setting the bit for the position of each attribute.

  */

  private static int getGroupByRep(String rclsOwner,
                                   String rclsName,
                                   String pevtname,
                                   String pevttyp,
                                   String grpbyspc,
                                   int iseqlcls)
  {
    Connection         conn = null;
    PreparedStatement  pstat = null;
    ResultSet          rSet = null;
    Hashtable          gbyattrs = new Hashtable();
    Vector             arrVector = new Vector();
    int                retVal = 0;
    try
    {
      conn = DriverManager.getConnection("jdbc:default:connection:");

      pstat =
        conn.prepareStatement("select grpattidx, attrname from " +
                              "rlm$collgrpbyspec where rset_owner = :1 and " +
                              "rset_name = :2 and primevttp = :3");

      pstat.setString(1, rclsOwner);
      pstat.setString(2, rclsName);
      pstat.setString(3, pevttyp);
      rSet = pstat.executeQuery();
      while (rSet.next())
        gbyattrs.put(rSet.getString(2), new Integer(rSet.getInt(1)));

      pstat.close();
      conn.close();
    }
    catch(SQLException se)
    {
      try
      {
        if (conn != null) conn.close();
        if (pstat != null) pstat.close();
      }
      catch (SQLException sqle)
      {
        RLMPropertiesParser.raiseError("41688", "groupby");
      }
      RLMPropertiesParser.raiseError("41688", "groupby");
    }

    // A nonzero iseqlcls still runs the query above but skips all bit computation and returns 0.
    if (iseqlcls == 0)
    {
      try
      {
        parseGroupBys(grpbyspc, arrVector);
      }
      catch (UnrecoverableError re)
      {
        RLMPropertiesParser.raiseError("41688", "groupby");
      }

      for (int grpidx = 0; grpidx < arrVector.size(); grpidx++)
      {
        // Lookups use the exact text from parseGroupBys. This matches because insertGroupBy stored
        // names produced by the same parser.
        Integer gidx = (Integer)gbyattrs.get(arrVector.elementAt(grpidx));
        int     newbit = 0;
        if (gidx == null)
        {
          RLMPropertiesParser.raiseError("41687",
                                         (String)arrVector.elementAt(grpidx));
          // The throw ensures execution never continues with a null position.
          throw new UnrecoverableError("41687"); // ASSERTION
        }
        // Group-by positions stored by insertGroupBy start at 1, so position n sets bit n-1. For
        // example, attributes at positions 1 and 3 give 1 + 4 = 5.
        newbit = (int)(Math.pow(2, gidx.intValue()-1));
        // A repeated attribute in the spec would otherwise add its bit twice and carry into the
        // next position.
        if ((retVal & newbit) == 0)
          retVal += newbit;
      }
    }
    return retVal;
  }

  /*

    processHavingCompute generates the having and compute specifications
    for each of the group by attributes,

     havingSpc     The having specification
     computeCls    The compute specification
     andHvngCls    The having specification of an AND condition
     rclsOwner   Name of the owner of the evaluation class
     rclsName   Name of the evaluation class
     pevtname     The name of the prim event with the collection
     pevttyp     The type of the prim event.

  */

  private static void processHavingComputeCls(String  rclsOwner,
                                              String  rclsName,
                                              String  pevtname,
                                              String  pevttyp,
                                              String  havingSpc,
                                              String  computeCls,
                                              String  andHvngCls)
  {
    String            havingCheck = "";
    Connection        conn = null;
    PreparedStatement pstat = null;
    int               peattridx = 0;
    Hashtable         aggLHSList = new Hashtable();
    // Slot 0 is never used, and slots 1 to 5 hold aggregate terms. A zero entry marks the end of
    // the list.
    int               lhsArray[] = new int[10];
    String            rhsArray[]= new String[10];

    for (int idx = 0; idx < lhsArray.length; idx++)
    {
      lhsArray[idx] = 0;
      rhsArray[idx] = null;
    }

    try
    {
      conn = DriverManager.getConnection("jdbc:default:connection:");
      pstat = conn.prepareStatement
               ("select prim_attr, prim_attrpos from rlm$rsprimevents where " +
                "  rset_owner = :1 and rset_name = :2  and prim_attr = :3 ");

      pstat.setString(1, rclsOwner);
      pstat.setString(2, rclsName);
      pstat.setString(3, pevtname);
      ResultSet rset = pstat.executeQuery();
      // One row is expected for this event in the rule class. Its position selects the RLM$AGGLHS
      // array that the generated expressions reference.
      rset.next();
      peattridx = rset.getInt(2);
      rset.close();
      pstat.close();
      conn.close();
    }
    catch(SQLException sqle)
    {
      try
      {
        if (conn != null) conn.close();
        if (pstat != null) pstat.close();
      }
      catch (SQLException sqle2)
      {
        RLMPropertiesParser.raiseError("41688", "having");
      }
      RLMPropertiesParser.raiseError("41688", "having");
    }
    if (havingSpc != null)
      havingCheck = getHavingRepresentation(rclsOwner, rclsName, pevtname,
                                          pevttyp, peattridx, havingSpc,
                                          false, lhsArray, rhsArray,
                                          aggLHSList);
    if (andHvngCls != null)
    {
      String andHavingCheck;
      // For AND conditions, the rewritten expression replaces the stored tag value rather than
      // becoming the HVGPRED message.
      andHavingCheck = getHavingRepresentation(rclsOwner, rclsName, pevtname,
                                          pevttyp, peattridx, andHvngCls,
                                          true, lhsArray, rhsArray,
                                          aggLHSList);

      /*
       * Store the regenerated expression as the tagvalue of
       * RLM$RCND_AND_HAVING.
       */
      try
      {
        conn = DriverManager.getConnection("jdbc:default:connection:");
        pstat =
          conn.prepareStatement
           ("update rlm$parsedcond set tagvalue = :1 where tagname = 'RLM$RCND_AND_HAVING'");

        pstat.setString(1,andHavingCheck);
        pstat.execute();
        pstat.close();
        conn.close();
      }
      catch(SQLException sqle)
      {
        try
        {
          if (conn != null) conn.close();
          if (pstat != null) pstat.close();
        }
        catch (SQLException sqle2)
        {
          RLMPropertiesParser.raiseError("41688", "having");
        }
        RLMPropertiesParser.raiseError("41688", "having");
      }

    }

    if (computeCls != null)
    {
      EFTokenizer efTok = new EFTokenizer(computeCls);
      int aggPredLHSRep;
      Integer idxInt;
      do
      {
        // The COMPUTE clause is a comma-separated list of aggregate terms, so a comma (44) may end
        // each term.
        aggPredLHSRep = getAggregatePredTermRepr(rclsOwner, rclsName, pevtname,
                                                 pevttyp, efTok, 44, false);
        idxInt = (Integer)aggLHSList.get(new Integer(aggPredLHSRep));
        if (idxInt == null)
        { // if it isnt in there, put it in
          // Each distinct aggregate term gets the next slot number, from 1 to 5. A sixth distinct
          // term raises 41699.
          idxInt = new Integer(aggLHSList.size()+1);
          if (idxInt.intValue() > 5)
            RLMPropertiesParser.raiseError("41699");

          aggLHSList.put(new Integer(aggPredLHSRep), idxInt);
          // Compute-only terms carry AGGOPRFLG_COMPUTE instead of comparison flags. A term already
          // used in HAVING keeps the slot and flags it has.
          lhsArray[idxInt.intValue()] = (aggPredLHSRep + AGGOPRFLG_COMPUTE);
        }
      }
      while (efTok.ttype == 44);
      // The list must end at end of input; any other token after a term is rejected.
      if (efTok.ttype != StreamTokenizer.TT_EOF)
        RLMPropertiesParser.raiseError("41697");
    }

    // Slots are filled from 1 upward with no gaps, and there are at most 5 of them. Slot 6
    // therefore always stays 0, and the loop stops inside the 10-element array.
    for(int oper = 1; lhsArray[oper] != 0; oper++)
    {
      RLMPropertiesParser.insertJavaMessage("RLM$PRD"+oper+"LHS", lhsArray[oper] + "");
      if (rhsArray[oper] != null)
        RLMPropertiesParser.insertJavaMessage("RLM$PRD"+oper+"RHS", rhsArray[oper]);
    }
    // When there is no HAVING spec, an empty string is sent.
    RLMPropertiesParser.insertJavaMessage("RLM$HVGPRED", havingCheck);
  }

  /*
     getHavingRepresentation generates the having specification in the
     format used by the runtime engine

     havingSpc	    The HAVING specification, a boolean expression
     rclsOwner  The owner of the class (evaluation rule)
     rclsName  The name of the pevaluation class.
     pevtname    The name of the prim event
     pevttyp    The type of the prim event
     peatidx    The position of the prim event in the event structure
     forAnd      is for And or not 
     lhsArray	Array where aggregate references are collected
     rhsArray 	Array where RHS constant is stored if applicable
     aggLHSList  list of aggregate operations

  */
  private static String getHavingRepresentation(String       rclsOwner,
                                                String       rclsName,
                                                String       pevtname,
                                                String       pevttyp,
                                                int          peatidx,
                                                String       havingSpc,
                                                boolean      forAnd,
                                                int          lhsArray[],
                                                String       rhsArray[],
                                                Hashtable    aggLHSList)
  {
    String  aggLHS;
    int     idxValue = 0;
    HavingExpParser    hep = null;
    Predicate          pred = null;

    try
    {
      hep = new HavingExpParser(havingSpc);
      hep.startScan();
    }
    catch (UnrecoverableError excep)
    {
      RLMPropertiesParser.raiseError("41691",
                                     "parse exception: " + excep.getMessage());
    }
    while ((pred = hep.nextAggrPred()) != null)
    {
      int predOper = pred.getOperator();
      int aggOperRep = 0;

      if (predOper == Attribute.OP_UNINIT)
      {
        RLMPropertiesParser.raiseError("41691", pred.reproduce());
        throw new UnrecoverableError("41691");
      }

      Integer idxInt;
      int aggPredLHSRep = getAggregatePredTermRepr (rclsOwner, rclsName,
                                                    pevtname, pevttyp,
                                                    new EFTokenizer(pred.
                                                                    getLHS()),
                                                    -1,forAnd);
      if (aggPredLHSRep != 0)
      {
      idxInt = (Integer)aggLHSList.get(new Integer(aggPredLHSRep));
      if (idxInt == null)
      {
        idxInt = new Integer(aggLHSList.size()+1);
        if (idxInt.intValue() > 5)
          RLMPropertiesParser.raiseError("41699");
        aggLHSList.put(new Integer(aggPredLHSRep), idxInt);
      }
      idxValue = idxInt;
      // Numeric and date aggregates are wrapped in TO_NUMBER or TO_DATE so they compare with the
      // RHS in the right type.
      if ((aggPredLHSRep & AGGOPRFLG_NUMBER) == AGGOPRFLG_NUMBER)
        aggLHS = "TO_NUMBER(RLM$AGGLHS"+peatidx+"("+idxValue+"))";
      else if ((aggPredLHSRep & AGGOPRFLG_DATE) == AGGOPRFLG_DATE)
        aggLHS = "TO_DATE(RLM$AGGLHS"+peatidx+"("+idxValue+"))";
      else
        aggLHS = "RLM$AGGLHS"+peatidx+"("+idxValue+")";

      pred.setLHS(aggLHS);
      // Equal, less and greater map to their bits, and the inclusive operators to combinations of
      // them. Any other operator raises 41696.
      if(!forAnd)
      {
        switch(predOper)
        {
          case Attribute.OP_EQUAL:
            aggOperRep = AGGOPRFLG_EQLCHK;
            break;

          case Attribute.OP_LESST:
            aggOperRep = AGGOPRFLG_LSSCHK;
            break;

          case Attribute.OP_GREAT:
            aggOperRep = AGGOPRFLG_GRTCHK;
            break;

          case Attribute.OP_LESSEQ:
            aggOperRep = AGGOPRFLG_EQLCHK|AGGOPRFLG_LSSCHK;
            break;

          case Attribute.OP_GREATEQ:
            aggOperRep = AGGOPRFLG_EQLCHK|AGGOPRFLG_GRTCHK;
            break;

          default                   :
            RLMPropertiesParser.raiseError("41696", pred.reproduce());
          }
        Predicate predicate = pred;
        if (!pred.isFlagSet(Predicate.RHS_IS_CONST))
           RLMPropertiesParser.raiseError("41698", pred.getRHS());

        if (lhsArray[idxValue] == 0)
        {
          // The slot packs the operator flags, the aggregate operation and the attribute flags
          // into one int. For example, COUNT(*) with operator code 5 gives 1 + 0x20 + 0x100 +
          // 0x200 = 801.
          lhsArray[idxValue] = aggOperRep + aggPredLHSRep;
          assert(rhsArray[idxValue] == null);

          String rhsVal = pred.getRHS();
          // Surrounding single quotes are removed from a literal RHS, and only the value inside
          // them is stored.
          if (rhsVal.charAt(0) == '\'')
           rhsVal = rhsVal.substring(1, rhsVal.length()-1);
          rhsArray[idxValue] = rhsVal;
        }
        else
        {
          // A second predicate on an aggregate that already has a slot keeps the first predicate's
          // flags and RHS. Only when the clause has an OR is the slot reset to the bare term,
          // which drops the comparison flags.
          if (hep.hasDisjunction()) // handle OR and having...
            lhsArray[idxValue] = aggPredLHSRep;
        }
      } 
      else
      {
        int tmpaggOpRep=AGGOPRFLG_COMPUTE;
        // AND-HAVING terms only need their value computed, so they get the compute flag and no
        // comparison flags.
        if (lhsArray[idxValue] == 0)
        {lhsArray[idxValue] = aggPredLHSRep+tmpaggOpRep;}
      }
      }// if aggPredLHSRep not zero


      // In AND conditions an aggregate may also appear on the right side. It gets a slot of its
      // own without operator or compute flags.
      if (forAnd)
        {
        // Check whether the right side has an aggregate operation and,
        // if yes, handle it.
        int aggrRHSRepr = getAggregatePredTermRepr (rclsOwner, rclsName,
                                                    pevtname, pevttyp,
                                                    new EFTokenizer(pred.
                                                                    getRHS()),
                                                    -1,forAnd);
        if (aggrRHSRepr != 0)
        {
        idxInt = (Integer)aggLHSList.get(new Integer(aggrRHSRepr));
        if (idxInt == null)
        {
          idxInt = new Integer(aggLHSList.size()+1);
          if (idxInt.intValue() > 5)
            RLMPropertiesParser.raiseError("41699");
          aggLHSList.put(new Integer(aggrRHSRepr), idxInt);
          lhsArray[idxInt.intValue()] = aggrRHSRepr;
        }
        idxValue = idxInt;
        if ((aggrRHSRepr & AGGOPRFLG_NUMBER) == AGGOPRFLG_NUMBER)
          aggLHS = "TO_NUMBER(RLM$AGGLHS"+peatidx+"("+idxValue+"))";
        else if ((aggrRHSRepr & AGGOPRFLG_DATE) == AGGOPRFLG_DATE)
          aggLHS = "TO_DATE(RLM$AGGLHS"+peatidx+"("+idxValue+"))";
        else
          aggLHS = "RLM$AGGLHS"+peatidx+"("+idxValue+")";
        pred.setRHS(aggLHS);
        }// if right side is an aggregate
       }
    }//While have pred

    //     Add the disjunction flag if there were disjunction
    if (hep.hasDisjunction() && !forAnd)
    {
      Connection conn = null;
      PreparedStatement  pstat = null;
      try
      {
        conn = DriverManager.getConnection("jdbc:default:connection:");
        pstat = conn.prepareStatement("update exf$javamsg set message = " +
                                      "to_char(to_number(message)+" +
                                      "power(2,32)) where " +
                                      "code = 'RLM$GRPBYREP' ");
        pstat.execute();
        pstat.close();
        conn.close();
      }
      catch(SQLException sqle)
      {
        try
        {
          if (conn != null) conn.close();
          if (pstat != null) pstat.close();
        }
        catch (SQLException sqle2)
        {
          RLMPropertiesParser.raiseError("41688", "having");
        }
        RLMPropertiesParser.raiseError("41688", "having");
      }
    }
    return(hep.regenExpression());
  }

  /*

    getAggregatePredTermRepr get a particular term representation
    It returns the sum of the aggregate operation and the attribute
    representation, where

     the aggregate operation is one of COUNT(1), SUM(2), AVG(3), MAX(4),
     MIN(5)

     the attribute representation holds the flags of the aggregated
     attribute in the event structure

    For AND having conditions, 0 is returned when the term is not an
    aggregate or refers to another prim event.


    rclsOwner  Owner of the evaluation class
    rclsName    Name of the evaluation class
    pevtname   The name of the prim event string
    pevttyp   The type of the prim event
    eTok     The tokenizer
    endTok   The terminating token for the expression
    forAnd   is for And or not

  */

  private static int getAggregatePredTermRepr(String rclsOwner,
                                              String rclsName,
                                              String pevtname,
                                              String pevttyp,
                                              EFTokenizer eTok,
                                              int endTok,
                                              boolean forAnd)
  {
    String onAttr = null;
    int    operType;
    int    attrRep;

    String adMessage = eTok.expr;
    if (endTok == 44)
    {
      // The error text is cut at the first comma, so only the term being parsed is reported.
      if (eTok.expr.indexOf(',') > 0)
       adMessage = adMessage.substring(0, eTok.expr.indexOf(','));
    }
    eTok.nextToken();
    // -3 is a word token
    if (eTok.ttype != StreamTokenizer.TT_WORD)
    {
      if (forAnd == false)
         RLMPropertiesParser.raiseError("41691", adMessage);
    }
    if (eTok.sval.equalsIgnoreCase("COUNT"))
      operType = 1;//AGGOPR_COUNT
    else if (eTok.sval.equalsIgnoreCase("SUM"))
      operType = 2;//AGGOPR_SUM
    else if (eTok.sval.equalsIgnoreCase("AVG"))
      operType = 3;//AGGOPR_AVG
    else if (eTok.sval.equalsIgnoreCase("MAX"))
      operType = 4;//AGGOPR_MAX
    else if (eTok.sval.equalsIgnoreCase("MIN"))
      operType = 5;//AGGOPR_MIN
    else
    {
      if (forAnd == false)
      {
       RLMPropertiesParser.raiseError("41692", eTok.sval);
       throw new UnrecoverableError("41692");
      }
      else
       return 0;
    }

    eTok.nextToken();
    // 40 is the opening parenthesis that follows the aggregate name.
    if (eTok.ttype != 40)
      RLMPropertiesParser.raiseError("41691", adMessage);
    eTok.nextToken();

    if(forAnd)
    {
    String evtName;

    // Collection name
    if (eTok.ttype == 34) // quoted string
    {
    if (eTok.nextToken() != StreamTokenizer.TT_WORD)
      RLMPropertiesParser.raiseError("41691", adMessage);
    evtName=eTok.sval;
   }// if first attribute qstring ends
   else
   {
    if (eTok.ttype != StreamTokenizer.TT_WORD)
      RLMPropertiesParser.raiseError("41691", adMessage);
    evtName=eTok.sval.toUpperCase();
   }

// Now there should one period
    eTok.nextToken();
    // 46 is the period between the collection name and the attribute.
    if (eTok.ttype != 46)
      RLMPropertiesParser.raiseError("41697", adMessage);
    eTok.nextToken();

    // A term that refers to another event returns 0, and the caller leaves that side of the
    // predicate unchanged.
    if (!evtName.equals(pevtname))
      return 0;
    } // the collection matches. this check was for AND conditions.



            // go for the attribute, whether COUNT or any.
    if (eTok.ttype == 34) // quoted string
    {
      if (eTok.nextToken() != StreamTokenizer.TT_WORD)
        RLMPropertiesParser.raiseError("41691", adMessage);
      onAttr = "\""+eTok.sval+ "\"";
    }
    else if (eTok.ttype != StreamTokenizer.TT_WORD &&
            (operType != 1 || eTok.ttype != 42))
      RLMPropertiesParser.raiseError("41691", adMessage); // ( count word,
                                                          // star ) -- word
                                                          // not case sens
    else if (eTok.ttype == StreamTokenizer.TT_WORD)
     {onAttr = eTok.sval.toUpperCase();}

     attrRep = 0;
    if (eTok.ttype != 42)
    {
      attrRep = getESAttributeRep(rclsOwner, pevttyp, rclsName, onAttr);
      // date attributes only allow MAX and MIN
      if ((attrRep & AGGOPRFLG_DATE) == AGGOPRFLG_DATE &&
          (operType != 4 && operType != 5))
        RLMPropertiesParser.raiseError("41693", onAttr);
    }
    else
    {
      // COUNT(*) has no attribute to look up, so it is flagged as numeric.
      if (operType == 1)
        attrRep = AGGOPRFLG_NUMBER;
      else
        RLMPropertiesParser.raiseError("41691", adMessage);
    }

    eTok.nextToken();
    // 41 is the closing parenthesis.
    if (eTok.ttype != 41)
      RLMPropertiesParser.raiseError("41691", adMessage);

    eTok.nextToken();

    // After the term only end of input or endTok may follow. For HAVING terms endTok is -1, so
    // nothing may follow.
    if (eTok.ttype != StreamTokenizer.TT_EOF && eTok.ttype != endTok )
      RLMPropertiesParser.raiseError("41691", adMessage);

    // The operation codes 1 to 5 lie below the flag bits, which start at 0x20, so one int carries
    // both the operation and the flags.
    return(operType+attrRep);
    }

  /*
      getESAttributeRep gets the particular representation of an
      attribute in an event structure

      typowner  Owner of the type
      pevttyp   The type of the prim event
      rclsname  Name of the evaluation class
      attrname 	The name of the attribute for which the reply is required

      It makes a callout to dbms_rlmgr_dr.get_cllhvngattr_repr to obtain
      the representation of the attribute in the event structure

   */


  private static int getESAttributeRep(String typowner, String pevttyp,
                                       String rclsname, String attrname)
  {
    Connection        conn = null;
    CallableStatement pstat = null;
    ResultSet         rSet = null;
    int               retVal = 0;
    try
    {
      conn = DriverManager.getConnection("jdbc:default:connection:");
      // The PL/SQL function returns the attribute's flag bits, such as AGGOPRFLG_NUMBER or
      // AGGOPRFLG_DATE. Those bits are what the date and numeric checks above test.
      pstat =
        conn.prepareCall
             ("begin  :1 := dbms_rlmgr_dr.get_cllhvngattr_repr(:2, :3, :4, :5); end; ");
      pstat.registerOutParameter(1, Types.INTEGER);
      pstat.setString(2, typowner);
      pstat.setString(3, pevttyp);
      pstat.setString(4, rclsname);
      pstat.setString(5, attrname);
      pstat.executeUpdate();
      retVal = pstat.getInt(1);

      pstat.close();
      conn.close();
    }
    catch(SQLException se)
    {
      try
      {
        if (conn != null) conn.close();
        if (pstat != null) pstat.close();
      }
      catch (SQLException sqle)
      {
        RLMPropertiesParser.raiseError("41693", attrname);
      }
      RLMPropertiesParser.raiseError("41693", attrname);
    }

    return retVal;
  }
  /**
   * An unrecoverable error is thrown on failure so that parsing stops immediately.
   */
  private static void Assert(boolean cond, String msg)
  {
    if(!cond)
      throw new UnrecoverableError(msg);
  }
}
