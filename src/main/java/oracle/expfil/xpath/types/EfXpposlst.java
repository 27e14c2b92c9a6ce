/*
 * Presents the database collection EXF$XPPOSLST as a list of BigDecimal values held in one jpub
 * MutableArray with NUMERIC elements. It matches EfXpnumblst step for step and differs only in the
 * SQL type name. Setters and getters forward to _array. toDatum builds the SQL collection on a
 * connection. create, called on the shared factory instance, wraps a collection read from the
 * database. EfXptaginfo uses this factory for its attribute at position 2.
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

public class EfXpposlst
  implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "EXF$XPPOSLST";
  public static final int _SQL_TYPECODE = Types.ARRAY;
  MutableArray _array;
  /**
   * Instance returned by getORADataFactory so that callers can reach create.
   */
  private static final EfXpposlst _EfXpposlstFactory = new EfXpposlst();

  public static ORADataFactory getORADataFactory() {
    return _EfXpposlstFactory; }

  public EfXpposlst() {
    this((BigDecimal[])null); }

  public EfXpposlst(BigDecimal[] values)
  {
    // A null array gives a list with no values.
    this._array = 
      new MutableArray(Types.NUMERIC, 
      values, 
      null);
  }

  /**
   * Keeps only the first length entries, so ten values with length 4 gives a four-element list. A
   * length past the end of values throws IndexOutOfBoundsException, a negative length
   * NegativeArraySizeException, and null values with length above zero NullPointerException.
   */
  public EfXpposlst(BigDecimal[] values, int length) {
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
    // Must match _SQL_NAME, since this string alone picks the collection type that the array is
    // turned into.
    return this._array.toDatum(connection, "EXF$XPPOSLST");
  }

  public ORAData create(Datum datum, int sqlType)
    throws SQLException {
    // SQL NULL maps to null. Anything other than an ARRAY makes the cast throw ClassCastException,
    // and sqlType is ignored.
    if (datum == null) return null;
    EfXpposlst list = new EfXpposlst();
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
