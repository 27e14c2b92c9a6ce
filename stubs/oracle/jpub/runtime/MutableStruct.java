// Stand-in for the host database's Java API: the attribute values of an object type by position.
// Values read from a STRUCT go through the attribute factories; toDatum turns ORAData values into
// their SQL values.
package oracle.jpub.runtime;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class MutableStruct {
  private final Object[] attributes;

  public MutableStruct(Object[] attributes, int[] sqlTypes, ORADataFactory[] factories) {
    this.attributes = attributes;
  }

  public MutableStruct(STRUCT struct, int[] sqlTypes, ORADataFactory[] factories)
    throws SQLException {
    attributes = struct.getAttributes().clone();
    for (int i = 0; i < attributes.length; i++) {
      if (factories[i] != null && attributes[i] != null) {
        attributes[i] = factories[i].create((Datum) attributes[i], sqlTypes[i]);
      }
    }
  }

  public Object getAttribute(int index) throws SQLException {
    return attributes[index];
  }

  public void setAttribute(int index, Object value) throws SQLException {
    attributes[index] = value;
  }

  public Datum toDatum(Connection conn, String sqlName) throws SQLException {
    Object[] values = new Object[attributes.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = attributes[i] instanceof ORAData ? ((ORAData) attributes[i]).toDatum(conn)
                                                   : attributes[i];
    }
    return new STRUCT(sqlName, values);
  }
}
