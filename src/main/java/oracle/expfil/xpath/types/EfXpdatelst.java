/*
 * Wraps the database collection type EXF$XPDATELST as a list of Timestamp values, passing every
 * read, write and conversion to one jpub MutableArray held in _array whose element type is DATE.
 * Values enter through the constructors or setters and leave through toDatum, which builds the
 * collection on a given connection. Database values come back through create, called on the shared
 * factory instance. EfXptaginfo registers that factory for its date-list attribute, so both
 * directions rely on the same SQL type name.
 */
package oracle.expfil.xpath.types;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public class EfXpdatelst
  implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "EXF$XPDATELST";
  public static final int _SQL_TYPECODE = Types.ARRAY;
  MutableArray _array;
  /**
   * Single instance handed out by getORADataFactory and used for its create method; it carries its
   * own empty array.
   */
  private static final EfXpdatelst _EfXpdatelstFactory = new EfXpdatelst();

  public static ORADataFactory getORADataFactory() {
    return _EfXpdatelstFactory; }

  public EfXpdatelst() {
    this((Timestamp[])null); }

  public EfXpdatelst(Timestamp[] values)
  {
    // A null array, as from the no-argument constructor, gives a list with no values.
    this._array = 
      new MutableArray(Types.DATE, 
      values, 
      null);
  }

  /**
   * Wraps only the first length entries: with five values and length 3, elements 0 to 2 go into a
   * new array. A length above values.length throws IndexOutOfBoundsException, a negative one
   * throws NegativeArraySizeException, and a null values with length above zero throws
   * NullPointerException.
   */
  public EfXpdatelst(Timestamp[] values, int length) {
    Timestamp[] copy = new Timestamp[length];
    System.arraycopy(values, 0, copy, 0, length);

    this._array = 
      new MutableArray(Types.DATE, 
      copy, 
      null);
  }

  public Datum toDatum(Connection connection)
    throws SQLException
  {
    // Names the collection type to build on this connection; it is the same text as _SQL_NAME, and
    // the two must stay equal.
    return this._array.toDatum(connection, "EXF$XPDATELST");
  }

  public ORAData create(Datum datum, int sqlType)
    throws SQLException {
    // A SQL NULL collection becomes a null Java object, not an empty list. Any other datum must be
    // an ARRAY or the cast throws ClassCastException, and sqlType is not consulted.
    if (datum == null) return null;
    EfXpdatelst list = new EfXpdatelst();
    list._array = 
      new MutableArray(Types.DATE, 
      (ARRAY)datum, null);

    return list;
  }

  public int length() throws SQLException
  {
    return this._array.length();
  }

  public int getBaseType() throws SQLException
  {
    return this._array.getBaseType();
  }

  public String getBaseTypeName() throws SQLException
  {
    return this._array.getBaseTypeName();
  }

  public ArrayDescriptor getDescriptor() throws SQLException {
    return this._array.getDescriptor();
  }

  public Timestamp[] getArray()
    throws SQLException
  {
    return (Timestamp[])this._array.getObjectArray();
  }

  public void setArray(Timestamp[] values)
    throws SQLException
  {
    this._array.setObjectArray(values);
  }

  public Timestamp[] getArray(long index, int count)
    throws SQLException
  {
    return (Timestamp[])this._array.getObjectArray(index, count);
  }

  public void setArray(Timestamp[] values, long index)
    throws SQLException
  {
    this._array.setObjectArray(values, index);
  }

  public Timestamp getElement(long index)
    throws SQLException
  {
    return (Timestamp)this._array.getObjectElement(index);
  }

  public void setElement(Timestamp value, long index)
    throws SQLException
  {
    this._array.setObjectElement(value, index);
  }
}
