// Stand-in for the host database's Java API: the elements of a collection type, 0-based. Elements
// read from an ARRAY go through the element factory; the arrays handed out have the element class
// of the type code (NUMERIC BigDecimal, DATE Timestamp, VARCHAR String).
package oracle.jpub.runtime;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORADataFactory;

public class MutableArray {
  private final int sqlType;
  private Object[] elements;
  private ArrayDescriptor descriptor;

  public MutableArray(int sqlType, Object[] elements, ORADataFactory factory) {
    this.sqlType = sqlType;
    this.elements = elements == null ? new Object[0] : elements.clone();
  }

  public MutableArray(int sqlType, ARRAY array, ORADataFactory factory) throws SQLException {
    this(sqlType, array.getArray(), null);
    descriptor = array.getDescriptor();
    for (int i = 0; factory != null && i < elements.length; i++) {
      elements[i] = elements[i] == null ? null : factory.create((Datum) elements[i], sqlType);
    }
  }

  public Datum toDatum(Connection conn, String sqlName) throws SQLException {
    return new ARRAY(ArrayDescriptor.createDescriptor(sqlName, conn), conn, elements);
  }

  public int length() {
    return elements.length;
  }

  public int getBaseType() {
    return sqlType;
  }

  public String getBaseTypeName() {
    return JDBCType.valueOf(sqlType).getName();
  }

  public ArrayDescriptor getDescriptor() {
    return descriptor;
  }

  public int sliceLength(long index, int count) {
    return (int) Math.max(0, Math.min(count, elements.length - index));
  }

  public Object getObjectArray() {
    return getObjectArray(0, elements.length);
  }

  public Object getObjectArray(long index, int count) {
    Class<?> elementClass = sqlType == Types.NUMERIC ? BigDecimal.class
                          : sqlType == Types.DATE ? Timestamp.class
                          : sqlType == Types.VARCHAR ? String.class : Object.class;
    return getObjectArray(index, (Object[]) Array.newInstance(elementClass, sliceLength(index, count)));
  }

  public Object getObjectArray(Object[] target) {
    return getObjectArray(0, target);
  }

  public Object getObjectArray(long index, Object[] target) {
    System.arraycopy(elements, (int) index, target, 0, target.length);
    return target;
  }

  public void setObjectArray(Object[] values) {
    elements = values == null ? new Object[0] : values.clone();
  }

  public void setObjectArray(Object[] values, long index) {
    for (int i = 0; i < values.length; i++) {
      setObjectElement(values[i], index + i);
    }
  }

  public Object getObjectElement(long index) {
    return elements[(int) index];
  }

  public void setObjectElement(Object value, long index) {
    if (index >= elements.length) {
      elements = Arrays.copyOf(elements, (int) index + 1);
    }
    elements[(int) index] = value;
  }
}
