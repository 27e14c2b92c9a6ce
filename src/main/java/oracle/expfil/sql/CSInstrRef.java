/*
 * Wraps a database REF to an EXFSYS.EXF$CSICODE object so it can pass through JDBC and be
 * dereferenced into a CSInstr. create wraps a fetched REF, getValue reads the referenced STRUCT,
 * and setValue writes a CSInstr back over it using the REF's own connection.
 */
package oracle.expfil.sql;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.REF;
import oracle.sql.STRUCT;

public class CSInstrRef implements ORAData, ORADataFactory
{
  public static final String _SQL_BASETYPE = "EXFSYS.EXF$CSICODE";
  public static final int _SQL_TYPECODE = OracleTypes.REF;

  REF _ref;

  private static final CSInstrRef _CSInstrRefFactory = new CSInstrRef();
  
  public static ORADataFactory getORADataFactory()
  { return _CSInstrRefFactory; }
/* constructor */
  public CSInstrRef()
  {
  }
/* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  {
    return _ref;
  }
/* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException 
  { 
    if (d == null) return null;
    CSInstrRef r = new CSInstrRef();
    r._ref = (REF) d;
    return r;
  }
  /**
   * Round-trips any ORAData through toDatum(null) and create. A null input gives null, and any
   * failure, including a datum that is not a REF, becomes a SQLException naming the source class.
   */
  public static CSInstrRef cast(ORAData o) throws SQLException
  {
    if (o == null) return null;
    try { return (CSInstrRef) CSInstrRef.getORADataFactory().create(o.toDatum(null), OracleTypes.REF); }
    catch (Exception exn)
    { throw new SQLException("Unable to convert "+o.getClass().getName()+" to CSInstrRef: "+exn.toString()); }
  }

  public CSInstr getValue() throws SQLException
  {
    return (CSInstr) CSInstr.getORADataFactory().create(
      _ref.getSTRUCT(), OracleTypes.REF);
  }

  public void setValue(CSInstr c) throws SQLException
  {
    _ref.setValue(
      (STRUCT) c.toDatum(_ref.getJavaSqlConnection()));
  }

}
