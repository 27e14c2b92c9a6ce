/*
 * Calls each expression-filter and rules-manager entry point once on a SCOTT schema built from
 * scratch, then prints each returned string and the dictionary or predicate-table rows it
 * concerns. main assigns the static connection before any helper runs, and every helper then uses
 * it. The helpers attribute, tag, event and eventAttribute each insert one dictionary row with the
 * owner, index, rule set or XML column fixed, so main passes only what varies. The steps keep
 * their order because each routine is called only after the rows it names have been inserted.
 */
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.expfil.ExpfilIndex;
import oracle.expfil.ParamsParser;
import oracle.expfil.PopulatePredtab;
import oracle.expfil.rlmgr.RLMAggregateRules;
import oracle.expfil.rlmgr.RLMPropertiesParser;
import oracle.expfil.sql.CSInstr;
import oracle.expfil.sql.CSInstrSet;
import oracle.expfil.sql.ExpParser;
import oracle.expfil.xpath.XPathFilter;
import oracle.expfil.xpath.types.EfXptaginfo;
import oracle.expfil.xpath.types.TagsArray;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.CLOB;

/**
 * Does what the host database's callers do: sets up the caller's schema, tables and dictionary
 * rows in the session, calls each routine once and shows what came back and what it wrote.
 */
public class ExpfilExample {

  /**
   * Set once at the start of main and used by sql, value and show, so none of them may run before
   * main assigns it.
   */
  static Connection conn;

  public static void main(String[] args) throws Exception {
    // The default-connection URL gives the session's own connection, so the schema, tables and
    // rows created below are in the same session the routines run in.
    conn = DriverManager.getConnection("jdbc:default:connection:");
    sql("CREATE SCHEMA SCOTT");
    sql("SET SCHEMA SCOTT");
    // Unqualified names are looked up in SCOTT first and then in EXFSYS.
    sql("SET SCHEMA_SEARCH_PATH SCOTT, EXFSYS");

    // An expression set over the attribute set CAR4SALE (PRICE, MODEL, DOC) and the index on it,
    // whose predicate table has a slot per attribute: PRICE twice, MODEL, and DOC's XPath tags.
    sql("CREATE TABLE CONSUMER (ID NUMBER, INTEREST VARCHAR2(4000))");
    // Slot n has an operator column EXF$PTATTR_n_OP and a constant column EXF$PTATTR_n_CT,
    // numbered like the ids passed to attribute() below. The constant's type follows the slot:
    // NUMBER(10) for the two PRICE slots and VARCHAR2(100) for MODEL. EXF$SPARSEPRED holds what no
    // slot takes, and EXF$CMPLSPRS holds its instructions.
    sql("CREATE TABLE CONSUMER_PT (EXF$EXPROWID VARCHAR2(100), EXF$SPARSEPRED VARCHAR2(4000),"
        + " EXF$PTATTR_1_OP INTEGER, EXF$PTATTR_1_CT NUMBER(10), EXF$PTATTR_2_OP INTEGER,"
        + " EXF$PTATTR_2_CT NUMBER(10), EXF$PTATTR_3_OP INTEGER, EXF$PTATTR_3_CT VARCHAR2(100),"
        + " EXF$PTATTR_4_OP INTEGER, EXF$PTATTR_4_CT INTEGER, EXF$PTATTR_5_OP INTEGER,"
        + " EXF$PTATTR_5_CT VARCHAR2(100), EXF$PTATTR_6_OP INTEGER, EXF$PTATTR_6_CT VARCHAR2(100),"
        + " EXF$CMPLSPRS EXFSYS.EXF$CSISET)");
    // Covers a BETWEEN with a LIKE, a disjunction, an XPath test on DOC and a function of MODEL
    // that no slot takes; the loop gives them ids 1 to 4.
    String[] interests = {
      "PRICE BETWEEN 10000 AND 20000 AND MODEL LIKE 'Tau%'",
      "MODEL = 'Mustang' OR PRICE < 15000",
      "extract(DOC, '/flight[@airline=\"Delta\" and dest=\"SFO\"]') is not null AND PRICE >= 100",
      "UPPER(MODEL) = 'TAURUS' AND PRICE != 5000"};
    for (int i = 0; i < interests.length; i++) {
      sql("INSERT INTO CONSUMER VALUES (?, ?)", i + 1, interests[i]);
    }
    // Registers index CONSUMER_IDX of owner SCOTT, with predicate table CONSUMER_PT, over
    // CONSUMER.INTEREST; createEFIndex and maintainEFIndex are later called with this owner and
    // index name.
    sql("INSERT INTO EXFSYS.ALL_EXPFIL_INDEXES VALUES (?, ?, ?, ?, ?)",
        "SCOTT", "CONSUMER_IDX", "CONSUMER_PT", "CONSUMER", "INTEREST");
    // Two slots for PRICE let one conjunct index two PRICE predicates, such as a lower and an
    // upper bound, before any further ones go sparse.
    attribute(1, "PRICE", "NUMBER", "ALL, BETWEEN", null, null, null);
    attribute(2, "PRICE", "NUMBER", "ALL, BETWEEN", null, null, null);
    attribute(3, "MODEL", "VARCHAR2(20)", "=, LIKE", null, null, null);
    // Slots 4 to 6 are XML tags of DOC, named as the XPath parser names them: an element by its
    // name, an attribute as element@attribute.
    attribute(4, "flight", null, null, "DOC", "XML ELEMENT", "POSITIONAL");
    attribute(5, "flight@airline", null, null, "DOC", "XML ATTRIBUTE", "CHAR VALUE");
    attribute(6, "dest", null, null, "DOC", "XML ELEMENT", "CHAR VALUE");

    // Fills the predicate table from the four rows already in CONSUMER; a null result means
    // success.
    System.out.println("createEFIndex: " + ExpfilIndex.createEFIndex("SCOTT", "CONSUMER_IDX"));
    // Row 5 is added after the index was built, so its predicates appear only once maintainEFIndex
    // is given its ROWID and text.
    sql("INSERT INTO CONSUMER VALUES (?, ?)", 5, "MODEL = 'Focus' AND PRICE > 9000");
    // The ROWID is read as a string; value expects the query to return a row.
    String rowid = value("SELECT ROWID FROM CONSUMER WHERE ID = ?", 5);
    System.out.println("maintainEFIndex: "
                       + ExpfilIndex.maintainEFIndex("SCOTT", "CONSUMER_IDX", rowid,
                                                     "MODEL = 'Focus' AND PRICE > 9000"));
    // Shows the rows of all five expressions, one per disjunct, with what no slot took in
    // EXF$SPARSEPRED.
    show("SELECT * FROM CONSUMER_PT");

    sql("INSERT INTO EXFSYS.ADM_EXPFIL_ATTRIBUTES VALUES (?, ?, ?, ?, ?)",
        "SCOTT", "CAR4SALE", "PRICE", "NUMBER", "NO");
    sql("INSERT INTO EXFSYS.ADM_EXPFIL_ATTRIBUTES VALUES (?, ?, ?, ?, ?)",
        "SCOTT", "CAR4SALE", "MODEL", "VARCHAR2(20)", "NO");
    sql("INSERT INTO EXFSYS.EXF$EXPRSET (EXSOWNER, EXSTABNM, EXSCOLNM) VALUES (?, ?, ?)",
        "SCOTT", "CONSUMER", "INTEREST");
    // Statistics are gathered for CONSUMER.INTEREST against attribute set CAR4SALE, whose PRICE
    // and MODEL rows were inserted just above; the two shows print the per-attribute operator
    // counts and the expression set row.
    System.out.println("getExpsetStats: "
                       + PopulatePredtab.getExpsetStats("SCOTT", "CONSUMER", "INTEREST", "CAR4SALE"));
    show("SELECT * FROM EXFSYS.EXF$EXPSETSTATS");
    show("SELECT * FROM EXFSYS.EXF$EXPRSET");

    // The 100 is the index object number under which the parsed STOREATTRS and INDEXATTRS are
    // written, which is why the next query filters on PTIDXOBJ# = 100.
    System.out.println("parseParams: " + ParamsParser.parseParams(
      100, "ADD TO DEFAULTS STOREATTRS (PRICE, MODEL, UPPER(MODEL)) INDEXATTRS (PRICE, MODEL)"
           + " PREDSTORAGE (tablespace users pctfree 10)"));
    show("SELECT * FROM EXFSYS.EXF$PREDATTRMAP WHERE PTIDXOBJ# = 100");
    // Prints and clears what parseParams left in EXF$JAVAMSG.
    javaMessages();

    System.out.println("validateExpression: "
                       + ExpParser.validateExpression("PRICE < 20000 AND (MODEL = 'Taurus' OR MODEL = 'Focus')"));
    System.out.println("transformAExp: " + ExpParser.transformAExp("price * (1 + tax_rate)"));
    System.out.println("validateRclsActPref: "
                       + ExpParser.validateRclsActPref("CARID NUMBER, MODEL VARCHAR2(20)"));
    System.out.println("validateRclsStorageCls: "
                       + ExpParser.validateRclsStorageCls("TABLESPACE users PCTFREE 20"));

    // the XPath tags of attribute DOC of index 200: a position, two strings, a number and a date
    tag(200, 1, "flight", 0x08 | 0x20);
    tag(200, 2, "flight@airline", 0x10 | 0x80);
    tag(200, 3, "dest", 0x08 | 0x80);
    tag(200, 4, "seats", 0x08 | 0x100);
    tag(200, 5, "departs", 0x08 | 0x200);
    // The 200 and "DOC" pick the five tag rows inserted above; the document holds two flight
    // elements, and the second has no seats or departs.
    TagsArray tags = XPathFilter.getTagsArray(200, "DOC", new CLOB(
      "<flights><flight airline=\"Delta\"><dest>SFO</dest><seats>120</seats>"
      + "<departs>12/24/26</departs></flight><flight airline=\"United\"><dest>JFK</dest>"
      + "</flight></flights>"));
    // Each tag carries four lists, for positions, strings, numbers and dates, and they are printed
    // side by side.
    for (EfXptaginfo tag : tags.getArray()) {
      System.out.println("getTagsArray tag " + tag.getTagName() + " type " + tag.getType()
                         + " positions " + java.util.Arrays.toString(tag.getPoslst().getArray())
                         + " strings " + java.util.Arrays.toString(tag.getVarclst().getArray())
                         + " numbers " + java.util.Arrays.toString(tag.getNumblst().getArray())
                         + " dates " + java.util.Arrays.toString(tag.getDatelst().getArray()));
    }

    // The rule set TRAVELPROMO over the events FLT, CAR and the table-alias event BANK, whose rows
    // are the table BANKTX. CAR is a collection event with group by, window and having.
    sql("CREATE TABLE BANKTX (SUBJECTID NUMBER, AMOUNT NUMBER)");
    // Positions 1 to 3 fix the order of the events in TRAVELPROMO; BANK's type is the table-alias
    // set whose single attribute, BANK, is added next.
    event("FLT", 1, "FLIGHTT");
    event("CAR", 2, "CARRENTAL");
    event("BANK", 3, "RLM$TAASET_BANKTX");
    eventAttribute("RLM$TAASET_BANKTX", 1, "BANK", "VARCHAR2(18)");
    eventAttribute("FLIGHTT", 1, "CUSTID", "NUMBER");
    eventAttribute("FLIGHTT", 2, "AIRLINE", "VARCHAR2(20)");
    eventAttribute("FLIGHTT", 3, "FLTTIME", "DATE");
    eventAttribute("CARRENTAL", 1, "CUSTID", "NUMBER");
    eventAttribute("CARRENTAL", 2, "CARTYPE", "VARCHAR2(20)");
    eventAttribute("CARRENTAL", 3, "AMOUNT", "NUMBER");
    // The first row ties the table-alias type to table SCOTT.BANKTX, created above; the second row
    // gives CARRENTAL no table.
    sql("INSERT INTO EXFSYS.RLM$PRIMEVTTYPEMAP VALUES (?, ?, ?, ?, ?, ?, ?)",
        "SCOTT", "TRAVELPROMO", "RLM$TAASET_BANKTX", 0, null, "SCOTT", "BANKTX");
    sql("INSERT INTO EXFSYS.RLM$PRIMEVTTYPEMAP VALUES (?, ?, ?, ?, ?, ?, ?)",
        "SCOTT", "TRAVELPROMO", "CARRENTAL", 128, "custid, cartype, CUSTID", null, null);

    // The ORDER BY mixes a table-alias column, a plain event column and an expression over two
    // events; the aliases it produces are read back from RLM$ORDERCLSALS.
    System.out.println("parseOrderCls: " + RLMPropertiesParser.parseOrderCls(
      "SCOTT", "TRAVELPROMO", "bank.amount desc, flt.custid, bank.amount + car.amount"));
    show("SELECT * FROM EXFSYS.RLM$ORDERCLSALS");
    System.out.println("optimizeEqualSpec: " + RLMPropertiesParser.optimizeEqualSpec(
      "SCOTT", "TRAVELPROMO", "flt.custid, car.custid, bank.subjectid"));
    show("SELECT * FROM EXFSYS.RLM$EQUALSPEC");
    System.out.println("getPosEqlLst: " + RLMPropertiesParser.getPosEqlLst(
      "flt.custid, car.custid", "RLM$HKDLMBANK.SUBJECTIDRLM$HKDLM"));
    javaMessages();
    System.out.println("getRuleOptEqualHashKey: " + RLMPropertiesParser.getRuleOptEqualHashKey(
      "(flt.custid, car.custid), (flt.airline, car.cartype)", "RLM$HKDLMBANK.SUBJECTIDRLM$HKDLM"));
    System.out.println("getHashKey4EqlCls: "
                       + RLMPropertiesParser.getHashKey4EqlCls("car.custid, flt.custid"));

    // compileRuleExpression returns its result through this one-element array, so compiled[0] is
    // read only after the call.
    ARRAY[] compiled = new ARRAY[1];
    RLMPropertiesParser.compileRuleExpression("SCOTT", "TRAVELPROMO",
      "flt.custid = car.custid and car.amount > 100", "bank.subjectid = flt.custid",
      "flt.flttime + 1", "car.cartype = 'SUV'", compiled);
    // The factory turns the returned ARRAY into typed instructions; the loop prints each code,
    // with its argument in parentheses when there is one, in the same form show uses.
    CSInstrSet instrs = (CSInstrSet) CSInstrSet.getORADataFactory().create(compiled[0], OracleTypes.ARRAY);
    StringBuffer codes = new StringBuffer();
    for (CSInstr instr : instrs.getArray()) {
      codes.append(" " + instr.getCode() + (instr.getArg() == null ? "" : "(" + instr.getArg() + ")"));
    }
    System.out.println("compileRuleExpression:" + codes);

    // processGroupBys takes only the owner and rule set, so its effect shows only in
    // RLM$COLLGRPBYSPEC.
    RLMAggregateRules.processGroupBys("SCOTT", "TRAVELPROMO");
    System.out.println("processGroupBys");
    show("SELECT * FROM EXFSYS.RLM$COLLGRPBYSPEC");

    // All four parsed-condition rows share the key 7 that prcsCollPreds receives: the event CAR,
    // then its group by, window size and having clause.
    sql("INSERT INTO EXFSYS.RLM$PARSEDCOND VALUES (?, ?, ?)", "CAR", null, 7);
    sql("INSERT INTO EXFSYS.RLM$PARSEDCOND VALUES (?, ?, ?)", "RLM$RCND_COLLGRPBY", "custid", 7);
    sql("INSERT INTO EXFSYS.RLM$PARSEDCOND VALUES (?, ?, ?)", "RLM$RCND_COLLWSIZE", "10", 7);
    sql("INSERT INTO EXFSYS.RLM$PARSEDCOND VALUES (?, ?, ?)",
        "RLM$RCND_COLLHVING", "sum(amount) >= 100 and count(*) > 2", 7);
    // Clears messages left by calls since the last javaMessages, so the print after prcsCollPreds
    // shows only its own.
    sql("DELETE FROM EXFSYS.EXF$JAVAMSG");
    RLMAggregateRules.prcsCollPreds("SCOTT", "TRAVELPROMO", 7, "CAR", "CARRENTAL");
    System.out.println("prcsCollPreds");
    javaMessages();
  }

  /**
   * Adds slot id of CONSUMER_IDX as column A_id; a scalar slot passes a type and operators and no
   * XML fields, and an XML tag does the reverse.
   */
  static void attribute(int id, String subexpression, String type, String operators,
                        String xmlAttr, String tagType, String filterType) throws SQLException {
    sql("INSERT INTO EXFSYS.ALL_EXPFIL_PREDTAB_ATTRIBUTES VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        "SCOTT", "CONSUMER_IDX", id, "A_" + id, subexpression, type, operators, xmlAttr, tagType,
        filterType);
  }

  /**
   * One tag of XML column DOC under predicate-table index object index; type goes into PTATTRPROP
   * as given.
   */
  static void tag(int index, int id, String name, int type) throws SQLException {
    sql("INSERT INTO EXFSYS.EXF$PREDATTRMAP (PTIDXOBJ#, PTATTRID, PTATTRSEXP, PTATTRPROP, XMLTATTR)"
        + " VALUES (?, ?, ?, ?, ?)", index, id, name, type, "DOC");
  }

  /**
   * Adds one event of rule set TRAVELPROMO at the given position.
   */
  static void event(String name, int position, String type) throws SQLException {
    sql("INSERT INTO EXFSYS.RLM$RSPRIMEVENTS VALUES (?, ?, ?, ?, ?)",
        "SCOTT", "TRAVELPROMO", name, position, type);
  }

  /**
   * Adds attribute id of event type type for owner SCOTT, with the last column always 1.
   */
  static void eventAttribute(String type, int id, String name, String dataType) throws SQLException {
    sql("INSERT INTO EXFSYS.EXF$ATTRLIST VALUES (?, ?, ?, ?, ?, ?)", "SCOTT", type, id, name, dataType, 1);
  }

  /**
   * Deleting after showing means the next call prints only messages written since.
   */
  static void javaMessages() throws SQLException {
    show("SELECT * FROM EXFSYS.EXF$JAVAMSG");
    sql("DELETE FROM EXFSYS.EXF$JAVAMSG");
  }

  /**
   * Binds each argument to the next ? in order, starting at 1, and closes the statement once it
   * has run.
   */
  static void sql(String sql, Object... params) throws SQLException {
    PreparedStatement stat = conn.prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      stat.setObject(i + 1, params[i]);
    }
    stat.execute();
    stat.close();
  }

  /**
   * Returns column 1 of the first row as a string; with no row, getString throws SQLException.
   */
  static String value(String sql, Object param) throws SQLException {
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setObject(1, param);
    ResultSet rSet = stat.executeQuery();
    rSet.next();
    String value = rSet.getString(1);
    stat.close();
    return value;
  }

  // Prints the rows of a query, an instruction set as its codes and arguments.
  static void show(String sql) throws SQLException {
    PreparedStatement stat = conn.prepareStatement(sql);
    ResultSet rSet = stat.executeQuery();
    ResultSetMetaData md = rSet.getMetaData();
    System.out.println("  " + sql);
    while (rSet.next()) {
      StringBuffer row = new StringBuffer("   ");
      for (int i = 1; i <= md.getColumnCount(); i++) {
        Object value = rSet.getObject(i);
        if (value instanceof Array) {
          StringBuffer elements = new StringBuffer();
          // An element read as a ResultSet is one instruction row, with the code in column 1 and
          // the argument in column 2. It prints as code(arg), e.g. 301(MODEL), or as the bare code
          // when the argument is null, e.g. 21.
          for (Object element : (Object[]) ((Array) value).getArray()) {
            if (element instanceof ResultSet) {
              ResultSet instr = (ResultSet) element;
              instr.next();
              element = instr.getObject(1) + (instr.getObject(2) == null ? "" : "(" + instr.getObject(2) + ")");
            }
            elements.append(" " + element);
          }
          // Trimmed so the list reads [a b] without the space each element starts with.
          value = "[" + elements.toString().trim() + "]";
        }
        row.append(" " + md.getColumnLabel(i) + "=" + value);
      }
      System.out.println(row);
    }
    stat.close();
  }
}
