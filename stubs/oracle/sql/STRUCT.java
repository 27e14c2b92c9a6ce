// Stand-in for the host database's Java API: a value of a SQL object type, its attributes by
// position.
package oracle.sql;

public class STRUCT extends Datum {
  private final String sqlTypeName;
  private final Object[] attributes;

  public STRUCT(String sqlTypeName, Object[] attributes) {
    this.sqlTypeName = sqlTypeName;
    this.attributes = attributes;
  }

  public Object[] getAttributes() {
    return attributes;
  }
}
