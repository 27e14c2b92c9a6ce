// Stand-in for the host database's Java API: names the SQL collection type of an ARRAY.
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor {
  private final String name;

  private ArrayDescriptor(String name) {
    this.name = name;
  }

  public static ArrayDescriptor createDescriptor(String name, Connection conn) {
    return new ArrayDescriptor(name);
  }
}
