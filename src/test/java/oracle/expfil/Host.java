package oracle.expfil;

import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests do as the host's callers: SQL in the session that the routines run in, and an
 * expression filter index of the session user SCOTT made from a few lines of text.
 */
public class Host {

  public static Connection session() throws SQLException {
    Connection conn = DriverManager.getConnection("jdbc:default:connection:");
    conn.createStatement().execute("CREATE SCHEMA IF NOT EXISTS SCOTT");
    conn.createStatement().execute("SET SCHEMA SCOTT");
    conn.createStatement().execute("SET SCHEMA_SEARCH_PATH SCOTT, EXFSYS");
    return conn;
  }

  public static void sql(String sql, Object... params) throws SQLException {
    PreparedStatement stat = session().prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      stat.setObject(i + 1, params[i]);
    }
    stat.execute();
  }

  /**
   * The rows of a query, each as its values joined by '|'; an array as its elements, an instruction
   * as its code with its argument in parentheses.
   */
  public static List<String> rows(String sql, Object... params) throws SQLException {
    PreparedStatement stat = session().prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      stat.setObject(i + 1, params[i]);
    }
    ResultSet rSet = stat.executeQuery();
    List<String> rows = new ArrayList<String>();
    while (rSet.next()) {
      StringBuffer row = new StringBuffer();
      for (int i = 1; i <= rSet.getMetaData().getColumnCount(); i++) {
        Object value = rSet.getObject(i);
        if (value instanceof Array) {
          StringBuffer codes = new StringBuffer();
          for (Object element : (Object[]) ((Array) value).getArray()) {
            if (element instanceof ResultSet) {
              ResultSet instr = (ResultSet) element;
              instr.next();
              element = instr.getObject(1) + (instr.getObject(2) == null ? "" : "(" + instr.getObject(2) + ")");
            }
            codes.append(" " + element);
          }
          value = codes.toString().trim();
        }
        row.append(i > 1 ? "|" : "").append(value);
      }
      rows.add(row.toString());
    }
    return rows;
  }

  /** The exf$javamsg rows as code=message, which are then deleted. */
  public static List<String> messages() throws SQLException {
    List<String> messages = rows("SELECT CODE || '=' || MESSAGE FROM EXFSYS.EXF$JAVAMSG");
    sql("DELETE FROM EXFSYS.EXF$JAVAMSG");
    return messages;
  }

  /**
   * Makes the index IDX of SCOTT on IDX_ET.EXP, with predicate table IDX_PT. Each attribute is
   * {subexpression, data type, operator list}, or {tag, xml attribute, tag type, filter type} for an
   * XPath tag; attribute ids follow the order given. Each expression is one row of IDX_ET.
   */
  public static void index(String idx, String[][] attributes, String... expressions)
    throws SQLException {
    StringBuffer columns = new StringBuffer();
    for (int id = 1; id <= attributes.length; id++) {
      String[] a = attributes[id - 1];
      columns.append(", EXF$PTATTR_" + id + "_OP INTEGER, EXF$PTATTR_" + id + "_CT VARCHAR2(100)");
      if (a.length == 3) {
        sql("INSERT INTO EXFSYS.ALL_EXPFIL_PREDTAB_ATTRIBUTES (OWNER, INDEX_NAME, ATTRIBUTE_ID,"
            + " ATTRIBUTE_ALIAS, SUBEXPRESSION, DATA_TYPE, OPERATOR_LIST) VALUES (?, ?, ?, ?, ?, ?, ?)",
            "SCOTT", idx, id, "A_" + id, a[0], a[1], a[2]);
      } else {
        sql("INSERT INTO EXFSYS.ALL_EXPFIL_PREDTAB_ATTRIBUTES (OWNER, INDEX_NAME, ATTRIBUTE_ID,"
            + " SUBEXPRESSION, XMLTYPE_ATTR, XPTAG_TYPE, XPFILTER_TYPE) VALUES (?, ?, ?, ?, ?, ?, ?)",
            "SCOTT", idx, id, a[0], a[1], a[2], a[3]);
      }
    }
    sql("CREATE TABLE " + idx + "_ET (ID INTEGER, EXP VARCHAR2(4000))");
    sql("CREATE TABLE " + idx + "_PT (EXF$EXPROWID VARCHAR2(30), EXF$SPARSEPRED VARCHAR2(4000)"
        + columns + ", EXF$CMPLSPRS EXFSYS.EXF$CSISET)");
    sql("INSERT INTO EXFSYS.ALL_EXPFIL_INDEXES VALUES (?, ?, ?, ?, ?)",
        "SCOTT", idx, idx + "_PT", idx + "_ET", "EXP");
    for (int i = 0; i < expressions.length; i++) {
      sql("INSERT INTO " + idx + "_ET VALUES (?, ?)", i + 1, expressions[i]);
    }
  }

  /** The rows of IDX_PT, ordered by expression row id. */
  public static List<String> predicates(String idx) throws SQLException {
    return rows("SELECT * FROM " + idx + "_PT ORDER BY EXF$EXPROWID");
  }
}
