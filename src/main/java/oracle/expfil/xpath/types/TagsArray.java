/*
 * Wraps the database collection EXF$XPTAGSINFO, whose elements are EXF$XPTAGINFO objects, as a
 * list of EfXptaginfo. One jpub MutableArray with STRUCT elements holds the data, and the
 * EfXptaginfo factory passed to it builds an EfXptaginfo for each element read. Arrays enter
 * through the constructor or setters and leave through toDatum. Database values come in through
 * create on the shared factory instance.
 */
package oracle.expfil.xpath.types;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * Wraps EXF$XPTAGSINFO, a collection of EXF$XPTAGINFO objects.
 */
public class TagsArray
  implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "EXF$XPTAGSINFO";
  public static final int _SQL_TYPECODE = Types.ARRAY;
  MutableArray _array;
  /**
   * Shared instance returned by getORADataFactory for calls to create.
   */
  private static final TagsArray _TagsArrayFactory = new TagsArray();

  public static ORADataFactory getORADataFactory() {
    return _TagsArrayFactory; }

  public TagsArray() {
    this((EfXptaginfo[])null); }

  public TagsArray(EfXptaginfo[] tags)
  {
    this._array = 
      new MutableArray(Types.STRUCT, 
      tags, 
      EfXptaginfo.getORADataFactory());
  }

  public Datum toDatum(Connection connection)
    throws SQLException
  {
    return this._array.toDatum(connection, "EXF$XPTAGSINFO");
  }

  public ORAData create(Datum datum, int sqlType)
    throws SQLException {
    // A SQL NULL gives null. Any other datum must be an ARRAY, and sqlType is unused.
    if (datum == null) return null;
    TagsArray tagsArray = new TagsArray();
    tagsArray._array = 
      new MutableArray(Types.STRUCT, 
      (ARRAY)datum, 
      EfXptaginfo.getORADataFactory());
    return tagsArray;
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

  public EfXptaginfo[] getArray()
    throws SQLException
  {
    // MutableArray fills the typed array passed in, sized to length(), so the result has the
    // runtime type the cast needs; an empty collection yields a zero-length array.
    return (EfXptaginfo[])this._array.getObjectArray(new EfXptaginfo[this._array.length()]);
  }

  public void setArray(EfXptaginfo[] tags)
    throws SQLException
  {
    this._array.setObjectArray(tags);
  }

  public EfXptaginfo[] getArray(long index, int count)
    throws SQLException
  {
    // The target array is sized by sliceLength(index, count), not by count, and is filled with
    // that slice of elements so the cast to EfXptaginfo[] holds.
    return (EfXptaginfo[])this._array.getObjectArray(index, new EfXptaginfo[this._array.sliceLength(index, count)]);
  }

  public void setArray(EfXptaginfo[] tags, long index)
    throws SQLException
  {
    this._array.setObjectArray(tags, index);
  }

  public EfXptaginfo getElement(long index)
    throws SQLException
  {
    return (EfXptaginfo)this._array.getObjectElement(index);
  }

  public void setElement(EfXptaginfo tag, long index)
    throws SQLException
  {
    this._array.setObjectElement(tag, index);
  }
}
