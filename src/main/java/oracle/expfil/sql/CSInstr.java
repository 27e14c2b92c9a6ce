/*
 * Wraps one instruction of the database object type EXFSYS.EXF$CSICODE as a two-attribute mutable
 * struct, with an integer code in attribute 0 and a string argument in attribute 1. One way in is
 * direct construction, for sending to the database through toDatum. The other is the shared
 * factory from getORADataFactory, whose create wraps a fetched STRUCT. Setters store whatever
 * Integer or String they are given, with no check against the code constants.
 */
package oracle.expfil.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.expfil.exceptions.UnrecoverableError;
import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class CSInstr implements ORAData, ORADataFactory
{
  /**
   * Object type name passed to toDatum so the driver can build a STRUCT of that type; it must
   * match the type's name in the schema exactly.
   */
  public static final String _SQL_NAME = "EXFSYS.EXF$CSICODE";
  public static final int _SQL_TYPECODE = OracleTypes.STRUCT;

  /**
   * Instruction codes written into attribute 0 through setCode or the two-argument constructor and
   * read back by getCode or getInstrType; nothing in this class compares a stored code against
   * these values.
   */
  public static final int LOAD_SYMBOL_INT =   101;
  public static final int SOFTLOAD_SYMBOL_INT =  102;
  public static final int LOAD_SYMBOL_BOOL =  201;
  public static final int SOFTLOAD_SYMBOL_BOOL =  202;
  public static final int LOAD_SYMBOL_CHAR =  301;
  public static final int SOFTLOAD_SYMBOL_CHAR =  302;
  public static final int LOAD_SYMBOL_DATE =  401;
  public static final int SOFTLOAD_SYMBOL_DATE =  402;
  public static final int LOAD_SYMBOL_TS =   501;
  public static final int SOFTLOAD_SYMBOL_TS =   502;
  public static final int LOAD_LIT_INT =   103;
  public static final int LOAD_LIT_CHAR =   303;
  public static final int LOAD_LIT_DATE =   403;
  public static final int LOAD_LIT_TS =    503;
  public static final int FUNC_CALL =   6;
  public static final int AOPR_NEGATE =   11;
  public static final int AOPR_ADD_NVALS =  112;
  public static final int AOPR_ADD_DNVALS =  412;
  public static final int AOPR_ADD_TNVALS =  512;
  public static final int AOPR_SUBT_NVALS =  113;
  public static final int AOPR_SUBT_DNVALS =  413;
  public static final int AOPR_SUBT_TNVALS =  513;
  public static final int AOPR_MULT_VALS =  14;
  public static final int AOPR_DIV_VALS =   15;
  public static final int AOPR_SUBT_DDVALS =  416;
  public static final int AOPR_SUBT_TTVALS =  516;
  public static final int VALS_EQUAL =   21;
  public static final int VALS_NOTEQ =   22;
  public static final int FVAL_GREATER =   23;
  public static final int FVAL_GREATEREQ =  24;
  public static final int FVAL_LESSER =   25;
  public static final int FVAL_LESSEREQ =  26;
  public static final int FVAL_BETWEEN =   27;
  public static final int FVAL_NGREATER =  123;
  public static final int FVAL_NGREATEREQ =  124;
  public static final int FVAL_NLESSER =  125;
  public static final int FVAL_NLESSEREQ =  126;
  public static final int FVAL_NBETWEEN =  127;
  public static final int FVAL_DGREATER =  423;
  public static final int FVAL_DGREATEREQ =  424;
  public static final int FVAL_DLESSER =  425;
  public static final int FVAL_DLESSEREQ =  426;
  public static final int FVAL_DBETWEEN =  427;
  public static final int FVAL_TGREATER =  523;
  public static final int FVAL_TGREATEREQ =  524;
  public static final int FVAL_TLESSER =  525;
  public static final int FVAL_TLESSEREQ =  526;
  public static final int FVAL_TBETWEEN =  527;
  public static final int VAL_ISNULL =   28;
  public static final int VAL_ISNOTNULL =  29;
  public static final int VALS_NVL_CMPR =  30;
  public static final int FVAL_LIKE_SVAL =  31;
  public static final int BVAL_NOT_OF =   32;
  public static final int FVAL_LIKE_SVAL_ESC = 33;

  public static final int BOOL_AND_OF=	41;
  public static final int BOOL_OR_OF=	42;

  public static final int JUMP_TO_INSTR = 91;
  public static final int RETURN_REM_VALUE = 92;
  public static final int EMPTY_EXPRESSION = 93;

  public static final int DYNAMIC_EVAL = 99;

  /**
   * Holds the attribute values; create replaces it wholesale, so an instance owns either a fresh
   * two-slot struct or one wrapping a fetched STRUCT.
   */
  protected MutableStruct _struct;

  /**
   * Attribute SQL types in struct order, shared by every instance: index 0 is the integer code and
   * index 1 the string argument, and the casts in the getters rely on this order.
   */
  protected static int[] _sqlType =  { Types.INTEGER, Types.VARCHAR };
  /**
   * Per-attribute factories, both slots left null because neither attribute is declared as an
   * object type.
   */
  protected static ORADataFactory[] _factory = new ORADataFactory[2];
  
  protected static final CSInstr _CsicodeFactory = new CSInstr();
  
  public static ORADataFactory getORADataFactory()
  { return _CsicodeFactory; }
/* constructor */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[2], _sqlType, _factory); }
  public CSInstr()
  { _init_struct(true); }
  /**
   * Any SQLException from the setters is rethrown as an unchecked UnrecoverableError prefixed
   * "Compile Sparse: ", so callers need no throws clause.
   */
  public CSInstr(Integer code, String arg) 
  {
     try	
     {	
         _init_struct(true);
	 setCode(code);  
	 setArg(arg);  
     }
     catch (SQLException sqle)
     {  
	throw new UnrecoverableError("Compile Sparse: " + sqle.getMessage());
     }
  }  
/* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
/* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  { return create(null, d, sqlType); }
  /**
   * Reuses o when given, else allocates one whose freshly built empty struct is then discarded. A
   * null datum yields null, and a datum that is not a STRUCT fails the cast with
   * ClassCastException. sqlType is not consulted.
   */
  protected ORAData create(CSInstr o, Datum d, int sqlType) throws SQLException
  {
    if (d == null) return null;
    if (o == null) o = new CSInstr();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
/* accessor methods */
  public Integer getCode() throws SQLException
  { return (Integer) _struct.getAttribute(0); }

  /**
   * Unchecked variant of getCode for callers without a throws clause: a SQLException maps to -1,
   * but a null code is not caught, so unboxing it throws NullPointerException.
   */
  public int getInstrType()
  {
   try {
  	return ((Integer) _struct.getAttribute(0)).intValue(); 
   }
   catch (SQLException sqle) {
	return -1;
   }
  }

  public void setCode(Integer code) throws SQLException
  { _struct.setAttribute(0, code); }

  public String getArg() throws SQLException
  { return (String) _struct.getAttribute(1); }

  public void setArg(String arg) throws SQLException
  { _struct.setAttribute(1, arg); }

}
