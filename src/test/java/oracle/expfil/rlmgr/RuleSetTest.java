/*
 * Exercises the rule-set routines against catalog rows for rule set TRAVEL: rewriting order-by
 * clauses, storing equal specifications and building their hash keys, compiling join, negation,
 * deadline and group-by expressions into instruction codes, and handling the group-by, window and
 * having settings of collection events. ruleSet fills the catalog and runs processGroupBys once
 * before any test. noMessages clears the message table and the equal-spec and order-alias tables
 * before each test, so each test reads only what its own calls record. Error cases go through
 * assertError, which expects UnrecoverableError and then checks and drains the recorded messages.
 */
package oracle.expfil.rlmgr;

import static oracle.expfil.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.expfil.exceptions.UnrecoverableError;
import oracle.expfil.sql.CSInstr;
import oracle.expfil.sql.CSInstrSet;
import oracle.expfil.sql.Predicate;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The rule set TRAVEL of SCOTT over the events FLT, CAR and the table-alias event BANK (the table
 * BANKTX). CAR is a collection event grouped by customer and car type.
 */
public class RuleSetTest {

  /**
   * Condition positions for collection: it is incremented before each use, so every call in any
   * test gets its own RLM$PARSEDCOND position. Rows from earlier calls stay in that table and
   * would otherwise mix in. Being static, it keeps counting across test instances.
   */
  static int condition = 0;

  @BeforeAll
  public static void ruleSet() throws Exception {
    // Each event row is {event name, a number, event type}. The event type is the one whose
    // attributes are listed next; for BANK it is the table-alias type mapped to BANKTX below.
    String[][] events = {{"FLT", "1", "FLIGHTT"}, {"CAR", "2", "CARRENTAL"}, {"BANK", "3", "RLM$TAASET_BANKTX"}};
    for (String[] e : events) {
      sql("INSERT INTO EXFSYS.RLM$RSPRIMEVENTS VALUES ('SCOTT', 'TRAVEL', ?, ?, ?)", e[0], e[1], e[2]);
    }
    // Attributes are {type, position, name, SQL type}. The four CARRENTAL columns are the ones the
    // group-by, window and having tests refer to, and RENTED is the only DATE among them.
    String[][] attributes = {{"FLIGHTT", "1", "CUSTID", "NUMBER"}, {"FLIGHTT", "2", "AIRLINE", "VARCHAR2(20)"},
      {"FLIGHTT", "3", "FLTTIME", "DATE"}, {"CARRENTAL", "1", "CUSTID", "NUMBER"}, {"CARRENTAL", "2", "CARTYPE", "VARCHAR2(20)"},
      {"CARRENTAL", "3", "AMOUNT", "NUMBER"}, {"CARRENTAL", "4", "RENTED", "DATE"}, {"RLM$TAASET_BANKTX", "1", "BANK", "VARCHAR2(18)"}};
    for (String[] a : attributes) {
      sql("INSERT INTO EXFSYS.EXF$ATTRLIST VALUES ('SCOTT', ?, ?, ?, ?, 1)", a[0], a[1], a[2], a[3]);
    }
    sql("CREATE TABLE BANKTX (SUBJECTID NUMBER, AMOUNT NUMBER)");
    sql("INSERT INTO EXFSYS.RLM$PRIMEVTTYPEMAP VALUES ('SCOTT', 'TRAVEL', 'RLM$TAASET_BANKTX', 0, NULL, 'SCOTT', 'BANKTX')");
    // Stores the group-by list 'custid, cartype, CUSTID' for CARRENTAL; its third entry repeats
    // the first in another case.
    sql("INSERT INTO EXFSYS.RLM$PRIMEVTTYPEMAP VALUES ('SCOTT', 'TRAVEL', 'CARRENTAL', 128, 'custid, cartype, CUSTID', NULL, NULL)");
    // Must run after the inserts above because it reads the group-by list just stored; it writes
    // RLM$COLLGRPBYSPEC, which processGroupBysSkipsADuplicateAttribute reads.
    RLMAggregateRules.processGroupBys("SCOTT", "TRAVEL");
  }

  /**
   * messages() drains EXF$JAVAMSG, and the two DELETEs empty the tables that optimizeEqualSpec and
   * parseOrderCls write, so row and message assertions see only this test's output.
   */
  @BeforeEach
  public void noMessages() throws Exception {
    messages();
    sql("DELETE FROM EXFSYS.RLM$EQUALSPEC");
    sql("DELETE FROM EXFSYS.RLM$ORDERCLSALS");
  }

  @Test
  public void parseOrderClsRewritesTableAliasColumns() throws Exception {
    // The table-alias column bank.amount is replaced by an alias RLM$OBCOL_n read from RLM$EVENT,
    // while flt.custid is only upper-cased. The alias row maps prefix BANK and alias RLM$OBCOL_0
    // back to BANK.AMOUNT.
    assertEquals("RLM$EVENT.RLM$OBCOL_0 desc ,FLT.CUSTID",
                 RLMPropertiesParser.parseOrderCls("SCOTT", "TRAVEL", "bank.amount desc, flt.custid"));
    assertEquals(Arrays.asList("BANK|RLM$OBCOL_0|BANK.AMOUNT"),
                 rows("SELECT ORDRKEYPFX, ORDRKEYALS, ORDRKEY FROM EXFSYS.RLM$ORDERCLSALS"));
  }

  @Test
  public void orderByAliasesNumberDistinctReferencesAndErrorsAreRecorded() throws Exception {
    // Aliases are numbered by first appearance and reused regardless of case: BANK.AMOUNT is
    // RLM$OBCOL_0 both as the first key and inside Bank.Amount + flt.custid, and BANK.SUBJECTID
    // becomes RLM$OBCOL_1.
    assertEquals("RLM$EVENT.RLM$OBCOL_0 desc ,RLM$EVENT.RLM$OBCOL_1,RLM$EVENT.RLM$OBCOL_0+FLT.CUSTID",
                 RLMPropertiesParser.parseOrderCls("SCOTT", "TRAVEL", "bank.amount desc, bank.subjectid, Bank.Amount + flt.custid"));
    assertEquals(Arrays.asList("RLM$OBCOL_0|BANK.AMOUNT", "RLM$OBCOL_1|BANK.SUBJECTID"),
                 rows("SELECT ORDRKEYALS, ORDRKEY FROM EXFSYS.RLM$ORDERCLSALS ORDER BY 1"));
    // A clause with no table-alias column gives null.
    assertNull(RLMPropertiesParser.parseOrderCls("SCOTT", "TRAVEL", "flt.custid"));
    // An unknown sort direction records 41621, with the offending word as its argument.
    assertError(Arrays.asList("ERRCODE=41621", "ERRCODEARG1=sideways"),
                () -> RLMPropertiesParser.parseOrderCls("SCOTT", "TRAVEL", "bank.amount sideways"));
  }

  @Test
  public void optimizeEqualSpecStoresTheSpec() throws Exception {
    // One list across all three events returns OPTIM and stores one row with opcode 0 and flag 7,
    // with one attribute per event in event order.
    assertEquals("OPTIM", RLMPropertiesParser.optimizeEqualSpec("SCOTT", "TRAVEL", "flt.custid, car.custid, bank.subjectid"));
    assertEquals(Arrays.asList("0|7|CUSTID CUSTID SUBJECTID"), equalSpecs());
  }

  @Test
  public void equalSpecListsWithCommaAndBar() throws Exception {
    String s1 = "(flt.custid, car.custid)", s2 = "(car.cartype, bank.subjectid)", s3 = "(flt.airline, car.cartype)";
    // Two parenthesized lists joined by a comma store one row each, with ids 1 and 2. Each row has
    // one slot per event, and the slot is null for an event that list leaves out.
    assertNull(RLMPropertiesParser.optimizeEqualSpec("SCOTT", "TRAVEL", s1 + ", " + s2));
    assertEquals(Arrays.asList("1|3|CUSTID CUSTID null", "2|6|null CARTYPE SUBJECTID"), equalSpecs());
    // With a '|' the ids become negative: the hundreds give the group and the units give the list
    // within it. Here s1 and s2 before the bar are -101 and -102, and s3 after it is -201.
    assertNull(RLMPropertiesParser.optimizeEqualSpec("SCOTT", "TRAVEL", s1 + ", " + s2 + " | " + s3));
    assertEquals(Arrays.asList("-101|3|CUSTID CUSTID null", "-102|6|null CARTYPE SUBJECTID", "-201|3|AIRLINE CARTYPE null"),
                 equalSpecs());
    // Moving the bar regroups the lists: s1 alone is -101, and s2, s3 become -201 and -202.
    assertNull(RLMPropertiesParser.optimizeEqualSpec("SCOTT", "TRAVEL", s1 + " | " + s2 + ", " + s3));
    assertEquals(Arrays.asList("-101|3|CUSTID CUSTID null", "-201|6|null CARTYPE SUBJECTID", "-202|3|AIRLINE CARTYPE null"),
                 equalSpecs());
    // A single attribute stores no row and returns null.
    assertNull(RLMPropertiesParser.optimizeEqualSpec("SCOTT", "TRAVEL", "flt.custid"));
    assertEquals(0, equalSpecs().size());
    // An unknown prefix xx records only 41670, with no argument message.
    assertError(Arrays.asList("ERRCODE=41670"),
                () -> RLMPropertiesParser.optimizeEqualSpec("SCOTT", "TRAVEL", "xx.a, flt.custid"));
  }

  @Test
  public void equalListCheckAndHashKeys() throws Exception {
    // The list is upper-cased inside an rlm$eqlchk test. The merged hash key is recorded as a
    // message: the key between the RLM$HKDLM markers is joined with the list's attributes, in
    // alphabetical order here, separated by '#'.
    assertEquals(" exfsys.rlm$eqlchk(exfsys.rlm$keyval(FLT.CUSTID,CAR.CUSTID))=1 ",
                 RLMPropertiesParser.getPosEqlLst("flt.custid, car.custid", "RLM$HKDLMBANK.SUBJECTIDRLM$HKDLM"));
    assertEquals(Arrays.asList("RLM$EQLHASHKEY=BANK.SUBJECTID#CAR.CUSTID#FLT.CUSTID"), messages());
    // For several lists the result starts with their count, 2, then joins one merged key per list
    // with '+'. Each of those keys again includes BANK.SUBJECTID from the delimited argument.
    assertEquals("2BANK.SUBJECTID#CAR.CUSTID#FLT.CUSTID+BANK.SUBJECTID#CAR.CARTYPE#FLT.AIRLINE",
                 RLMPropertiesParser.getRuleOptEqualHashKey("(flt.custid, car.custid), (flt.airline, car.cartype)",
                                                            "RLM$HKDLMBANK.SUBJECTIDRLM$HKDLM"));
    assertEquals("CAR.CUSTID#FLT.CUSTID", RLMPropertiesParser.getHashKey4EqlCls("car.custid, flt.custid"));
    // A one-attribute list with no hash-key argument records 41695.
    assertError(Arrays.asList("ERRCODE=41695"), () -> RLMPropertiesParser.getPosEqlLst("flt.custid", null));
  }

  @Test
  public void compileRuleExpressionGivesTheInstructionsOfEachExpression() throws Exception {
    // The expected string holds the instructions of all four parts in argument order: join,
    // negative join, deadline, group-by. An instruction is shown with its argument in parentheses
    // where it has one.
    assertEquals("91(5) 91(13) 91(17) 91(23) 101(1001) 101(2001) 21 101(2003) 103(100) 123 41 92"
                 + " 101(3001) 101(1001) 21 92 401(1003) 103(1) 412 103(1) 6(TS4DATE) 92 301(2002) 303(SUV) 21 92",
                 compile("flt.custid = car.custid and car.amount > 100", "bank.subjectid = flt.custid",
                         "flt.flttime + 1", "car.cartype = 'SUV'"));
    // Problems don't throw here; they appear as 99 instructions with a message argument. Examples
    // are the unknown attribute CAR.NOSUCH and a deadline over the VARCHAR2 attribute AIRLINE; the
    // null join and empty group-by add none.
    assertEquals("93 99(UKATTR {CAR.NOSUCH}) 99(INVTP4TSDLINE) 93", compile(null, "car.nosuch = 1", "flt.airline", ""));
  }

  @Test
  public void processGroupBysSkipsADuplicateAttribute() throws Exception {
    // Because the third list entry duplicates CUSTID, only group indexes 1 and 2 exist.
    assertEquals(Arrays.asList("CARRENTAL|1|CUSTID", "CARRENTAL|2|CARTYPE"),
                 rows("SELECT PRIMEVTTP, GRPATTIDX, ATTRNAME FROM EXFSYS.RLM$COLLGRPBYSPEC ORDER BY GRPATTIDX"));
  }

  @Test
  public void prcsCollPredsRecordsGroupByWindowAndHaving() throws Exception {
    // Each aggregate term records an LHS and an RHS message. The having clause is rewritten with
    // RLM$AGGLHS2(n) slots in order of appearance, in TO_NUMBER for numeric columns. The window
    // size is recorded negated, 10 as -10.
    collection("custid", "10", null, "sum(amount) >= 100 and count(*) > 2");
    assertEquals(Arrays.asList("RLM$GRPBYREP=1", "RLM$WNDIWSPC=-10", "RLM$PRD1LHS=13090", "RLM$PRD1RHS=100",
                               "RLM$PRD2LHS=545", "RLM$PRD2RHS=2",
                               "RLM$HVGPRED=( TO_NUMBER(RLM$AGGLHS2(1)) >= 100  AND  TO_NUMBER(RLM$AGGLHS2(2)) > 2 )"),
                 messages());
  }

  @Test
  public void havingFlagsDisjunctionAndTheFiveTermLimit() throws Exception {
    // Neither a window size nor a length is given, so no window message is recorded. max(rented)
    // is over a DATE column and is read back through TO_DATE.
    collection("cartype", null, null, "max(rented) = '01-JAN-2020' or avg(amount) < 5");
    assertEquals(Arrays.asList("RLM$GRPBYREP=4294967298", "RLM$PRD1LHS=16708", "RLM$PRD1RHS=01-JAN-2020",
                               "RLM$PRD2LHS=13347", "RLM$PRD2RHS=5",
                               "RLM$HVGPRED=( TO_DATE(RLM$AGGLHS2(1)) = '01-JAN-2020'  OR  TO_NUMBER(RLM$AGGLHS2(2)) < 5 )"),
                 messages());
    // Without a group-by no RLM$GRPBYREP message is recorded. The repeated sum(amount) reuses slot
    // 2, so three terms need two slots.
    collection(null, null, null, "count(*) <= 3 and sum(amount) = 5 and sum(amount) < 9");
    assertEquals(Arrays.asList("RLM$PRD1LHS=1313", "RLM$PRD1RHS=3", "RLM$PRD2LHS=12578", "RLM$PRD2RHS=5",
      "RLM$HVGPRED=( TO_NUMBER(RLM$AGGLHS2(1)) <= 3  AND  TO_NUMBER(RLM$AGGLHS2(2)) = 5  AND  TO_NUMBER(RLM$AGGLHS2(2)) < 9 )"),
                 messages());
    // two attributes of one type take two slots
    collection(null, null, null, "max(amount) > 900 or max(custid) < 5");
    assertEquals(Arrays.asList("RLM$PRD1LHS=12836", "RLM$PRD1RHS=900", "RLM$PRD2LHS=5156", "RLM$PRD2RHS=5",
      "RLM$HVGPRED=( TO_NUMBER(RLM$AGGLHS2(1)) > 900  OR  TO_NUMBER(RLM$AGGLHS2(2)) < 5 )"), messages());
    // Six different aggregate terms, one more than the limit the test name gives, record 41699.
    assertError(Arrays.asList("ERRCODE=41699"), () -> collection(null, null, null,
      "count(*) > 1 and sum(amount) > 1 and avg(amount) > 1 and max(amount) > 1 and min(amount) > 1"
      + " and max(rented) = '01-JAN-2020'"));
    // sum over the DATE column RENTED is refused with 41693, which names the column.
    assertError(Arrays.asList("ERRCODE=41693", "ERRCODEARG1=RENTED"), () -> collection(null, null, null, "sum(rented) > 1"));
    // A group-by attribute that CARRENTAL lacks records 41687 with the name upper-cased.
    assertError(Arrays.asList("ERRCODE=41687", "ERRCODEARG1=XYZ"), () -> collection("xyz", null, null, null));
  }

  @Test
  public void windowSizeAndLengthBounds() throws Exception {
    // 64000 is the largest size accepted, and a length may be fractional. The size is recorded
    // negated; the length is recorded as given.
    collection(null, "64000", null, null);
    collection(null, null, "2.5", null);
    assertEquals(Arrays.asList("RLM$WNDIWSPC=-64000", "RLM$WNDIWSPC=2.5"), messages());
    // A size above 64000, a negative size, a non-numeric size and a length over 64000 each record
    // 41685.
    for (String[] bad : new String[][] {{"64001", null}, {"-1", null}, {"abc", null}, {null, "64000.5"}}) {
      assertError(Arrays.asList("ERRCODE=41685"), () -> collection(null, bad[0], bad[1], null));
    }
  }

  @Test
  public void havingExpParserScansTheAggregatePredicatesOfEachDisjunct() {
    HavingExpParser hep = new HavingExpParser(
      "min(a) < 5 and a = 10 and (c > 10 and count(*) > 10 or c > 10 and sum(b) < 15) or avg(d) = 2");
    List<String> preds = new ArrayList<String>();
    Predicate pred;
    // nextAggrPred yields only aggregate predicates, disjunct by disjunct, until null; plain ones
    // such as a = 10 are skipped. The nested OR is distributed, so MIN(A) < 5 appears in each of
    // the first two disjuncts.
    for (hep.startScan(); (pred = hep.nextAggrPred()) != null; ) {
      preds.add(pred.reproduce().trim());
    }
    assertTrue(hep.hasDisjunction());
    assertEquals(Arrays.asList("MIN(A) < 5", "COUNT(*) > 10", "MIN(A) < 5", "SUM(B) < 15", "AVG(D) = 2"), preds);
  }

  // Runs prcsCollPreds for event CAR with these collection settings, at a new condition position.
  private static void collection(String groupBy, String windowSize, String windowLength, String having)
    throws Exception {
    // Incrementing first gives this call a position no earlier call used.
    condition++;
    // Row for event CAR at this position; the setting rows below share the same position.
    sql("INSERT INTO EXFSYS.RLM$PARSEDCOND VALUES ('CAR', NULL, ?)", condition);
    String[] tags = {"RLM$RCND_COLLGRPBY", "RLM$RCND_COLLWSIZE", "RLM$RCND_COLLWLEN", "RLM$RCND_COLLHVING"};
    String[] values = {groupBy, windowSize, windowLength, having};
    for (int i = 0; i < tags.length; i++) {
      // A null setting writes no row, so the routine sees it as absent rather than empty.
      if (values[i] != null) {
        sql("INSERT INTO EXFSYS.RLM$PARSEDCOND VALUES (?, ?, ?)", tags[i], values[i], condition);
      }
    }
    // Processes the rows at this position for event CAR of type CARRENTAL. Results are recorded as
    // messages, or the error is raised.
    RLMAggregateRules.prcsCollPreds("SCOTT", "TRAVEL", condition, "CAR", "CARRENTAL");
  }

  /**
   * compileRuleExpression returns its instructions through the one-element out array. The ARRAY is
   * turned into a CSInstrSet by its factory so each code can be listed with its argument.
   */
  private static String compile(String join, String negJoin, String deadline, String groupBy) throws Exception {
    ARRAY[] out = new ARRAY[1];
    RLMPropertiesParser.compileRuleExpression("SCOTT", "TRAVEL", join, negJoin, deadline, groupBy, out);
    StringBuffer codes = new StringBuffer();
    for (CSInstr instr : ((CSInstrSet) CSInstrSet.getORADataFactory().create(out[0], OracleTypes.ARRAY)).getArray()) {
      codes.append(" " + instr.getCode() + (instr.getArg() == null ? "" : "(" + instr.getArg() + ")"));
    }
    return codes.toString().trim();
  }

  private static List<String> equalSpecs() throws Exception {
    // Ordering by ABS(OPCODE_ID) sorts negative ids by magnitude. The table is emptied afterwards
    // so each check sees only the last call's rows.
    List<String> specs = rows("SELECT OPCODE_ID, EQSPECFLG, EQUALATTRS FROM EXFSYS.RLM$EQUALSPEC ORDER BY ABS(OPCODE_ID)");
    sql("DELETE FROM EXFSYS.RLM$EQUALSPEC");
    return specs;
  }

  // The call raises RLM$ERRCODE after recording these messages.
  private static void assertError(List<String> recorded, Executable call) throws Exception {
    // The thrown message is the marker RLM$ERRCODE; the code and its argument are checked in the
    // recorded messages, which this drains.
    assertEquals("RLM$ERRCODE", assertThrows(UnrecoverableError.class, call).getMessage());
    assertEquals(recorded, messages());
  }
}
