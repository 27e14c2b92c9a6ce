/*
 * Wraps a database collection of EXFSYS.EXF$CSICODE objects, of type EXFSYS.EXF$CSISET, as a
 * MutableArray whose elements convert to and from CSInstr through the CSInstr factory. The
 * constructor wraps a Java array for sending via toDatum, while create wraps a fetched ARRAY for
 * reading. The accessors then get or set whole arrays, slices or single elements.
 */
package oracle.expfil.sql;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public class CSInstrSet implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "EXFSYS.EXF$CSISET";
  public static final int _SQL_TYPECODE = OracleTypes.ARRAY;

  MutableArray _array;

  private static final CSInstrSet _CSInstrSetFactory = new CSInstrSet();
  
  public static ORADataFactory getORADataFactory()
  { return _CSInstrSetFactory; }
/* constructors */
  public CSInstrSet()
  {
    this((CSInstr[])null);
  }

  public CSInstrSet(CSInstr[] a)
  {
    _array = new MutableArray(OracleTypes.STRUCT, a, CSInstr.getORADataFactory());
  }

/* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  {
    return _array.toDatum(c, _SQL_NAME);
  }
/* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  { 
    if (d == null) return null;
    // Builds through the default constructor, then replaces its array with one wrapping the
    // fetched ARRAY; a datum that is not an ARRAY fails the cast.
    CSInstrSet a = new CSInstrSet();
    a._array = new MutableArray(OracleTypes.STRUCT, (ARRAY) d, CSInstr.getORADataFactory());
    return a;
  }

  public int length() throws SQLException
  { return _array.length(); }

  public int getBaseType() throws SQLException
  { return _array.getBaseType(); }

  public String getBaseTypeName() throws SQLException
  { return _array.getBaseTypeName(); }

  public ArrayDescriptor getDescriptor() throws SQLException
  { return _array.getDescriptor(); }

/* array accessor methods */
  public CSInstr[] getArray() throws SQLException
  {
    // Sized from the current length so that getObjectArray fills an array of the right runtime
    // type for the cast to CSInstr[].
    return (CSInstr[]) _array.getObjectArray(
      new CSInstr[_array.length()]);
  }

  /**
   * The result array is sized by sliceLength(index, count) rather than by count, so its length is
   * whatever MutableArray reports for that slice.
   */
  public CSInstr[] getArray(long index, int count) throws
    SQLException
  {
    return (CSInstr[]) _array.getObjectArray(
      index, new CSInstr[_array.sliceLength(index, count)]);
  }

  public void setArray(CSInstr[] a) throws SQLException
  {
    _array.setObjectArray(a);
  }

  public void setArray(CSInstr[] a, long index) throws SQLException
  {
    _array.setObjectArray(a, index);
  }

  public CSInstr getElement(long index) throws SQLException
  {
    return (CSInstr) _array.getObjectElement(index);
  }

  public void setElement(CSInstr a, long index) throws SQLException
  {
    _array.setObjectElement(a, index);
  }

}
