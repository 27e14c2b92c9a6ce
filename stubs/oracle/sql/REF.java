// Stand-in for the host database's Java API: a reference to a stored object, here held in memory.
package oracle.sql;

import java.sql.Connection;

public class REF extends Datum {
  private STRUCT value;
  private final Connection conn;

  public REF(STRUCT value, Connection conn) {
    this.value = value;
    this.conn = conn;
  }

  public STRUCT getSTRUCT() {
    return value;
  }

  public void setValue(STRUCT value) {
    this.value = value;
  }

  public Connection getJavaSqlConnection() {
    return conn;
  }
}
