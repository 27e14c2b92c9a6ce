// Stand-in for the host database's Java API: a Java object that turns itself into a SQL value.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface ORAData {
  Datum toDatum(Connection conn) throws SQLException;
}
