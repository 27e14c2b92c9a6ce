// Stand-in for the host database's Java API: a value of a SQL collection type. Elements given as
// ORAData are stored as their SQL values, as the host does.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ARRAY extends Datum {
  private final ArrayDescriptor descriptor;
  private final Object[] elements;

  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException {
    this.descriptor = descriptor;
    Object[] given = elements == null ? new Object[0] : (Object[]) elements;
    this.elements = new Object[given.length];
    for (int i = 0; i < given.length; i++) {
      this.elements[i] = given[i] instanceof ORAData ? ((ORAData) given[i]).toDatum(conn) : given[i];
    }
  }

  public ArrayDescriptor getDescriptor() {
    return descriptor;
  }

  public Object[] getArray() {
    return elements.clone();
  }
}
