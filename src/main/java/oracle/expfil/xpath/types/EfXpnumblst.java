/*
 * Presents the database collection EXF$XPNUMBLST as a list of BigDecimal values backed by one jpub
 * MutableArray in _array with NUMERIC elements. The getters and setters forward to that array.
 * toDatum converts the list into the SQL collection on a connection. create, reached through the
 * shared factory instance, wraps a collection fetched from the database. EfXptaginfo hands this
 * factory to MutableStruct for its number-list attribute at position 4.
 */
package oracle.expfil.xpath.types;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public class EfXpnumblst
  implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "EXF$XPNUMBLST";
  public static final int _SQL_TYPECODE = Types.ARRAY;
  MutableArray _array;
  /**
   * Shared instance returned by getORADataFactory; callers use it to run create.
   */
  private static final EfXpnumblst _EfXpnumblstFactory = new EfXpnumblst();

  public static ORADataFactory getORADataFactory() {
    return _EfXpnumblstFactory; }

  public EfXpnumblst() {
    this((BigDecimal[])null); }

  public EfXpnumblst(BigDecimal[] values)
  {
    // A null array, as from the no-argument constructor, gives a list with no values.
    this._array = 
      new MutableArray(Types.NUMERIC, 
      values, 
      null);
  }

  /**
   * Copies the leading length values into a fresh array: values of four numbers with length 2
   * keeps the first two. Too large a length raises IndexOutOfBoundsException, a negative one
   * NegativeArraySizeException, and null values with a positive length NullPointerException.
   */
  public EfXpnumblst(BigDecimal[] values, int length) {
    BigDecimal[] copy = new BigDecimal[length];
    System.arraycopy(values, 0, copy, 0, length);

    this._array = 
      new MutableArray(Types.NUMERIC, 
      copy, 
      null);
  }

  public Datum toDatum(Connection connection)
    throws SQLException
  {
    // Same text as _SQL_NAME; if one changes without the other, conversion targets the wrong
    // collection type.
    return this._array.toDatum(connection, "EXF$XPNUMBLST");
  }

  public ORAData create(Datum datum, int sqlType)
    throws SQLException {
    // Null datum yields null rather than an empty list. A non-ARRAY datum fails the cast with
    // ClassCastException, and the sqlType argument plays no part.
    if (datum == null) return null;
    EfXpnumblst list = new EfXpnumblst();
    list._array = 
      new MutableArray(Types.NUMERIC, 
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

  public BigDecimal[] getArray()
    throws SQLException
  {
    return (BigDecimal[])this._array.getObjectArray();
  }

  public void setArray(BigDecimal[] values)
    throws SQLException
  {
    this._array.setObjectArray(values);
  }

  public BigDecimal[] getArray(long index, int count)
    throws SQLException
  {
    return (BigDecimal[])this._array.getObjectArray(index, count);
  }

  public void setArray(BigDecimal[] values, long index)
    throws SQLException
  {
    this._array.setObjectArray(values, index);
  }

  public BigDecimal getElement(long index)
    throws SQLException
  {
    return (BigDecimal)this._array.getObjectElement(index);
  }

  public void setElement(BigDecimal value, long index)
    throws SQLException
  {
    this._array.setObjectElement(value, index);
  }
}
