package oracle.expfil;

import oracle.expfil.exceptions.UnrecoverableError;

/**
 *******************************************************************************
 * 
 * This class represents the <code>Attribute</code> entity as defined by the
 * <code>Attribute</code> metadata table.
 * <p>
 * 
 * A Filter Index contains one or more attributes created from the search
 * expressions in the expression set.
 * 
 * @see AttributeSet
 * 
 * @see AttributeWStats
 */

public class Attribute implements Comparable {

  /**
   * <code>attrId</code> is the identifier associated with the attribute
   * represented by this <code>Attribute</code> class instance.
   */
  public int          attrId;

  /**
   * <code>MAX_DUPL_ATTRS</code> indicates that an upper bound of five semantic
   * instances exists for any given attribute. Returns a constant value of five
   * (5).
   * 
   */
  public static final int MAX_DUPL_ATTRS = 5;
  
  /**
   * <code>duplAttrIds</code> is an array to maintain the list of instances of
   * this Attribute. A semantic attribute may be defined differently between two
   * different expressions, in which case both define the same attribute and are
   * acceptable. Hence duplicate IDs are allowed for the same attribute in the
   * metadata.
   *
   * @see MAX_DUPL_ATTRS
   */
  public int[]        duplAttrIds;

  /**
   * <code>xptagSet</code> is a list of XPATH subattributes associated with the
   * semantic attribute. When the attribute represented by this
   * <code>Attribute</code> instance is an XMLType object, which in turn
   * consists of one or more XPATH subattributes as its individual tags
   * xptagSet is not null.
   * 
   * @see XPathTag
   */
  public XPathTagSet  xptagSet;

  /**
   * <code>attrName</code> is the name of the attribute associated with the
   * <code>Attribute</code> entity that this class represents.
   */
  String              attrName;

  /**
   * <code>attrType</code> defines the entity type of the attribute.
   */
  public int          attrType;

  /**
   * <code>TYPE_NUMBER</code> indicates the attribute is characteristically a
   * number data type in the Filter Index metadata. Returns a constant value of
   * one (1).
   */
  public static final int TYPE_NUMBER    = 1;

  /**
   * <code>TYPE_STRING</code> indicates the attribute is characteristically a
   * string data type in the Filter Index metadata. Returns a constant value of
   * two (2).
   */
  public static final int TYPE_STRING    = 2;

  /**
   * <code>TYPE_DATE</code> indicates the attribute is characteristically a date
   * data type in the Filter Index metadata. Returns a constant value of three
   * (3).
   */
  public static final int TYPE_DATE      = 3;

  /**
   * <code>TYPE_XML</code> indicates the attribute is characteristically an XML
   * data type in the Filter Index metadata. Returns a constant value of four
   * (4).
   */
  public static final int TYPE_XML       = 4;

  /**
   * <code>TYPE_SPATIAL</code> indicates the attribute is characteristically a
   * spatial data type in the Filter Index metadata. Returns a constant value of
   * five (5).
   */
  public static final int TYPE_SPATIAL   = 5;

  /**
   * <code>TYPE_TEXT</code> indicates the attribute is characteristically a text
   * data type in the Filter Index metadata. Returns a constant value of six (6).
   */
  public static final int TYPE_TEXT      = 6;

  /**
   * <code>TYPE_TIMESTAMP</code> indicates the attribute is characteristically a
   * timestamp data type in the Filter Index metadata. Returns a constant value
   * of seven (7).
   */
  public static final int TYPE_TIMESTAMP = 7;

  /**
   * <code>TYPE_BOOLEAN</code> indicates the attribute is characteristically a
   * boolean data type in the Filter Index metadata. Returns a constant value of
   * eight (8).
   */
  public static final int TYPE_BOOLEAN   = 8;

  /**
   * <code>TYPE_OTHER</code> indicates the attribute is characteristically some
   * other data type in the Filter Index metadata. Returns a constant value of
   * nine (9).
   */
  public static final int TYPE_OTHER     = 9;

  /**
   * an {@link Attribute} may be stored in the expression set, indexed in the
   * predicate table or both. It might also be marked for sparse lists in the
   * compiled and uncompiled stores of the Expression set.
   */
  private int  attrFlag;

  /**
   * This attribute is stored in the expression set.
   */
  static final int  ATTRF_STORED             = (1 << 0);
  
  /**
   * This attribute is indexed in the expression set.
   */
  static final int  ATTRF_INDEXED            = (1 << 1);
  
  /**
   * This attribute is part of a sparse list in the compiled part of the
   * expression set.
   */
  static final int  ATTRF_COMPILED_SPARSE    = (1 << 2);
  
  /**
   * This attribute is part of a sparse list in the uncompiled part of the
   * expression set.
   */
  static final int  ATTRF_UNCOMPILED_SPARSE  = (1 << 3);
  
  /**
   * <code>commOper</code> contains the list of all the common operators for an
   * attribute. An attribute may have common and other/stored operators
   * 
   */
  public boolean[]    commOper;
  
  /**
   * Code 0 is never set by the operator parser. The OP_ codes double as indexes into commOper.
   */
  public static final int     OP_UNINIT          = 0;
  
  /**
   * Operator '='
   */
  public static final int     OP_EQUAL           = 1;

  /**
   * Operator '<'
   */
  public static final int     OP_LESST           = 2;

  /**
   * Operator '>'
   */
  public static final int     OP_GREAT           = 3;

  /**
   * Operator '<='
   */
  public static final int     OP_LESSEQ          = 4;

  /**
   * Operator '>='
   */
  public static final int     OP_GREATEQ         = 5;

  /**
   * There are different ways (!=, "<>", "^=") for not equal
   */
  public static final int     OP_NOTEQ           = 6;

  /**
   * Operator 'IS NULL'
   */
  public static final int     OP_ISNULL          = 7;

  /**
   * Operator 'IS NOT NULL'
   */
  public static final int     OP_ISNNULL         = 8;

  /**
   * Operator '>= AND =<' on the same attribute
   */
  public static final int     OP_BETWEEN         = 9;

  /**
   * Operator 'NVL'
   */
  public static final int     OP_NVL             = 10;

  /**
   * Operator 'LIKE'
   */
  public static final int     OP_LIKE            = 11;

  /**
   * Operator 'SDO_WITHIN_DISTANCE'
   */
  public static final int     OP_SDOWID          = 12;

  /**
   * Operator 'CONTAINS'
   */
  public static final int     OP_CONTAINS        = 13;

  /**
   * <code>spatialTolerance</code> is the upper bound of error in units of
   * measurement allowed for a spatial attribute. E.g. The predicate
   * <i>house.Location within ex:fd</i> will evaluate to <i>true</i> for points
   * within spatialTolerance distance of the boundary of ex:fd
   *
   */
  private double      spatialTolerance   = 0.0;

  /**
   * <code>textPolicy</code> is the name of the TEXT index policy to be used for
   * indexing the attribute.
   * 
   */
  private String      textPolicy         = null;

  /**
   * Creates an Attribute instance from the Filter Index metadata.
   * 
   * @param attrSExp
   *          The name of the attribute, subattribute, or expression column
   *          definition represented by this <code>Attribute</code> class
   *          instance.
   * @param id
   *          The unique identification number or identifier of this
   *          <code>Attribute</code> instance.
   * @param type
   *          The Filter Index metadata entity type of the <code>Attribute</code>
   *          identified by the <code>attrSExp</code> parameter.
   * @param attrOpers
   *          A <code>String</code> containing the list of operators for this
   *          <code>Attribute</code> pulled from the metadata. Names within the
   *          list will be separated by a comma.
   */ 
  public Attribute(String attrSExp, int id, String type, String attrOpers) {
    
    int pos = 0;
    String cOper, aoPoint = attrOpers;

    attrId = id;
    attrName = attrSExp;
    // One slot per operator code. Codes 0 to 13 are in use, so any code above 15 needs a larger
    // array.
    commOper = new boolean[16];
    xptagSet = null;
    // The extra slot always stays 0. It ends the scan in setDuplicateAttr, so at most
    // MAX_DUPL_ATTRS ids are stored, in slots 0 to 4.
    duplAttrIds = new int[MAX_DUPL_ATTRS + 1];
    for (int i = 0; i < duplAttrIds.length; i++) duplAttrIds[i] = 0;
    for (int i = 0; i < commOper.length; i++)
      commOper[i] = false;
    // type must not be null here, because setType calls type.toUpperCase(). Only the (name, type)
    // constructor checks for null.
    setType(type);
    
    // A null operator list leaves every commOper entry false. Empty tokens and unknown names,
    // including CONTAINS and SDO_WITHIN_DISTANCE, match no branch and are ignored, so OP_SDOWID
    // and OP_CONTAINS are never set here.
    while (aoPoint != null) {
      pos = aoPoint.indexOf(',');
      if (pos >= 0) {
        cOper = aoPoint.substring(0, pos).trim();
        aoPoint = aoPoint.substring(pos + 1);
      } else {
        cOper = aoPoint.trim();
        aoPoint = null;
      }
      // "all" covers only the eight comparison and null tests. BETWEEN, NVL and LIKE still have to
      // be listed on their own.
      if (cOper.equalsIgnoreCase("all")) {
        commOper[OP_EQUAL] =
          commOper[OP_LESST] = commOper[OP_GREAT] = commOper[OP_LESSEQ] =
            commOper[OP_GREATEQ] = commOper[OP_NOTEQ] =
              commOper[OP_ISNULL] = commOper[OP_ISNNULL] = true;

      } else if (cOper.equalsIgnoreCase("between")) {
        // BETWEEN is answered as a >= and a <= on the same attribute, so both are enabled with it.
        commOper[OP_BETWEEN] = commOper[OP_GREATEQ] = commOper[OP_LESSEQ] = true;
      } else if (cOper.equals("=")) {
        commOper[OP_EQUAL] = true;

      } else if (cOper.equals("<")) {
        commOper[OP_LESST] = true;

      } else if (cOper.equals(">")) {
        commOper[OP_GREAT] = true;

      } else if (cOper.equals("<=")) {
        commOper[OP_LESSEQ] = true;

      } else if (cOper.equals(">=")) {
        // ">=" also enables BETWEEN, while "<=" does not.
        commOper[OP_GREATEQ] = true;
        commOper[OP_BETWEEN] = true;

      } else if (cOper.equals("!=") || cOper.equals("<>") || cOper.equals("^=")) {
        commOper[OP_NOTEQ] = true;

      } else if (cOper.equalsIgnoreCase("is null")) {
        commOper[OP_ISNULL] = true;
      } else if (cOper.equalsIgnoreCase("is not null")) {
        commOper[OP_ISNNULL] = true;
      } else if (cOper.equalsIgnoreCase("nvl")) {
        commOper[OP_NVL] = true;
      } else if (cOper.equalsIgnoreCase("like")) {
        commOper[OP_LIKE] = true;
      }
    }
  }

  /**
   * Creates an instance of <code>Attribute</code> from attributes populated at
   * predicate table creation time.
   * 
   * @param name
   *          The name of the subattribute represented by this class instance.
   * @param flags
   *          List of flag values that represent the storage, indexation, and
   *          sparsity properties of the attribute.
   */
  public Attribute(String name, int flags) {
    // This form leaves duplAttrIds and xptagSet null, and attrId and attrType at 0. attrType 0
    // matches no TYPE_ constant, and setDuplicateAttr would fail on the null array.
    attrName = name;
    attrFlag = flags;
    commOper = new boolean[16];
  }
  
  /**
   * Creates an instance of <code>Attribute</code> from a 
   * string representing the name (<code>name</code>) and type
   * (<code>type</code>) of the attribute, subattribute, 
   * or expression column.
   * 
   * @param name The name of the attribute, subattribute, or 
   * expression column definition represented by this 
   * <code>Attribute</code> instance.
   * 
   * @param type A <code>String</code> representation of the type of 
   * the attribute, sub-attribute, or expression column. The names of
   * the type may be written in either lowercase or uppercase form.
   */
  public Attribute(String name, String type) {

    attrName = name;
    // With a null type, attrType stays 0. commOper and duplAttrIds stay null in this form.
    if (type != null) setType(type);

  }
  
  /**
   * Constructs the type definition of this instance of the 
   * <code>Attribute</code> class.
   * 
   * @param type A <code>String</code> representation of the type of 
   * the attribute, sub-attribute, or expression column. The names of
   * the type may be written in either lowercase or uppercase form.
   * This parameter may contain one of the following values in any
   * case:
   * 
   * <ul>
   *   <li><code>varchar...</code></li>
   *   <li><code>char...</code></li>
   *   <li><code>number</code></li>
   *   <li><code>int</code></li>
   *   <li><code>integer</code></li>
   *   <li><code>float</code></li>
   *   <li><code>date</code></li>
   *   <li><code>boolean</code></li>
   *   <li><code>timestamp</code> or <code>timestamp(...</code></li>
   *   <li><code>_xml_...</code></li>
   *   <li><code>sdo_geometry...</code></li>
   *   <li><code>_text_...</code></li>
   * </ul>
   * <p>
   * 
   * Any other value is mapped to <code>TYPE_OTHER</code>.
   * 
   * @see <code>TYPE_NUMBER</code>
   * @see <code>TYPE_STRING</code>
   * @see <code>TYPE_DATE</code>
   * @see <code>TYPE_XML</code>
   * @see <code>TYPE_SPATIAL</code>
   * @see <code>TYPE_TEXT</code>
   * @see <code>TYPE_TIMESTAMP</code>
   * @see <code>TYPE_BOOLEAN</code>
   */
  private void setType(String type) {
    // Prefix tests and exact tests are mixed. "varchar2(30)" and "CHARACTER" give TYPE_STRING.
    // "NUMBER(10,2)" is not equal to "NUMBER" and falls through to TYPE_OTHER. "TIMESTAMP WITH
    // TIME ZONE" has no "(" after TIMESTAMP and also ends as TYPE_OTHER.
    if (type.toUpperCase().startsWith("VARCHAR") || type.toUpperCase().startsWith("CHAR"))
      attrType = TYPE_STRING;

    else if (type.equalsIgnoreCase("NUMBER") || type.equalsIgnoreCase("INT")
      || type.equalsIgnoreCase("INTEGER") || type.equalsIgnoreCase("FLOAT"))
      attrType = TYPE_NUMBER;

    else if (type.equalsIgnoreCase("DATE"))
      attrType = TYPE_DATE;

    else if (type.equalsIgnoreCase("BOOLEAN")) {
      attrType = TYPE_BOOLEAN;
    } else if (type.equalsIgnoreCase("TIMESTAMP")) {
      attrType = TYPE_TIMESTAMP;
    } else if (type.toUpperCase().startsWith("TIMESTAMP(")) {
      attrType = TYPE_TIMESTAMP;
    } else if (type.toUpperCase().startsWith("_XML_")) {
      attrType = TYPE_XML;
    } else if (type.toUpperCase().startsWith("SDO_GEOMETRY")) {
      attrType = TYPE_SPATIAL;
    } else if (type.toUpperCase().startsWith("_TEXT_")) {
      attrType = TYPE_TEXT;
    } else
      attrType = TYPE_OTHER;
  }
  
  /**
   * Sets the error tolerance for a spatial attribute.
   * 
   * @param tol The spatial attribute tolerance. The 
   * parameter represents a value symbolizing the 
   * upper bound, in linear units of measurement (UOM),
   * allowed for a spatial attribute. For example,
   * given the predicate
   * <i>house.Location within ex:fd</i>, the expression
   * evaluates to <i>true</i> for points within 
   * <code>tol</code> distance of the boundary of ex:fd.
   */
  public void setSpatialTolerance(double tol) {
    // This is ignored unless the type is already TYPE_SPATIAL, so setType must run first.
    // Otherwise the tolerance stays 0.0.
    if (attrType == TYPE_SPATIAL) spatialTolerance = tol;
  }

  /**
   * Obtains the error tolerance for a spatial attribute.
   * 
   * @return The upper bound of error in units of measurement 
   * allowed for a spatial attribute. For example,
   * given the predicate
   * <i>house.Location within ex:fd</i>, the expression
   * evaluates to <i>true</i> for points within <i>spatialTolerance</i>
   * distance of the boundary of ex:fd.
   * 
   * @see <code>spatialTolerance</code>
   */
  public double getSpatialTolerance() {
    return spatialTolerance;
  }

  /**
   * Sets the Oracle TEXT policy to be used for indexing 
   * attributes of type <code>TEXT</code>.
   * 
   * @param policyName The name of the TEXT index policy to be 
   * used for indexing the attribute or attributes.
   */
  public void setTextPolicy(String policyName) {
    // This is ignored unless the type is already TYPE_TEXT. Otherwise the policy stays null.
    if (attrType == TYPE_TEXT) textPolicy = policyName;
  }

  /**
   * Obtains the Oracle TEXT policy name that is used for
   * indexing attributes of type <code>TEXT</code>.
   * 
   * @return A <code>String</code> containing the name of 
   * Oracle TEXT index policy that is to be used for 
   * indexing the attribute or the list of attributes.
   */
  public String getTextPolicy() {
    return textPolicy;
  }
  
  /**
   * Adds the ID of another instance of the same attribute.
   * <p>
   * 
   * Construction of a filter index may involve allocating multiple
   * instances of an attribute; hence an {@link Attribute} may hold a
   * pointer to another with the same (redundant) semantics, but having a
   * different storage and operator set.
   * 
   * @param duplId
   *          The {@link Attribute} identifier of another attribute that represents
   *          the same semantics as the particular instance of the
   *          <code>Attribute</code>.
   * @see <code>Attribute()</code>
   * @see <code>MAX_DUPL_ATTRS</code>
   */
  public void setDuplicateAttr(int duplId) {
    int iter;
    // This finds the first 0 slot. An id of 0 cannot be told apart from an empty slot, so the next
    // call would overwrite it.
    for (iter = 0; duplAttrIds[iter] != 0; iter++);
    // iter reaches 5 only when slots 0 to 4 are all filled. The sixth duplicate throws.
    if (iter >= MAX_DUPL_ATTRS)
      throw new UnrecoverableError("Too many instances of attribute -" + attrName);
      
    duplAttrIds[iter] = duplId;
  }
  
  /**
   * Sets the {@link Attribute} flag associated with this {@link Attribute}
   * instance.
   * <p>
   * <code>Attribute</code> flags indicate the storage characteristics
   * of this attribute.
   * <code>Attribute</code> flags include:
   * <ul>
   * <li><code>ATTRF_STORED</code></li>
   * <li><code>ATTRF_INDEXED</code></li>
   * <li><code>ATTRF_COMPILED_SPARSE</code></li>
   * <li><code>ATTRF_UNCOMPILED_SPARSE</code></li>
   * </ul>
   * 
   * @param flag The {@link Attribute} flag to set.
   *
   * @see <code>ATTRF_INDEXED</code>
   * @see <code>ATTRF_COMPILED_SPARSE</code>
   * @see <code>ATTRF_STORED</code>
   * @see <code>ATTRF_UNCOMPILED_SPARSE</code>
   */
  public void setFlag(int flag) {
    // Flags only accumulate. Nothing in this class clears a bit once it is set.
    attrFlag |= flag;
  }
  
  /**
   * Obtains the {@link Attribute} flags set for this {@link Attribute}.
   * <p>
   * <code>Attribute</code> flags indicate the storage characteristics
   * of this attribute.
   * <code>Attribute</code> flags include:
   * <ul>
   * <li><code>ATTRF_STORED</code></li>
   * <li><code>ATTRF_INDEXED</code></li>
   * <li><code>ATTRF_COMPILED_SPARSE</code></li>
   * <li><code>ATTRF_UNCOMPILED_SPARSE</code></li>
   * </ul>
   * 
   * @return The {@link Attribute} flags associated with this attribute.
   *
   * @see <code>ATTRF_INDEXED</code>
   * @see <code>ATTRF_COMPILED_SPARSE</code>
   * @see <code>ATTRF_STORED</code>
   * @see <code>ATTRF_UNCOMPILED_SPARSE</code>
   */
  public int getFlags() {
    return attrFlag;
  }

  /**
   * Obtains the name of the subattribute, sub-subattribute, or
   * expression column represented by the {@link Attribute} instance.
   * 
   * @return A <code>String</code> containing the name of the
   * subattribute, sub-subattribute, or expression column.
   */
  public String getAttrName() {
    return attrName;
  }

  /**
   * Obtains the {@link Attribute} identifier of this {@link Attribute} instance.
   *
   * @return An integer that represents the {@link Attribute} 
   * identifier of the {@link Attribute}.
   */
  public int getAttrId() {
    return attrId;
  }
  
  /**
   * Tests the storage characteristics of the {@link Attribute} instance
   * represented by this object.
   * <p>
   * {@link Attribute} flags indicate the storage characteristics of the
   * {@link Attribute} represented by this {@link Attribute} instance.
   * Typical {@link Attribute} flags that might be tested using 
   * this method include:
   * <ul>
   * <li><code>ATTRF_STORED</code></li>
   * <li><code>ATTRF_INDEXED</code></li>
   * <li><code>ATTRF_COMPILED_SPARSE</code></li>
   * <li><code>ATTRF_UNCOMPILED_SPARSE</code></li>
   * </ul>
   * 
   * @param flag The {@link Attribute} flag to test.
   * 
   * @return A value of <code>true</code> if the specified
   * {@link Attribute} flag is associated with the attribute 
   * represented by this {@link Attribute} instance. Returns
   * <code>false</code> otherwise.
   *
   * @see <code>ATTRF_INDEXED</code>
   * @see <code>ATTRF_COMPILED_SPARSE</code>
   * @see <code>ATTRF_STORED</code>
   * @see <code>ATTRF_UNCOMPILED_SPARSE</code>
   * 
   */
  public boolean isFlagSet(int flag){
    // With a combination of flags this returns true if any one of them is set. A flag in bit 31
    // would give a negative AND and read as false.
    return ((attrFlag & flag) > 0);
  }

  /**
   * Compares two instances of the {@link Attribute} class based on
   * their {@link Attribute} identifiers.
   * 
   * @param cmpTo The {@link Attribute} instance to compare.
   * @return A value of <code>0</code> if the {@link Attribute}
   * identifier of the {@link Attribute} instance represented by this
   * instance equals the <code>cmpTo</code> parameter. A value less than
   * zero (<code>0</code>) indicates that the <code>cmpTo</code>
   * parameter is greater (higher attribute identifier number) than this
   * {@link Attribute} instance. A value greater than zero indicates the
   * <code>cmpTo</code> parameter is less than (lower attribute
   * identifier number) this {@link Attribute} instance.
   * 
   * @see <code>attrId</code>
   */
  public int compareTo(Object cmpTo){
    // Explicit comparisons avoid the int overflow that subtracting ids could cause. Only attrId is
    // compared, so two differently named attributes with equal ids compare as 0. A non-Attribute
    // argument throws ClassCastException.
    if (attrId < ((Attribute) cmpTo).attrId) {
      return (-1);
    } else if (attrId == ((Attribute) cmpTo).attrId) {
      return (0);
    }
    return (1);
  }
}
