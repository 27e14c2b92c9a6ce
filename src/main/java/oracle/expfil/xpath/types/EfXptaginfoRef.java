/*
 * Wraps a database REF pointing at an EXF$XPTAGINFO object, letting callers dereference it into an
 * EfXptaginfo or overwrite the object it points at. toDatum and create pass the REF through
 * unchanged, so moving it needs no connection.
 */
package oracle.expfil.xpath.types;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.REF;
import oracle.sql.STRUCT;

/**
 * Holds a database REF to an EXF$XPTAGINFO object.
 */
public class EfXptaginfoRef
  implements ORAData, ORADataFactory
{
  public static final String _SQL_BASETYPE = "EXF$XPTAGINFO";
  public static final int _SQL_TYPECODE = Types.REF;
  REF _ref;
  /**
   * A fresh instance has a null _ref. toDatum then returns null, and getValue throws
   * NullPointerException until create supplies a REF.
   */
  private static final EfXptaginfoRef _EfXptaginfoRefFactory = new EfXptaginfoRef();

  public static ORADataFactory getORADataFactory() {
    return _EfXptaginfoRefFactory; }

  public Datum toDatum(Connection connection) throws SQLException {
    return this._ref;
  }
  public ORAData create(Datum datum, int sqlType) throws SQLException {
    if (datum == null) return null;
    EfXptaginfoRef ref = new EfXptaginfoRef();
    ref._ref = ((REF)datum);
    return ref;
  }
  public static EfXptaginfoRef cast(ORAData data) throws SQLException {
    if (data == null) return null;
    try {
      // toDatum(null) is enough when data is an EfXptaginfoRef, because its toDatum ignores the
      // connection. Any failure, including a datum that is not a REF, is rethrown as SQLException
      // naming the source class.
      return (EfXptaginfoRef)getORADataFactory().create(data.toDatum(null), Types.REF);
    }
    catch (Exception e)
    {
      throw new SQLException("Unable to convert " + data.getClass().getName() + " to EfXptaginfoRef: " + e.toString());
    }
  }

  public EfXptaginfo getValue()
    throws SQLException
  {
    // EfXptaginfo.create ignores its sqlType argument, so Types.REF has no effect here.
    return (EfXptaginfo)EfXptaginfo.getORADataFactory().create(this._ref.getSTRUCT(), Types.REF);
  }

  public void setValue(EfXptaginfo value)
    throws SQLException
  {
    // Serialises value on the REF's own connection and stores the resulting STRUCT as the
    // referenced object. A null value throws NullPointerException.
    this._ref.setValue((STRUCT)value.toDatum(this._ref.getJavaSqlConnection()));
  }
}
