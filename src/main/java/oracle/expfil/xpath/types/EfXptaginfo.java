/*
 * Maps the database object type EXF$XPTAGINFO to Java as a tag name, a numeric type and four value
 * lists. These are held as six attributes of one jpub MutableStruct in _struct. _sqlType and
 * _factory describe the attributes by position, and every getter and setter uses the same
 * positions, so all three must stay aligned. Public constructors start from six empty slots, while
 * create wraps a STRUCT read from the database. toDatum turns either kind back into a STRUCT on a
 * connection.
 */
package oracle.expfil.xpath.types;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class EfXptaginfo
  implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "EXF$XPTAGINFO";
  public static final int _SQL_TYPECODE = Types.STRUCT;

  protected MutableStruct _struct;
  /**
   * Entry i is the SQL type of attribute i: 0 is the tag name, 1 the type, and 2 to 5 the
   * position, varchar, number and date lists.
   */
  private static int[] _sqlType = { Types.VARCHAR, Types.NUMERIC,
    Types.ARRAY, Types.ARRAY, Types.ARRAY, Types.ARRAY };
  /**
   * Slots 0 and 1 stay null because those attributes are plain values with no wrapper type to
   * build.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[6];
  /**
   * Built with init false, so this instance has no _struct, and its getters and setters would
   * throw NullPointerException; it serves as the factory for create.
   */
  protected static final EfXptaginfo _EfXptaginfoFactory = new EfXptaginfo(false);

  public static ORADataFactory getORADataFactory() {
    return _EfXptaginfoFactory; } 
  // Factories for the collection-typed attributes (indices 2..5)
  static {
    // Runs after _EfXptaginfoFactory is built. That is harmless because that instance builds no
    // MutableStruct, and every struct made later receives the filled array.
    _factory[2] = EfXpposlst.getORADataFactory();
    _factory[3] = EfXpvarclst.getORADataFactory();
    _factory[4] = EfXpnumblst.getORADataFactory();
    _factory[5] = EfXpdatelst.getORADataFactory();
  }

  /**
   * With init false, _struct stays null until create assigns one.
   */
  public EfXptaginfo(boolean init) {
    if (init)
      this._struct = new MutableStruct(new Object[6], _sqlType, _factory);
  }

  public EfXptaginfo() {
    this(true);
  }

  public EfXptaginfo(String tagName, BigDecimal type, EfXpposlst poslst, EfXpvarclst varclst, EfXpnumblst numblst, EfXpdatelst datelst)
    throws SQLException
  {
    this(true);
    setTagName(tagName);
    setType(type);
    setPoslst(poslst);
    setVarclst(varclst);
    setNumblst(numblst);
    setDatelst(datelst);
  }

  public Datum toDatum(Connection connection) throws SQLException
  {
    return this._struct.toDatum(connection, "EXF$XPTAGINFO");
  }

  public ORAData create(Datum datum, int sqlType) throws SQLException {
    return create(null, datum, sqlType);
  }

  /**
   * Fills target when a caller supplies one, otherwise a new uninitialised instance. A null datum
   * gives null, a non-STRUCT datum fails the cast, and sqlType is ignored.
   */
  protected ORAData create(EfXptaginfo target, Datum datum, int sqlType) throws SQLException
  {
    if (datum == null) return null;
    if (target == null) target = new EfXptaginfo(false);
    target._struct = new MutableStruct((STRUCT)datum, _sqlType, _factory);
    return target;
  }

  public String getTagName()
    throws SQLException
  {
    return (String)this._struct.getAttribute(0);
  }

  public void setTagName(String tagName)
    throws SQLException
  {
    this._struct.setAttribute(0, tagName);
  }

  public BigDecimal getType()
    throws SQLException
  {
    return (BigDecimal)this._struct.getAttribute(1);
  }

  public void setType(BigDecimal type)
    throws SQLException
  {
    this._struct.setAttribute(1, type);
  }

  public EfXpposlst getPoslst()
    throws SQLException
  {
    // The cast relies on position 2 having the EfXpposlst factory in _factory, which MutableStruct
    // is given to build this wrapper from the stored collection.
    return (EfXpposlst)this._struct.getAttribute(2);
  }

  public void setPoslst(EfXpposlst poslst)
    throws SQLException
  {
    this._struct.setAttribute(2, poslst);
  }

  public EfXpvarclst getVarclst()
    throws SQLException
  {
    return (EfXpvarclst)this._struct.getAttribute(3);
  }

  public void setVarclst(EfXpvarclst varclst)
    throws SQLException
  {
    this._struct.setAttribute(3, varclst);
  }

  public EfXpnumblst getNumblst()
    throws SQLException
  {
    return (EfXpnumblst)this._struct.getAttribute(4);
  }

  public void setNumblst(EfXpnumblst numblst)
    throws SQLException
  {
    this._struct.setAttribute(4, numblst);
  }

  public EfXpdatelst getDatelst()
    throws SQLException
  {
    return (EfXpdatelst)this._struct.getAttribute(5);
  }

  public void setDatelst(EfXpdatelst datelst)
    throws SQLException
  {
    this._struct.setAttribute(5, datelst);
  }
}
