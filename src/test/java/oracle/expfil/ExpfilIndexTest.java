/*
 * Checks createEFIndex, maintainEFIndex, getExpsetStats and parseParams against the rows they
 * write, using Host's index, sql, rows, predicates and messages helpers. A predicate row reads as
 * rowid, sparse text, one operator code and constant per slot, then the sparse instructions. From
 * these expectations the codes are 1 for =, 2 for <, 3 for >, 4 for <=, 5 for >=, 10 for NVL and
 * 11 for LIKE. A null return means success, and any other string is the error.
 */
package oracle.expfil;

import static oracle.expfil.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class ExpfilIndexTest {

  /**
   * PRICE takes every operator plus BETWEEN, while MODEL takes only =, LIKE and NVL, so a MODEL >
   * 'a' predicate has no slot.
   */
  static final String[] PRICE = {"PRICE", "NUMBER", "ALL, BETWEEN"};
  static final String[] MODEL = {"MODEL", "VARCHAR2(20)", "=, LIKE, NVL"};

  @Test
  public void createEFIndexWritesOneRowPerDisjunct() throws Exception {
    // The OR splits expression 1 into one row per disjunct. In expression 2, UPPER(MODEL) fits no
    // slot and stays sparse with its instructions, while PRICE >= 100 fills the PRICE slot as code
    // 5 with constant 100.
    index("CARS", new String[][] {PRICE, MODEL},
          "PRICE < 15000 OR MODEL = 'Taurus'", "UPPER(MODEL) = 'TAURUS' AND PRICE >= 100");
    assertNull(ExpfilIndex.createEFIndex("SCOTT", "CARS"));
    assertEquals(Arrays.asList("1|null|2|15000|null|null|null",
                               "1|null|null|null|1|Taurus|null",
                               "2| UPPER(MODEL) = 'TAURUS' |5|100|null|null|301(MODEL) 103(1) 6(UPPER) 303(TAURUS) 21"),
                 predicates("CARS"));
  }

  @Test
  public void maintainEFIndexWritesTheRowsOfOneExpression() throws Exception {
    index("MAINT", new String[][] {PRICE, MODEL});
    // the caller's current schema need not be the index owner's
    Statement stat = session().createStatement();
    // Moving the current schema to PUBLIC shows the index is found by its owner SCOTT, not by the
    // session's schema.
    stat.execute("SET SCHEMA PUBLIC");
    stat.execute("SET SCHEMA_SEARCH_PATH PUBLIC, EXFSYS");
    assertNull(ExpfilIndex.maintainEFIndex("SCOTT", "MAINT", "AAAB", "MODEL = 'Focus' AND PRICE > 9000"));
    // Only this expression's row appears: PRICE > 9000 as code 3 with 9000, MODEL = 'Focus' as
    // code 1 with Focus, and nothing sparse.
    assertEquals(Arrays.asList("AAAB|null|3|9000|1|Focus|null"), predicates("MAINT"));
  }

  @Test
  public void indexRejectsAnotherOwnerAndAnUnknownIndex() throws Exception {
    sql("INSERT INTO EXFSYS.ALL_EXPFIL_INDEXES VALUES ('OTHER', 'THEIRS', 'T_PT', 'T_ET', 'EXP')");
    // An index of owner OTHER is refused outright, while an index with no dictionary row gives the
    // no-data message.
    assertEquals("Invalid Operation", ExpfilIndex.createEFIndex("OTHER", "THEIRS"));
    assertTrue(ExpfilIndex.createEFIndex("SCOTT", "NONE").startsWith("No data is available"));
  }

  @Test
  public void betweenLikeNvlAndQuotesFillTheirSlots() throws Exception {
    index("OPERS", new String[][] {PRICE, MODEL},
          "PRICE BETWEEN 1 AND 9", "MODEL LIKE 'T!_a%' ESCAPE '!'", "MODEL LIKE 'Taurus Mustang LX%'",
          "NVL(MODEL, 'x') = 'x'", "MODEL = 'it''s'");
    assertNull(ExpfilIndex.createEFIndex("SCOTT", "OPERS"));
    // With one PRICE slot, BETWEEN 1 AND 9 stores >= 1 and leaves PRICE <= 9 sparse. LIKE stores
    // the text before the first wildcard, with the escape removed and cut to 10 characters
    // ('Taurus Mus'), and keeps the full LIKE sparse. A doubled quote is stored as one.
    assertEquals(Arrays.asList("1| PRICE <= 9 |5|1|null|null|101(PRICE) 103(9) 126",
                               "2| MODEL LIKE 'T!_a%'  ESCAPE '!' |null|null|11|T_a|301(MODEL) 303(T!_a%) 303(!) 33",
                               "3| MODEL LIKE 'Taurus Mustang LX%' |null|null|11|Taurus Mus|301(MODEL) 303(Taurus Mustang LX%) 31",
                               "4|null|null|null|10|x|null",
                               "5|null|null|null|1|it's|null"),
                 predicates("OPERS"));
  }

  @Test
  public void duplicateSlotsFillFirstThenPredicatesGoSparse() throws Exception {
    index("DUPS", new String[][] {PRICE, PRICE, MODEL},
          "PRICE > 1 AND PRICE < 9 AND PRICE != 5", "PRICE BETWEEN 1 AND 9", "MODEL > 'a'",
          "PRICE = 'abc'", "PRICE = (1");
    assertNull(ExpfilIndex.createEFIndex("SCOTT", "DUPS"));
    // With two PRICE slots, > 1 and < 9 fill them and leave != 5 sparse, and BETWEEN fills them as
    // >= 1 and <= 9. A disallowed operator, a string for a number and unparsable text each go
    // fully sparse, the last as its raw text.
    assertEquals(Arrays.asList("1| PRICE != 5 |3|1|2|9|null|null|101(PRICE) 103(5) 22",
                               "2|null|5|1|4|9|null|null|null",
                               "3| MODEL > 'a' |null|null|null|null|null|null|99(IDTO {>} {2})",
                               "4| PRICE = 'abc' |null|null|null|null|null|null|99(TYPECOERCELIT {'abc'} {2} {1})",
                               "5|PRICE = (1|null|null|null|null|null|null|99(SparseExpr)"),
                 predicates("DUPS"));
  }

  @Test
  public void getExpsetStatsCountsPredicatesPerOperator() throws Exception {
    // No slots are given, since the statistics need only the expression set and attribute set rows
    // inserted below.
    index("STATS", new String[0][], "PRICE < 10 AND MODEL = 'a'", "PRICE BETWEEN 1 AND 2 OR MODEL IS NULL",
          "MODEL LIKE 'a%' AND PRICE != 3 AND PRICE > MODEL", "PRICE = (1");
    sql("INSERT INTO EXFSYS.ADM_EXPFIL_ATTRIBUTES VALUES ('SCOTT', 'STATSET', 'PRICE', 'NUMBER', 'NO')");
    sql("INSERT INTO EXFSYS.ADM_EXPFIL_ATTRIBUTES VALUES ('SCOTT', 'STATSET', 'MODEL', 'VARCHAR2(20)', 'NO')");
    sql("INSERT INTO EXFSYS.EXF$EXPRSET (EXSOWNER, EXSTABNM, EXSCOLNM) VALUES ('SCOTT', 'STATS_ET', 'EXP')");
    assertNull(PopulatePredtab.getExpsetStats("SCOTT", "STATS_ET", "EXP", "STATSET"));
    // The columns run =, <, >, <=, >=, !=, IS NULL, IS NOT NULL, BETWEEN, NVL, LIKE. PRICE counts
    // one <, one != and one BETWEEN, and MODEL one =, one IS NULL and one LIKE. PRICE > MODEL adds
    // to neither gt column, and the unparsable fourth expression adds nothing.
    assertEquals(Arrays.asList("MODEL|1|0|0|0|0|0|1|0|0|0|1", "PRICE|0|1|0|0|0|1|0|0|1|0|0"),
                 rows("SELECT PREDLHS, NOEQPREDS, NOLTPREDS, NOGTPREDS, NOLTEQPRS, NOGTEQPRS, NONEQPRS,"
                      + " NOISNLPRS, NOISNNLPRS, NOBETPREDS, NONVLPREDS, NOLIKEPRS FROM EXFSYS.EXF$EXPSETSTATS"
                      + " WHERE ESETTABLE = 'STATS_ET' ORDER BY PREDLHS"));
    assertEquals(Arrays.asList("4|1.75|2.75"),
                 rows("SELECT EXSETNEXP, AVGPRPEXP, EXSETSPRP FROM EXFSYS.EXF$EXPRSET WHERE EXSTABNM = 'STATS_ET'"));
  }

  @Test
  public void parseParamsRecordsClausesAndAttributes() throws Exception {
    // Called first so the later messages() result holds only this parse's rows.
    messages();
    assertNull(ParamsParser.parseParams(300, "REPLACE DEFAULTS WITH STOREATTRS (PRICE, MODEL)"
                                             + " INDEXATTRS (PRICE) PREDSTORAGE (tablespace t1)"));
    assertEquals(Arrays.asList("DEFAULTS=REPLACE", "PREDSTORAGE= tablespace  t1 "), messages());
    // MODEL, which is only stored, gets 1; PRICE, stored and indexed, gets 3; both have operators
    // 'all'.
    assertEquals(Arrays.asList("MODEL|1|all", "PRICE|3|all"),
                 rows("SELECT PTATTRSEXP, PTATTRPROP, PTATTROPER FROM EXFSYS.EXF$PREDATTRMAP"
                      + " WHERE PTIDXOBJ# = 300 ORDER BY 1"));
  }

  @Test
  public void parseParamsRejectsBadClauses() throws Exception {
    String[][] cases = {
      {"REPLACE WITH", "Expecting REPLACE DEFAULTS clause"},
      {"STOREATTRS (PRICE, PRICE)", "Stored attribute already defined - PRICE"},
      {"INDEXATTRS (PRICE) STOREATTRS (PRICE)", "Stored attribute already defined - PRICE"},
      {"INDEXATTRS TOP 2", "Missing left parenthesis after INDEXATTRS"},
      {"STOREATTRS TOP 2 INDEXATTRS TOP 3", "Number of indexed attributed should be fewer than stored attributes"},
      {"STOREATTRS TOP 0", "Invalid number for STOREATTRS TOP clause"},
      {"STOREATTRS (PRICE,,MODEL)", "Invalid parameters clause - comma not expected"},
      {"STOREATTRS (PRICE))", "Invalid parameters clause - right parenthesis not expected"},
      {"STOREATTRS (PRICE +)", "Invalid parameter clause :invalid syntax"},
      {"PREDSTORAGE (tablespace (t1", "Premature end of predicate table storage clause"},
      {"FOO (a)", "Invalid token or keyword -FOO"},
      {"ADD TO DEFAULTS (STOREATTRS (PRICE))", "Invalid token or keyword -("}};
    for (String[] c : cases) {
      // The clause text is the assertion message, so a failing case names itself.
      assertEquals(c[1], ParamsParser.parseParams(301, c[0]), c[0]);
    }
    messages();
    assertNull(ParamsParser.parseParams(301, "STOREATTRS TOP 5 INDEXATTRS TOP 2"));
    assertEquals(Arrays.asList("TOP_CLAUSE=5 2"), messages());
    // Neither the rejected clauses nor the TOP-only clause leave attribute rows under 301; TOP is
    // reported only as the message TOP_CLAUSE=5 2.
    assertEquals(0, rows("SELECT * FROM EXFSYS.EXF$PREDATTRMAP WHERE PTIDXOBJ# = 301").size());
  }
}
