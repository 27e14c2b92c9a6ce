/*
 * Parses rule-set clause strings with EFTokenizer and records what it derives in dictionary tables
 * through the in-session default JDBC connection. ORDER BY references prefixed by table-alias
 * events are rewritten to RLM$EVENT.RLM$OBCOL_n names and each mapping is stored. Equal
 * specifications become per-event attribute rows carrying an opcode and an event bitmask, and
 * equal lists become rlm$eqlchk predicates and sorted '#'-joined hash keys. compileRuleExpression
 * compiles four rule expressions into an instruction array. The tokenizer eTok, colrefs, talsAttr
 * and eqlarr are static and shared, so concurrent calls would overwrite each other's state. Errors
 * go through raiseError, which rewrites exf$javamsg and throws UnrecoverableError with message
 * RLM$ERRCODE; optimizeEqualSpec and getPosEqlLst recognise that message and rethrow it.
 */
package oracle.expfil.rlmgr;

import java.io.StreamTokenizer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.expfil.Attribute;
import oracle.expfil.AttributeSet;
import oracle.expfil.EFTokenizer;
import oracle.expfil.exceptions.ParenMismatch;
import oracle.expfil.exceptions.UnrecoverableError;
import oracle.expfil.sql.CSInstr;
import oracle.expfil.sql.ExpParser;
import oracle.expfil.sql.PredicateNode;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class RLMPropertiesParser {
  public static final boolean DEBUG = false;

  public static final String   connStr = "jdbc:oracle:thin:@(description=(address=(host=dbhost.example)(protocol=tcp)(port=1521))(connect_data=(sid=rlm6)))";

  /***
   * parseOrderCls - Parses ORDER BY class to identify publisher table alias.
   * @param  rsetOwner - String
   * @param  rsetName -  String
   * @param  ordrCls -   String
   */
  static HashSet talsAttr;
  /**
   * Returns the rewritten ORDER BY text, or null when the clause is blank or no column reference
   * was rewritten. One connection stays open from the event query to the alias inserts, so
   * talsAttr is loaded first and colrefs is read only after prsOrderCls has filled it. A database
   * failure in either phase closes the statement and connection and raises 41621; raiseError
   * throws, so nothing after it runs.
   */
  public static String parseOrderCls(String rsetOwner, String rsetName, String ordrCls) {
    Connection conn = null;
    PreparedStatement pstat = null;
    ResultSet rSet = null;

    String  retval = null;

    Enumeration keys = null;

    talsAttr = new HashSet();
    try {
      conn = DriverManager.getConnection("jdbc:default:connection:");
      // Names are stored exactly as returned, so an unquoted identifier in the clause matches only
      // after the parser upper-cases it.
      pstat = conn.prepareStatement("select prim_attr from rlm$rsprimevents where rset_owner = :1 and  rset_name = :2 and prim_asetnm like 'RLM$TAASET_%'");
      pstat.setString(1, rsetOwner);
      pstat.setString(2, rsetName);
      rSet = pstat.executeQuery();

      while (rSet.next()) {
        talsAttr.add(rSet.getString(1));
      }
      // The connection is left open because the insert phase below reuses it.
      rSet.close();
      pstat.close();
    }
    catch (SQLException se) {
      try {
        if (pstat != null) {
          pstat.close();
        }
        if (conn != null) {
          conn.close();
        }
      }
      catch (SQLException sqle) {
        return null;
      }
      // A 120-character driver message is cut to its first 50 characters; Math.min keeps shorter
      // messages whole instead of making substring throw.
      raiseError("41621", se.getMessage().substring(0, Math.min(50, se.getMessage().length())));
    }
    // eTok is the shared tokenizer read by prsOrderCls and its helpers, so it is set and advanced
    // to the first token before parsing starts.
    eTok = new EFTokenizer(ordrCls.trim());
    eTok.nextToken();
    // A blank clause yields end of input at once; the connection is closed and null returned
    // without inserting any alias rows.
    if (eTok.ttype == StreamTokenizer.TT_EOF) {
      try {
        conn.close();
      }
      catch (SQLException sqle) {
      }
      return null;
    }

    // prsOrderCls also replaces colrefs with a new table, so the inserts below see only references
    // from this clause.
    retval = prsOrderCls();

    try {
      pstat = conn.prepareStatement("insert into rlm$orderclsals (rset_owner,rset_name, ordrkeypfx, ordrkeyals, ordrkey) values (:1,:2,:3,:4,:5)");

      // One row per distinct column reference; Hashtable enumeration order is unspecified, but
      // each alias number was fixed during parsing, so the stored rows do not depend on it.
      keys = colrefs.keys();
      while (keys.hasMoreElements()) {
        String colref = (String)keys.nextElement();
        ColAlias ca = (ColAlias)colrefs.get(colref);

        pstat.setString(1, rsetOwner);
        pstat.setString(2, rsetName);
        pstat.setString(3, ca.prefix);
        pstat.setString(4, ca.alias);
        pstat.setString(5, colref);
        pstat.execute();
      }
      pstat.close();
      conn.close();
    }
    catch (SQLException se) {
      try {
        if (pstat != null) {
          pstat.close();
        }
        if (conn != null) {
          conn.close();
        }
      }
      catch (SQLException sqle) {
        return null;
      }
      raiseError("41621", se.getMessage().substring(0, Math.min(50, se.getMessage().length())));
    }

    // Null here means nothing was rewritten, even though retval holds the rebuilt text; alias rows
    // were inserted only when colrefs has entries.
    if (colrefs.isEmpty()) {
      return null;
    }
    return retval;
  }

  /**
   * Each parse method expects this tokenizer's current token to be the first of its construct and
   * returns with the token that follows the construct.
   */
  static EFTokenizer eTok;
  /**
   * Maps a normalized dotted name, such as T.COL or "t".COL, to its ColAlias; a repeated reference
   * finds its entry and reuses the alias.
   */
  static Hashtable colrefs;
  /***
   * prsOrderCls - Parses ORDER BY class
   */
  private static String prsOrderCls() {
    StringBuffer newOrdrByCls = new StringBuffer();
    colrefs = new Hashtable();

    while (eTok.ttype != StreamTokenizer.TT_EOF) {
      newOrdrByCls.append(ordClsPrsAExp());

      // Any word other than ASC or DESC after an expression raises 41621 with that word.
      if (eTok.ttype == StreamTokenizer.TT_WORD) {      /* asc or desc     */
        if (!eTok.sval.equalsIgnoreCase("ASC") &&
            !eTok.sval.equalsIgnoreCase("DESC")) {
          raiseError("41621", (eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype)));
        }
        newOrdrByCls.append(" " + eTok.sval + " ");
        eTok.nextToken();
      }

      // A comma starts the next item; anything else that is not end of input, such as a stray
      // closing parenthesis, ends parsing with 41621.
      if (eTok.ttype == ',') {
        newOrdrByCls.append(',');
        eTok.nextToken();
      }
      else if (eTok.ttype != StreamTokenizer.TT_EOF) {
        raiseError("41621", ((eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype)))); // mismatched parenthesis or invalid character
      }
    }

    return newOrdrByCls.toString();
  }

  /***
   * ordClsPrsAExp - Parses Arithmetic expression
   */
  private static String ordClsPrsAExp() {
    boolean done = false;
    StringBuffer sb= new StringBuffer();

    sb.append(ordClsPrsAFactor());

    while (!done) {
      switch (eTok.ttype) {
        case '+':
        case '-':
        case '/':
        case '*':
          break;

        // For a||b the first bar is appended here and the shared append below adds the second,
        // giving A||B.
        case '|':
          sb.append((char)eTok.ttype);

          // A single bar not followed by another raises 41694.
          if (eTok.nextToken() != '|') {
            raiseError("41694", ((eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype))));  // invalid character
          }

          break;

        default :
          done = true;
          continue;
      }

      sb.append((char)eTok.ttype);
      eTok.nextToken();
      sb.append(ordClsPrsAFactor());
    }
    return sb.toString();
  }

  /***
   * ordClsPrsAFactor - primary elements - variables, constants and function invocations
   */
  private static String ordClsPrsAFactor() {
    ColAlias calias;

    String prefix = "";

    StringBuffer sb = new StringBuffer();

    // A leading sign is kept as a unary operator, so -(a+b) becomes -(A+B).
    if (eTok.ttype == '-' || eTok.ttype == '+') {
      sb.append((char)eTok.ttype);
      eTok.nextToken();
    }

    if (eTok.ttype == '(') {
      sb.append((char)eTok.ttype);
      eTok.nextToken();

      sb.append(ordClsPrsAExp());

      if (eTok.ttype != ')') {
        // ParenMismatch is thrown directly, so unlike raiseError nothing is written to
        // exf$javamsg.
        throw new ParenMismatch();
      }

      sb.append((char)eTok.ttype);
      eTok.nextToken();
    }
    else if (eTok.ttype == '\'') {
      sb.append(eTok.getSQLLiteral());
      eTok.nextToken();

    }
    else if (eTok.ttype >= '0' && eTok.ttype <= '9' ||
             eTok.ttype == '.') {
      // Digits and dots arrive as separate character tokens, so the loop rebuilds the number; 12.5
      // is appended as 1, 2, ., 5.
      do {
        sb.append((char)eTok.ttype);
        eTok.nextToken();
      } while (eTok.ttype >= '0' && eTok.ttype <= '9' ||
               eTok.ttype == '.');
    }
    else if (eTok.ttype == StreamTokenizer.TT_WORD    ||
             eTok.ttype == '"') {
      // match and prefix are set by the first identifier in the chain that is in talsAttr and is
      // followed by a dot; first turns false only once such a match is made.
      boolean match = false;
      boolean first = true;
      StringBuffer nameref = new StringBuffer();

      do {
        if (eTok.ttype == '.') {
          nameref.append((char)eTok.ttype);
          eTok.nextToken();
        }

        // Quoted identifiers keep their case and are written back with their quotes, both in the
        // name and in the prefix.
        if (eTok.ttype == '"') {
          String ident = eTok.sval;
          nameref.append((char)eTok.ttype);
          nameref.append(eTok.sval);
          nameref.append((char)eTok.ttype);
          eTok.nextToken();

          if (first && eTok.ttype == '.' &&
              talsAttr.contains(ident)) {
            prefix = '"' + ident + '"';
            match  = true;
            first  = false;
          }

          // At end of input the raw expression must end with a double quote; otherwise the closing
          // quote is missing and 41621 is raised.
          if (eTok.ttype == StreamTokenizer.TT_EOF) {
            if (eTok.expr.charAt(eTok.expr.length()-1) != '"') {
              raiseError("41621", " mismatched \" ");
            }
          }
        }
        else {
          // Unquoted identifiers are upper-cased before the talsAttr lookup, so t.a matches a
          // stored name T.
          String ident = eTok.sval.toUpperCase();
          nameref.append(eTok.sval.toUpperCase());
          eTok.nextToken();

          if (first && eTok.ttype == '.' &&
              talsAttr.contains(ident)) {
            prefix = ident;
            match  = true;
            first  = false;
          }
        }

      } while (eTok.ttype == '.');

      // A name followed by ( is a call and is kept as written. Aliases are numbered by the current
      // size of colrefs, so the first distinct reference gets RLM$OBCOL_0 and the second
      // RLM$OBCOL_1, while a repeat of T.A reuses RLM$OBCOL_0.
      if (match && eTok.ttype != '(') { /* prefixed by a prmary table alias */
        if (colrefs.containsKey(nameref.toString())) {
          calias = (ColAlias)colrefs.get(nameref.toString());
        }
        else {
          calias = new ColAlias(prefix, "RLM$OBCOL_"+colrefs.size());
          colrefs.put(nameref.toString(), calias);
        }

        sb.append("RLM$EVENT."+calias.alias);
      }
      else {
        sb.append(nameref.toString());
      }


      // Each pass appends the opening parenthesis or the comma that is the current token and then
      // one argument expression; after the loop only a closing parenthesis is accepted.
      if (eTok.ttype == '(') { /* maybe a function call */
        do {
          sb.append((char)eTok.ttype);
          eTok.nextToken();

          sb.append(ordClsPrsAExp());
        }
        while (eTok.ttype == ',');

        if (eTok.ttype != ')') {
          throw new ParenMismatch();
        }

        sb.append((char)eTok.ttype);
        eTok.nextToken();
      }
    }
    // Reached when the token starts no operand, for example a comma or closing parenthesis where
    // an operand is expected.
    if (sb.length() == 0) {
      raiseError("41621", "invalid character -" + String.valueOf((char)eTok.ttype));
    }

    return sb.toString();
  } /* factor */

  /***
   * optimizeEqualSpec - Ananlyzes equal clause elements and creating an optimized specification set
   * @param  rsetOwner - String
   * @param  rsetName  - String
   * @param  eqlSpec   - String
   */
  public static String optimizeEqualSpec(String rsetOwner, String rsetName, String eqlSpec) {
    Connection     conn   = null;
    PreparedStatement pstat = null;

    ResultSet      rsltSet = null;

    int            pecnt = 0;
    Hashtable      pemap = new Hashtable();
    String currspec[]=null;
    char septok = ' ';
    boolean isConcatKey = false;
    int concatCount = 0;
    int eqlcnt;

    long currRep = 0;

    int opcode;
    
    try {
      conn = DriverManager.getConnection("jdbc:default:connection:");

      pstat = conn.prepareStatement("select prim_attrpos, prim_attr from rlm$rsprimevents where rset_owner = :1 and rset_name = :2");
      pstat.setString(1, rsetOwner);
      pstat.setString(2, rsetName);
      rsltSet = pstat.executeQuery();

      // pemap maps each primitive event name to its position, held as a decimal string that
      // parseEqualSpec turns back into an int; pecnt is the number of distinct names.
      while (rsltSet.next()) {
        pemap.put(rsltSet.getString(2), ""+rsltSet.getInt(1));
      }
      pecnt=pemap.size();

      pstat.close();
      conn.close();
    }
    catch (SQLException se) {
      try {
        if (pstat != null) {
          pstat.close();
        }
        if (conn != null) {
          conn.close();
        }
      }
      catch (SQLException sqle) {
        return null;
      }
      // Unlike parseOrderCls, a failed event query returns null without raising an error.
      return null;
    }

    try {
      EFTokenizer eTok = new EFTokenizer(eqlSpec.trim());

      eTok.nextToken();
      if (eTok.ttype == StreamTokenizer.TT_EOF) {
        return null;
      }

      if (eTok.ttype=='(') {
        // Slots are indexed by event position and the bitmask loops read positions 1 to pecnt, so
        // the array has pecnt+1 entries.
        currspec = new String[pecnt+1];
        eqlcnt=0;
        opcode = 1;  
        do {  /* We have to deal with a list of spec for all tables */
          eqlcnt++;

          // Skips the separator left by the previous specification; on the first pass the token is
          // the opening parenthesis and nothing is skipped.
          if (eTok.ttype==',' || eTok.ttype=='|') eTok.nextToken();

          if (eTok.ttype != '(')
            raiseError("41694", (eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype))); 

          eTok.nextToken();

          // Cleared on each pass so attributes of one specification do not carry into the next.
          for (int iter=0; iter<=pecnt; iter++) currspec[iter] = null;

          int isopt = parseEqualSpec(eTok, pemap, currspec); /* parse one spec */
          // A rejected specification ends the method with null; rows inserted for earlier
          // specifications stay in the table.
          if (isopt == -1) return null;

          if (eTok.ttype != ')')
            raiseError("41694", (eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype))); 

          eTok.nextToken();                                /* Move next */

          // The first separator decides the mode. Once the other separator appears, specifications
          // are grouped by commas, groups are split by bars, and every row's opcode becomes
          // -(group*100 + position in group).
          if (septok == ' ') septok = (char)eTok.ttype ;                   /* Setting separator */
          else if (septok == ',' && eTok.ttype == '|' && !isConcatKey) { /* Special syntax for complex equalspec */
            // For (a),(b)|(c), a was stored as 1; concatKeyUpdate turns it into -101, b is
            // inserted as -102, and the bar then raises concatCount to 200 so c becomes -201.
            isConcatKey = true;
                                                                         /* update existing opt rep with negative value */
            concatKeyUpdate(rsetOwner, rsetName, true);

            concatCount = 100;
          }
          else if (septok == '|' && eTok.ttype == ',' && !isConcatKey) { /* Special syntax for complex equalspec */
            // For (a)|(b),(c), a was stored as -1; the update turns it into -101, concatCount
            // becomes 200 because b opens the second group, b is stored as -201 and c as -202.
            isConcatKey = true;

            concatKeyUpdate(rsetOwner, rsetName, false);
            concatCount = eqlcnt*100;
            eqlcnt = 1;                                                  /* Reset counter */
          }

          // Bit position-1 is set for each event that has an attribute, so a specification over
          // events at positions 1 and 3 gives 1 + 4 = 5.
          currRep = 0;
          for (int iter=1; iter<=pecnt; iter++) {                        /* Create remprsnt */
            if (currspec[iter] != null) currRep+=(long)Math.pow(2, iter-1);
          }

  
          if (opcode == 1 && septok != '|') {
              for (int iter=1; iter<=pecnt && currspec[iter] != null; iter++) ;
          }

          // Plain comma lists store 1, 2, 3 and plain bar lists store -1, -2, -3; in mixed mode
          // the group offset is subtracted as well.
          insertEqOptim(rsetOwner, rsetName,
                        (septok != '|' && !isConcatKey)? eqlcnt: -1*eqlcnt-concatCount,
                        currRep, currspec);

          // A bar in mixed mode starts a new group: the offset grows by 100 and the position
          // restarts, so the next specification is position 1.
          if (eTok.ttype == '|' &&
              isConcatKey == true) {
            concatCount+=100;
            eqlcnt = 0;
          }

        } while (eTok.ttype==',' || eTok.ttype == '|');

        return null;
      }
      else if (eTok.ttype==StreamTokenizer.TT_WORD    ||
               eTok.ttype=='"') {
        currspec = new String[pecnt+1];

        for (int iter=0; iter<=pecnt; iter++) currspec[iter] = null;

        int isopt = parseEqualSpec(eTok, pemap, currspec);

        if (isopt == -1) return null;

        // The single form must consume the whole input; trailing tokens raise 41694.
        if (eTok.ttype != StreamTokenizer.TT_EOF) {
          raiseError("41694", (eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype)));  
        }

        currRep = 0;
        for (int iter=1; iter<=pecnt; iter++) {
          if (currspec[iter] != null) currRep+=(long)Math.pow(2, iter-1);
        }

        // Opcode 0 marks a specification covering every event: with three events the full mask is
        // 2^3-1 = 7, and any smaller mask stores 1.
        insertEqOptim(rsetOwner, rsetName, (currRep==(Math.pow(2, pecnt)-1))?0:1, currRep, currspec);

        return "OPTIM";
      }
      else {
        raiseError("41694", (eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype)));  
      }
    }
    catch (Exception excep) {
      if (excep.getMessage().equals("RLM$ERRCODE")) {
        throw (UnrecoverableError)excep;
      }
      else {
        raiseError("41694", excep.getMessage());
      }
    }

    return null;
  }

  /***
   * parseEqualSpec - parse handle, attribute pair definition.
   * @param  eTok   - Tokenizer
   * @param  pemap  - Hashtable with event name/position pair
   * @param  attrLst - String[]
   */
  protected static int parseEqualSpec(EFTokenizer eTok, Hashtable pemap, String[] attrLst) {
    int           keycnt = 0;
    int           evtnum = 0;
    String        evtnm;

    do {
      if (eTok.ttype == ',') {
        eTok.nextToken();
      }

      keycnt++;
      if (eTok.ttype == '"') {
        // Quoted event names keep their case; unquoted ones are upper-cased to match stored names.
        evtnm = eTok.sval;
      }
      else if (eTok.ttype == StreamTokenizer.TT_WORD) {
        evtnm = eTok.sval.toUpperCase();
      }
      else {
        return -1;
      }

      try {
        // For an unknown name pemap.get yields null and Integer.parseInt(null) throws
        // NumberFormatException, which is how 41670 is reached.
        evtnum = Integer.parseInt((String)pemap.get(evtnm));
      } catch (NumberFormatException excep) {
        raiseError("41670");
      }
      eTok.nextToken();

      if (eTok.ttype != '.') {
        raiseError("41694", evtnm);   // Invalid character
      }
      eTok.nextToken();

      // A second pair for the same event, as in a.x, a.y, is rejected because that slot is already
      // filled.
      if (attrLst[evtnum] != null) {
        return -1;
      }
      if (eTok.ttype=='"') {
        // Quoted attribute names are stored with their quotes so their case-sensitive form is
        // kept.
        attrLst[evtnum]= '"' + eTok.sval + '"';
      }
      else if (eTok.ttype==StreamTokenizer.TT_WORD) {
        attrLst[evtnum]=eTok.sval.toUpperCase();
      }
      else {
        return -1;
      }
      eTok.nextToken();

      if (!(eTok.ttype == ',' || eTok.ttype == StreamTokenizer.TT_EOF || eTok.ttype == ')')) {
        return -1;
      }
    } while (eTok.ttype == ',');


    // a.x alone gives keycnt 1 and is rejected.
    if (keycnt<2) {
      return -1;
    }

    return 1;
  }

  /***
   * concatKeyUpdate - Update opcode of the existing equal specs for concatenated keys
   * @param  rsetOwner   - String
   * @param  rsetName    - String
   * @param  firstOption - boolean
   */
  protected static void concatKeyUpdate(String rsetOwner, String rsetName, boolean firstOption) {
    Connection        conn = null;
    PreparedStatement pstat=null;
    String            updstmt=null;


    if (firstOption) {
      updstmt = new String("update rlm$equalspec set opcode_id = (opcode_id*-1)-100 where rset_owner = :1 and rset_name = :2 ");
    }
    else {
      updstmt = new String("update rlm$equalspec set opcode_id = (opcode_id*100)-1 where rset_owner = :1 and rset_name = :2 ");
    }

    try {
      conn = DriverManager.getConnection("jdbc:default:connection:");

      pstat = conn.prepareStatement(updstmt);
      pstat.setString(1, rsetOwner);
      pstat.setString(2, rsetName);
      pstat.execute();

      pstat.close();
      conn.close();
    }

    catch (SQLException se) {
      try {
        if (pstat != null) {
          pstat.close();
        }
        if (conn != null) {
          conn.close();
        }
      }
      catch (SQLException sqle) {
        return;
      }
      return;
    }
  }

  /***
   * insertEqOptim - Insert equal spec into RSET equlaspec table
   * @param  rsetOwner - String
   * @param  rsetName  - String
   * @param  opcode    - int
   * @param  flg       - long
   * @param  attrLst   - String[]
   */
  protected static void insertEqOptim(String rsetOwner, String rsetName,
                                      int opcode, long flg, String attrLst[]) {
    Connection        conn = null;
    PreparedStatement pstat=null;

    StringBuffer      inscmd = new StringBuffer("insert into rlm$equalspec (rset_owner, rset_name, opcode_id,  eqspecflg, equalattrs) values (?,?,?,?,rlm$equalattr(");

    // One placeholder per slot after index 0: with three events attrLst has length 4, the loop
    // adds two '?,' and the final '?' makes three, bound below as parameters 5 to 7.
    for (int i = 1; i<attrLst.length-1; i++) {
      inscmd.append("?,");
    }

    inscmd.append("?))");

    try {
      conn = DriverManager.getConnection("jdbc:default:connection:");
      pstat = conn.prepareStatement(inscmd.toString());
      pstat.setString(1, rsetOwner);
      pstat.setString(2, rsetName);
      pstat.setInt(3, opcode);
      pstat.setLong(4, flg);

      for (int i = 1; i<attrLst.length; i++) {
        pstat.setString(4+i, attrLst[i]);
      }

      pstat.execute();

      pstat.close();
      conn.close();
    }

    catch (SQLException se) {
      // An insert failure is recorded as 41621, so the caller does not go on as if it was stored.
      try {
        if (pstat != null) {
          pstat.close();
        }
        if (conn != null) {
          conn.close();
        }
      }
      catch (SQLException sqle) {
        return;
      }

      raiseError("41621", se.getMessage().substring(0, Math.min(50, se.getMessage().length())));
    }
  }

  /***
   * getPosEqlLst - analyse equal set specification and
   * generates SQL clauses to apply equal list spec
   */
  public static String getPosEqlLst(String eqlcls, String msgEvtHKey) {
    try {
      return parseEqlLst(eqlcls, msgEvtHKey);
    }
    catch (Exception excep) {
      if (excep.getMessage().equals("RLM$ERRCODE")) {
        throw (UnrecoverableError)excep;
      }
      else {
        raiseError("41670");
      }
    }
    return null;
  }

  /**
   * Builds an exfsys.rlm$eqlchk predicate for each equal list, joining several with AND, and when
   * msgEvtHKey is given also stores a sorted hash key of the first list's names plus the message
   * events under RLM$EQLHASHKEY.
   */
  private static String parseEqlLst(String eqlcls, String msgEvtHKey) throws Exception {
    Connection     conn = null;
    Statement      stat = null;
    PreparedStatement pstat = null;
    ResultSet      rSet = null;
    StringBuffer   retval = null;
    Enumeration keys = null;

    HashSet negelms = new HashSet();
    int is_rulelvl = 1;

    char septok = ' ';

    try {
      conn = DriverManager.getConnection("jdbc:default:connection:");

      stat = conn.createStatement();
      // negelms holds the tagnames whose peseqpos lies after that of RLM$RCND_NOTBY; equalList
      // leaves names starting with one of them out of the predicate but still records them for the
      // hash key.
      rSet = stat.executeQuery("select tagname from exfsys.rlm$parsedcond " +
                               " where peseqpos > (select peseqpos from exfsys.rlm$parsedcond " +
                               " where tagname = 'RLM$RCND_NOTBY')");
      while (rSet.next()) {
        negelms.add(rSet.getString(1));
      }

      rSet.close();
      stat.close();

      // The count is capped by rownum < 2, so is_rulelvl is 0 when rlm$parsedcond is empty and 1
      // otherwise; it is only read when a bar separates lists.
      if (eqlcls.indexOf('|') > 0 ) {
        stat = conn.createStatement();
        rSet = stat.executeQuery("select count(*) from exfsys.rlm$parsedcond where rownum < 2");

        rSet.next();

        is_rulelvl = rSet.getInt(1);

        rSet.close();
        stat.close();
      }
      conn.close();
    }
    catch (SQLException se) {
      try {
        if (stat != null) {
          stat.close();
        }
        if (conn != null) {
          conn.close();
        }
      }
      catch (SQLException sqle) {
        return null;
      }
      throw se;
    }

    EFTokenizer eTok = new EFTokenizer(eqlcls.trim());

    eTok.nextToken();
    // A blank clause returns null before anything is stored, although the queries above have
    // already run.
    if (eTok.ttype == StreamTokenizer.TT_EOF) {
      return null;
    }

    retval = new StringBuffer();
    String buf;
    if (eTok.ttype==StreamTokenizer.TT_WORD    ||
        eTok.ttype=='"') {
      // A fresh array is needed before each list so the slots after its names are null.
      eqlarr = new String[33];
      if ((buf = equalList(eTok, negelms)) != null) {
        retval.append(" exfsys.rlm$eqlchk(exfsys.rlm$keyval(" +buf +"))=1 ");
      }

      if (eTok.ttype != StreamTokenizer.TT_EOF) {
        raiseError("41694", (eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype)));     // mismatched parenthesis or invalid character
      }
    }
    else if (eTok.ttype=='(') {
      String[] firsteqlarr = null;
      do {
        eqlarr = new String[33];

        if (septok==',') eTok.nextToken();

        if ((buf = eqlSubCls(eTok, negelms)) != null) {
          if (retval.length() > 1) { // Might contain one or more join specs
            retval.append(" AND exfsys.rlm$eqlchk(exfsys.rlm$keyval("+ buf +"))=1 ");
          }
          else {
            retval.append(" exfsys.rlm$eqlchk(exfsys.rlm$keyval(" +buf +"))=1 ");
          }
        }

        // The token after the closing parenthesis decides whether another list follows.
        septok = (char)eTok.ttype;

        // Only the first list's names feed the hash key below; eqlarr is restored to it after the
        // loop.
        if (firsteqlarr == null) firsteqlarr = eqlarr;

        // When rlm$parsedcond is empty a bar behaves like a comma; otherwise the loop stops at the
        // bar and the end-of-input check below raises 41694.
        if (septok=='|' && is_rulelvl==0) septok=',';

      } while (septok==',');

      if (eTok.ttype != StreamTokenizer.TT_EOF) {
        raiseError("41694", (eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype)));     // mismatched parenthesis or invalid character
      }

      eqlarr = firsteqlarr;
    }
    else {
      eqlarr = new String[33];

      if ((buf = equalList(eTok, negelms)) != null) {
        retval.append(" exfsys.rlm$eqlchk(exfsys.rlm$keyval(" +buf +"))=1 ");
      }

      if (eTok.ttype != StreamTokenizer.TT_EOF) {
        raiseError("41694", (eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype)));     // mismatched parenthesis or invalid character
      }
    }

    // msgEvtHKey holds segments each preceded by the nine-character delimiter RLM$HKDLM and must
    // end with one: RLM$HKDLMC.ZRLM$HKDLM yields C.Z and leaves a bare delimiter, which ends the
    // loop. A segment with no following delimiter makes indexOf return -1 and substring throw.
    if (msgEvtHKey != null && msgEvtHKey.length() > 0) {
      String prcMsgHKey = msgEvtHKey;

      int iter;

      // Finds the first free slot after the list's names; message event names are appended from
      // there.
      for (iter = 1; eqlarr[iter] != null; iter++);

      while (prcMsgHKey != null && prcMsgHKey.length() > 9) {
        eqlarr[iter] = prcMsgHKey.substring(9, prcMsgHKey.indexOf("RLM$HKDLM", 9));
        prcMsgHKey = prcMsgHKey.substring(prcMsgHKey.indexOf("RLM$HKDLM", 9));
        iter++;
      }

      // Sorting makes the key independent of the order names were written: B.X, A.Y plus C.Z gives
      // A.Y#B.X#C.Z.
      Arrays.sort(eqlarr, 1, iter);

      StringBuffer eqlhashkey = new StringBuffer();
      
      for (int i = 1; i<=iter-1; i++) {
        if (eqlhashkey.length() > 0) {
          eqlhashkey.append('#' + eqlarr[i]); 
        }
        else {
          eqlhashkey.append(eqlarr[i]);
        }  
      }

      // Stored without clearing exf$javamsg, so rows already there are kept.
      insertJavaMessage("RLM$EQLHASHKEY", eqlhashkey.toString());                                 
    }

    return retval.toString();
  }


  /**
   * Builds the hash key without touching the database unless an error is raised: each list's names
   * plus the message events are sorted and joined with '#', lists are separated by '+', and with
   * more than one parenthesized list their count is prefixed. For (a.x,b.y),(a.z,b.w) with no
   * message events the result is 2A.X#B.Y+A.Z#B.W. Unlike parseEqlLst no names are excluded, and
   * it replaces the shared eTok.
   */
  public static String getRuleOptEqualHashKey(String eqlcls, String msgEvtHKey) {
                                 
    String msngEvts[] = new String[33];             
    String prcMsgHKey = msgEvtHKey;
    StringBuffer eqlhashkey = new StringBuffer();
    HashSet negelms = new HashSet();
    int cnctKey = 0;
    int msgCnt  = 0;
    int iter;
    char septok = ' ';
    
    // Same RLM$HKDLM segment format as in parseEqlLst; names are kept from index 0 and copied into
    // every list's key.
    while (prcMsgHKey != null && prcMsgHKey.length() > 9) {
      msngEvts[msgCnt] = new String(prcMsgHKey.substring(9, prcMsgHKey.indexOf("RLM$HKDLM", 9)));
      prcMsgHKey = prcMsgHKey.substring(prcMsgHKey.indexOf("RLM$HKDLM", 9));
      msgCnt++;             
    }
        
    eTok = new EFTokenizer(eqlcls.trim());

    eTok.nextToken();
    if (eTok.ttype == StreamTokenizer.TT_EOF) {
      return null;
    }
    
    // cnctKey counts parenthesized lists; it stays 0 for a bare list, which is parsed once with
    // equalList.
    if (eTok.ttype=='(') cnctKey = 1;
                             
    do {             
      eqlarr = new String[33];
                
      if (septok==',') {
        eqlhashkey.append('+');
        eTok.nextToken();
        cnctKey++;  
      }
      
      if (cnctKey > 0) {
        eqlSubCls(eTok, negelms);
      }
      else {
        equalList(eTok, negelms);
      }

      for (iter = 1; eqlarr[iter] != null; iter++);       

      for (int cpidx = 0; cpidx < msgCnt; cpidx++) {
        eqlarr[iter] = msngEvts[cpidx];
        iter++;
      }                  

      Arrays.sort(eqlarr, 1, iter);

      for (int i = 1; i<=iter-1; i++) {
        // Testing i rather than the buffer length keeps the first name of each later list from
        // getting a '#' right after the '+'.
        if (i > 1) {
          eqlhashkey.append('#' + eqlarr[i]); 
        }
        else {
          eqlhashkey.append(eqlarr[i]);
        }                       
      }
      
      // A bar or any other token ends the loop, and anything but end of input then raises 41694.
      septok = (char)eTok.ttype;
    } while (cnctKey > 0 && septok==',');
      
    if (eTok.ttype != StreamTokenizer.TT_EOF) {
      raiseError("41694", (eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype)));     // mismatched parenthesis or invalid character
    }
    
    // A single parenthesized list gives cnctKey 1 and no prefix, the same key as a bare list.
    if (cnctKey > 1) 
      return "" + cnctKey + eqlhashkey.toString();
    else
      return eqlhashkey.toString();
  }                                                    

  /***
   * eqlSubCls - Analyze sub clause of equal list spec
   * @param  eTok    - EFTokenizer
   * @param  negelms - HashSet
   */
  private static String eqlSubCls(EFTokenizer eTok, HashSet negelms)  {
    String buf;
    if (eTok.ttype != '(') {
      raiseError("41694", (eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype)));     // mismatched parenthesis
    }
    eTok.nextToken();

    buf = equalList(eTok, negelms);

    if (eTok.ttype != ')') {
      raiseError("41694", (eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype)));     // mismatched parenthesis
    }
    eTok.nextToken();

    return buf;
  }

  /**
   * Filled by equalList with each item's dotted name, quotes removed, at index 1, 2 and so on;
   * callers allocate a new String[33] first so the first null after the names marks their end.
   * Index 0 is never used, and a list long enough to run past the array throws
   * ArrayIndexOutOfBoundsException.
   */
  static String[] eqlarr;

  /***
   * equalList - Analyze entire equal list specification string
   * @param  eTok    - EFTokenizer
   * @param  negelms - HashSet
   */
  private static String equalList(EFTokenizer eTok, HashSet negelms) {
    
    int lstcnt = 0;
    int actcnt = 0;

    StringBuffer retstr = new StringBuffer();

    do {
      // The comma is skipped only between items; the first item starts at the current token.
      if (lstcnt > 0) {
        if (eTok.ttype == ',') eTok.nextToken();
      }

      if ((eTok.ttype != StreamTokenizer.TT_WORD)  &&
          eTok.ttype != '"') {
        raiseError("41694", (eTok.ttype==StreamTokenizer.TT_WORD)?(eTok.sval):(String.valueOf((char)eTok.ttype)));     // mismatched parenthesis or invalid character
      }

      // skip is fixed by the first identifier and then suppresses every later part of the same
      // name, dots included, while hashkey always records the full name.
      boolean first = true,
              skip = false;
      String ident;
      lstcnt++;

      StringBuffer hashkey = new StringBuffer();
      do {
        if (eTok.ttype == '.')  {
          if (!skip) {
            retstr.append((char)eTok.ttype);
          }
          hashkey.append((char)eTok.ttype);
          eTok.nextToken();
        }

        if (eTok.ttype == '"') {
          ident = eTok.sval;
          hashkey.append(ident);

          if (first) {
            if (negelms.contains(ident)) skip = true;
            else {
              // The separating comma is written only between kept names, so excluded names leave
              // no empty entries.
              if (actcnt > 0) retstr.append(',');

              actcnt++;
            }
          }

          if (!skip) {
            retstr.append((char)eTok.ttype);
            retstr.append(eTok.sval);
            retstr.append((char)eTok.ttype);
          }
          eTok.nextToken();
          // As in ordClsPrsAFactor, end of input after a quoted name requires the raw text to end
          // with a double quote, else 41694.
          if (eTok.ttype == StreamTokenizer.TT_EOF) {
            if (eTok.expr.charAt(eTok.expr.length()-1) != '"') {
              raiseError("41694", " mismatched \" ");
            }
          }
        }
        else {
          ident = eTok.sval.toUpperCase();
          hashkey.append(ident);

          if (first) {
            if (negelms.contains(ident)) skip = true;
            else {
              if (actcnt > 0) retstr.append(',');

              actcnt++;
            }
          }

          if (!skip) retstr.append(eTok.sval.toUpperCase());
          eTok.nextToken();
        }
        first = false;
      }
      while (eTok.ttype == '.');

      // Each item's hash-key form is stored at its 1-based position in the list, excluded names
      // included.
      eqlarr[lstcnt] = hashkey.toString();
    }
    while (eTok.ttype == ',');

    if (lstcnt < 2) {
      raiseError("41695");          // at least two attributes need to be specified
    }

    // Enough names were given but fewer than two survived the negelms filter; eqlarr is still
    // filled.
    if (actcnt < 2) {
      return null;
    }

    return retstr.toString();
  }

  public static void raiseError(String errCode) {
    raiseError(errCode, null, null);
  }

  public static void raiseError(String errCode, String arg1) {
    raiseError(errCode, arg1, null);
  }

  /**
   * Clears exf$javamsg and writes the code, then up to two arguments; arg2 is written only when
   * arg1 is non-null. Insert results are ignored, so the UnrecoverableError is thrown even if the
   * messages could not be stored, and its RLM$ERRCODE message is what the catch blocks test for.
   */
  public static void raiseError(String errCode, String arg1, String arg2) {
    insertJavaMessage("ERRCODE", errCode, true);

    if (arg1 != null) {
      insertJavaMessage("ERRCODEARG1", arg1);
      if (arg2 != null) {
        insertJavaMessage("ERRCODEARG2", arg2);
      }
    }

    throw new UnrecoverableError("RLM$ERRCODE");
  }

  public static boolean insertJavaMessage(String msgcode, String msg) {
    return insertJavaMessage(msgcode, msg, false);
  }

  /**
   * Opens its own default connection for each message. With clean set, every row of exf$javamsg is
   * deleted first, which is why raiseError passes true for the code and false for its arguments.
   * Returns false when any statement fails, true otherwise.
   */
  public static boolean insertJavaMessage(String msgcode, String msg, boolean clean) {
    Connection conn = null;
    PreparedStatement  ps = null;
    boolean retcode = true;

    try {
      conn = DriverManager.getConnection("jdbc:default:connection:");
      if (clean) {
        ps = conn.prepareStatement("delete from exf$javamsg");
        ps.execute();
        ps.close();
      }

      ps = conn.prepareStatement("insert into exf$javamsg (code, message) values (?,?) ");
      ps.setString(1, msgcode);
      ps.setString(2, msg);
      ps.execute();
      ps.close();
      conn.close();
    }
    catch (SQLException se) {
      retcode = false;
      try {
        if (ps != null) {
          ps.close();
        }
        if (conn != null) {
          conn.close();
        }
      }
      catch (SQLException sqle) {
        return retcode;
      }
    }
    return retcode;
  }

  /**
   * Returns the sorted '#'-joined names of a bare equal list, for example B.X, A.Y giving A.Y#B.X;
   * blank input gives an empty string. It uses an empty exclusion set, writes the shared eqlarr,
   * and lets errors from equalList propagate.
   */
  public static String getHashKey4EqlCls(String eqlcls) {
    String buf;

    if (eqlcls == null || eqlcls.trim().length() == 0) return "";
    
    EFTokenizer eTok = new EFTokenizer(eqlcls.trim());

    eTok.nextToken();
    if (eTok.ttype == StreamTokenizer.TT_EOF) {
      return null;
    }

    if (eTok.ttype=='(') {   /* Compiler will parse expression, no need to parse it, here */
      return "";
    }

    eqlarr = new String[33];
    buf = equalList(eTok, new HashSet());

    if (buf == null) return "";
                                            
    int iter;
    for (iter = 1; eqlarr[iter] != null; iter++);      
    
    Arrays.sort(eqlarr, 1, iter);
    
    StringBuffer eqlhashkey = new StringBuffer();
    
    for (int i = 1; i<=iter-1; i++) {
      if (eqlhashkey.length() > 0) {
        eqlhashkey.append('#' + eqlarr[i]); 
      }
      else {
        eqlhashkey.append(eqlarr[i]);
      }  
    }
    
    return eqlhashkey.toString();
  }                                                                                                                               
  /**
   * Builds an AttributeSet from the rule class's primitive events, parses up to four expressions
   * against it and returns the compiled instructions in csiSet_out[0] as an EXFSYS.EXF$CSISET
   * array. Slots 0 to 3 hold the join condition, negation join, negation deadline and group-by
   * expression; each keeps EMPTY_EXPRESSION, takes a single DYNAMIC_EVAL instruction, or jumps to
   * code appended after the slots and ended by RETURN_REM_VALUE. A SQLException is rethrown as
   * RuntimeException with message ERROR followed by the driver text.
   */
  public static void compileRuleExpression(String ruleClassOwner, String ruleClass, String joinCond, String negJoin, String negDline, String gpbyExpr, ARRAY csiSet_out[]) {
    Connection conn = null;                      
    CSInstr[] csia = null;
    ArrayList instrSet = new ArrayList();
    ArrayList tmpInsts = new ArrayList();
    PreparedStatement pstat;
    PreparedStatement pstat2;
    ResultSet rset, rset2;

    AttributeSet aSet = new AttributeSet();

    Attribute catr;
    ExpParser ep;
    
    CSInstr   cir;
    String penm, patnm;
    int prvPidx = 0;

    PredicateNode pn;

    // Slots keep EMPTY_EXPRESSION when their input is null or empty.
    instrSet.add(new CSInstr(CSInstr.EMPTY_EXPRESSION, null));
    instrSet.add(new CSInstr(CSInstr.EMPTY_EXPRESSION, null)); 
    instrSet.add(new CSInstr(CSInstr.EMPTY_EXPRESSION, null)); 
    instrSet.add(new CSInstr(CSInstr.EMPTY_EXPRESSION, null)); 

    try {
      conn = DriverManager.getConnection("jdbc:oracle:kprb:");

      // Attribute ids are position*1000 + element id, so event 2's attributes 1 and 3 get 2001 and
      // 2003; ordering by that id keeps each event's rows together.
      pstat = conn.prepareStatement("select (ou.prim_attrpos*1000+ir.elattrid) peidx, "
                                    + "ou.prim_attr penm, "
                                    + " ou.prim_asetnm petype, ir.attrname, ir.attrtype "
                                    + "from exf$attrlist ir, rlm$rsprimevents ou "
                                    + " where ou.rset_owner = :1 and ou.rset_name = :2 "
                                    + " and ou.prim_asetnm = ir.atsname and ou.rset_owner = ir.atsowner and "
                                    + " bitand(ir.attrprop, 1) = 1 and (ir.attrtype in ('INT','INTEGER', "
                                    + "'NUMBER','DATE','TIMESTAMP') or ir.attrtype like 'VARCHAR%' "
                                    + "or  ir.attrtype like 'CHAR%') order by 1");
      pstat.setString(1, ruleClassOwner);
      pstat.setString(2, ruleClass);

      rset = pstat.executeQuery();

      while (rset.next()) {
        penm = rset.getString(2);
        // Names that are not all upper case or contain a space, comma or question mark are wrapped
        // in double quotes so they form quoted identifiers.
        if (!penm.equals(penm.toUpperCase()) || 
            penm.indexOf(" ") >= 0 ||
            penm.indexOf(",") >= 0 ||
            penm.indexOf("?") >= 0) {
          penm = "\"" + penm + "\"";
        }
        if (!rset.getString(3).startsWith("RLM$TAASET_")) {   
          patnm = rset.getString(4);
          if (!patnm.equals(patnm.toUpperCase()) || 
              patnm.indexOf(" ") >= 0 ||
              patnm.indexOf(",") >= 0 ||
              patnm.indexOf("?") >= 0) {
            patnm = "\"" + patnm + "\"";
          }
          aSet.addAttribute(new Attribute(penm+"."+patnm, rset.getInt(1), rset.getString(5), null));
          // Because rows come sorted by id, the first row of each new event position also adds a
          // BOOLEAN attribute for the event itself with id position*1000, such as 2000.
          if (rset.getInt(1)/1000 != prvPidx) {
            prvPidx = rset.getInt(1)/1000;
            aSet.addAttribute(new Attribute(penm, prvPidx*1000, "BOOLEAN", null));
          } 
        }
        else if (rset.getString(3).startsWith("RLM$TAASET_")) {
          // For table-alias events the attributes come from the columns of the mapped table: a
          // BOOLEAN event.ROWID entry at position*1000 and each column at position*1000 +
          // column_id.
          pstat2 = conn.prepareStatement("select dc.column_id, dc.column_name, dc.data_type from "
                                         + " dba_tab_columns dc, rlm$primevttypemap ptm where "
                                         + " ptm.rset_owner = :1 and ptm.prim_evntst = :2 "
                                         + " and  dc.owner = ptm.talstabonr and dc.table_name = "
                                         + " ptm.talstabnm and (dc.data_type in ('INT','INTEGER',"
                                         + " 'NUMBER','DATE','TIMESTAMP') or dc.data_type like 'VARCHAR%' "
                                         + "or  dc.data_type like 'CHAR%' or dc.data_type like "
                                         + " 'TIMESTAMP(%)') order by 1");
          pstat2.setString(1, ruleClassOwner);
          pstat2.setString(2, rset.getString(3));

          rset2 = pstat2.executeQuery();
          
          prvPidx = rset.getInt(1)/1000;
          aSet.addAttribute(new Attribute(penm+".ROWID" , prvPidx*1000, "BOOLEAN", null));
          while (rset2.next()) {
            patnm = rset2.getString(2);
            if (!patnm.equals(patnm.toUpperCase()) || 
                patnm.indexOf(" ") >= 0 ||
                patnm.indexOf(",") >= 0 ||
                patnm.indexOf("?") >= 0) {
              patnm = "\"" + patnm + "\"";
            }
            aSet.addAttribute(new Attribute(penm+"."+patnm, prvPidx*1000+rset2.getInt(1), rset2.getString(3), null));
          }
          rset2.close();
          pstat2.close();
        }                                                                                                               
      }
      rset.close();
      pstat.close();

      ep = new ExpParser(aSet);

      if (joinCond != null && joinCond.length() > 0) {
        ep.parseExpression(joinCond);

        // tmpInsts is shared by the four expressions and cleared before each compile.
        tmpInsts.clear();
        ep.popPred().compile(tmpInsts);

        if (tmpInsts.size() == 1 && ((CSInstr)tmpInsts.get(0)).getInstrType() == CSInstr.DYNAMIC_EVAL) {
          instrSet.set(0, tmpInsts.get(0));
        }
        else {
          // The jump target is 1-based: with the four slots in place the first expression's code
          // starts at list index 4, so the jump reads 5.
          instrSet.set(0, new CSInstr(CSInstr.JUMP_TO_INSTR, new String(instrSet.size()+1+"")));

          instrSet.addAll(tmpInsts);

          instrSet.add(new CSInstr(CSInstr.RETURN_REM_VALUE, null));
        }
      }

      if (negJoin != null && negJoin.length() > 0) {
        ep.parseExpression(negJoin);

        tmpInsts.clear();
        ep.popPred().compile(tmpInsts);
        if (tmpInsts.size() == 1 && ((CSInstr)tmpInsts.get(0)).getInstrType() == CSInstr.DYNAMIC_EVAL) {
          instrSet.set(1, tmpInsts.get(0));                                                          
        }                     
        else {
          instrSet.set(1, new CSInstr(CSInstr.JUMP_TO_INSTR, new String(instrSet.size()+1+"")));

          instrSet.addAll(tmpInsts);

          instrSet.add(new CSInstr(CSInstr.RETURN_REM_VALUE, null));
        }
      }

      if (negDline != null && negDline.length() > 0) {
        // The deadline is parsed as an IS NULL test so it compiles as a predicate; the check below
        // accepts it only when that predicate's left side is a DATE or TIMESTAMP value.
        ep.parseExpression(negDline+" is null");

        tmpInsts.clear();
        pn = ep.popPred();
        pn.compile(tmpInsts);

        if (pn.type == PredicateNode.FOR_PRED &&
            pn.predicate.getLHSTree() != null &&
            (pn.predicate.getLHSTree().getDatatype() == Attribute.TYPE_TIMESTAMP ||
             pn.predicate.getLHSTree().getDatatype() == Attribute.TYPE_DATE)) {

          if (tmpInsts.size() == 1 && ((CSInstr)tmpInsts.get(0)).getInstrType() == CSInstr.DYNAMIC_EVAL) {
            instrSet.set(2, tmpInsts.get(0));
          }
          else {
            // Dropping the trailing VAL_ISNULL leaves code that computes the deadline value itself
            // rather than the null test.
            if (((CSInstr)tmpInsts.get(tmpInsts.size()-1)).getInstrType() == CSInstr.VAL_ISNULL) {
              tmpInsts.remove(tmpInsts.size()-1); 
            }
            
            // For a DATE deadline the code then loads the integer literal 1 and calls TS4DATE.
            if (pn.predicate.getLHSTree().getDatatype() == Attribute.TYPE_DATE) {
              
              tmpInsts.add(new CSInstr(CSInstr.LOAD_LIT_INT, "1"));
              
              tmpInsts.add(new CSInstr(CSInstr.FUNC_CALL, "TS4DATE"));
            }                                                                                
              
            instrSet.set(2, new CSInstr(CSInstr.JUMP_TO_INSTR, new String(instrSet.size()+1+"")));
            instrSet.addAll(tmpInsts);

            instrSet.add(new CSInstr(CSInstr.RETURN_REM_VALUE, null));
          }
        }
        else {
          instrSet.set(2, new CSInstr(CSInstr.DYNAMIC_EVAL, "INVTP4TSDLINE"));   /* Invalid type */
        }
      }

      if (gpbyExpr != null && gpbyExpr.length() > 0) {
        ep.parseExpression(gpbyExpr);

        tmpInsts.clear();
        ep.popPred().compile(tmpInsts);
        if (tmpInsts.size() == 1 && ((CSInstr)tmpInsts.get(0)).getInstrType() == CSInstr.DYNAMIC_EVAL) {
          instrSet.set(3, tmpInsts.get(0));
        }
        else {
          instrSet.set(3, new CSInstr(CSInstr.JUMP_TO_INSTR, new String(instrSet.size()+1+"")));

          instrSet.addAll(tmpInsts);

          instrSet.add(new CSInstr(CSInstr.RETURN_REM_VALUE, null));
        }
      }

      for (Iterator cir_itr = instrSet.iterator(); cir_itr.hasNext(); ) {
        cir = (CSInstr)cir_itr.next();

        // For instructions whose type modulo 100 is 1 or 2, an argument naming an attribute in
        // aSet is replaced by that attribute's numeric id; other arguments are left unchanged.
        if (cir.getInstrType()%100 != 1 && cir.getInstrType()%100 != 2) continue;
        catr = aSet.getAttribute(cir.getArg());
        if (catr == null) continue;
        cir.setArg(""+catr.getAttrId());
      }

      // Above 990 instructions the whole set is replaced by one instruction of type 999 with
      // argument TOOMANYINSR.
      if (instrSet.size() > 990) {
        instrSet.clear();
        instrSet.add(new CSInstr(Integer.valueOf(999), "TOOMANYINSR"));
      }

      csia = new CSInstr[instrSet.size()];
      instrSet.toArray(csia);

      // The descriptor is resolved on the same connection before it is closed, and the array is
      // handed back through the caller's csiSet_out[0].
      csiSet_out[0] = new ARRAY(ArrayDescriptor.createDescriptor("EXFSYS.EXF$CSISET", conn), conn, csia);
      conn.close();
    }
    catch (SQLException sqle) {
      if (conn != null) {
        try {conn.close();} catch (SQLException sql2) {}
      }
      throw new RuntimeException("ERROR "+sqle.getMessage());
    }
  }

  /**
   * Runs compileRuleExpression on sample join, negation-join and deadline conditions with no
   * group-by expression; only a1[0] is written.
   */
  public static void main(String[] arg) {

    // joins as CS instr tests
    ARRAY[] a1 = new ARRAY[3];
    RLMPropertiesParser.compileRuleExpression("SCOTT", "LAWENFORCEMENTRC", "bank.subjectid = transport.subjectid and transport.subjectid = fldrpt.subjectid or " +
            " bank.subjectid = fldrpt.subjectid ", 
            "back.rlm$crttime > transport.rlm$crttime", "fltrpt.rlm$crttime+1", null, a1);
  } /* Main */
}
