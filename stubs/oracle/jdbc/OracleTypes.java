// Stand-in for the host database's Java API: the SQL type codes of its object values.
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes {
  public static final int STRUCT = Types.STRUCT;
  public static final int ARRAY = Types.ARRAY;
  public static final int REF = Types.REF;
}
