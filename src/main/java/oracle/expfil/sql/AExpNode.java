/*
 * Type-checks a parse tree of arithmetic expressions and turns it into a postfix instruction list
 * for an expression evaluation engine. Nodes are built bottom-up. Each interior constructor and
 * each setRHSOperand call runs deriveOperType, which reads the children's datatypes to set this
 * node's result type. If the types don't fit, the node becomes UNKNOWN with an errCode and drops
 * its children, so one failure spreads to every ancestor. Function-call nodes gather arguments
 * through setFuncArg and are then checked by funcSupported against a signature table. coerceType
 * adjusts literal datatypes, normalising date text with a query on the default server-side JDBC
 * connection. compile walks the tree children-first and throws UnrecoverableError on any UNKNOWN
 * node.
 */
package oracle.expfil.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.expfil.Attribute;
import oracle.expfil.exceptions.UnrecoverableError;

/**
 * The basic building block of an Arithmetic expression, that
 * will be normalized. An expression of this type shall form
 * a parse-tree where each non-leaf node is an operator or a
 * function call and each leaf node is an operand of some
 * allowed datatype.
 */
public class AExpNode
{
  // A brute-force serialization of the expression tree rooted at
  // this node, so that it can be used for error processing if
  // the expression is detected to be incompatible.
  private String stringRep = null;

  /* The Arithmetic operator that is the root entity for
   * this arithmetic expression
   */
  private int    aoperType  = 0;
  /**
   * Codes stored in aoperType. TOKEN, LITERAL and FUNCCALL are leaf kinds made by the (value,
   * basetype, dtype) constructor; ADD through STRAPPEND are operators made by the operand
   * constructor.
   */
  public static final int AOPER_TYPE_TOKEN     = 1;
  public static final int AOPER_TYPE_ADD       = 2;
  public static final int AOPER_TYPE_SUBTRACT  = 3;
  public static final int AOPER_TYPE_MULTIPLY  = 4;
  public static final int AOPER_TYPE_DIVIDE    = 5;
  public static final int AOPER_TYPE_NEGATE    = 6;
  public static final int AOPER_TYPE_STRAPPEND = 7;
  public static final int AOPER_TYPE_LITERAL   = 8;
  public static final int AOPER_TYPE_FUNCCALL  = 9;
  /**
   * Marks a node that failed a check. Parents built over it copy its errCode in deriveOperType,
   * and compile throws when it reaches one.
   */
  public static final int AOPER_TYPE_UNKNOWN   = 99;

  /* The error-code, in case this node/sub-tree was from an expression
   * tree that was deemed unsupported
   */
  public String errCode = null;

  /* The node type determines which data element is active
   */
  private String  tokenLiteral;    // Token string or Function name

  /* The arithmetic operation whose result will be defined by the
   * semantics of this node.
   */
  private AExpNode lhsOperand;
  /**
   * Stays null for NEGATE and for leaves. isLeaf looks only at lhsOperand, so a node whose
   * children were dropped on error also counts as a leaf.
   */
  private AExpNode rhsOperand;

  /* The resultant datatype of applying this operator to the
   * operands denoted by the sub-tree rooted at this node.
   */
  private int  aexpDtype = 0;        // no datatype

  /* If this node represents an arithmetic token that is required to
   * be soft-loaded, this will be true. Literals and general 
   * arithmetic expressions will never have this flag ON.
   */
  boolean tokenSoftload = false;

  /* A list of AExp's that represent each argument for the function
   * whose explanation and return datatype is given by the
   * token-literal.
   */
  private ArrayList<AExpNode> funcArgs = null;

  // Function signature table, keyed by NAME+argcount+argtypes,
  // giving the return datatype.
  private static Hashtable<String, Integer>  funcSigTab;
  /**
   * Fills the signature table once per class load. funcSupported is its only reader.
   */
  static
  {
    // Each key is the function name, then "+" and the argument count, then "+" and each argument's
    // datatype code in call order. The value is the datatype code that funcSupported gives the
    // call node.
    funcSigTab = new Hashtable<String, Integer>();
    // Example: UPPER with one argument of datatype code 2 builds the key "UPPER+1+2", so the
    // node's datatype becomes 2.
    funcSigTab.put("UPPER+1+2", new Integer(2));
    funcSigTab.put("LOWER+1+2", new Integer(2));
    funcSigTab.put("TO_NUMBER+1+2", new Integer(1));
    funcSigTab.put("TO_CHAR+1+2", new Integer(2));
    funcSigTab.put("TO_CHAR+1+1", new Integer(2));   /* Number to char conversion */
    funcSigTab.put("TO_CHAR+2+3+2", new Integer(2));
    funcSigTab.put("TO_CHAR+2+7+2", new Integer(2));
    funcSigTab.put("TO_CHAR+2+1+2", new Integer(2));
    funcSigTab.put("NLS_UPPER+1+2", new Integer(2));
    funcSigTab.put("NLS_LOWER+1+2", new Integer(2));
    funcSigTab.put("NLS_UPPER+22+2", new Integer(2));
    funcSigTab.put("NLS_LOWER+22+2", new Integer(2));
    funcSigTab.put("TO_DATE+2+2+2", new Integer(3));
    funcSigTab.put("TO_DATE+1+2", new Integer(3));
    // A zero-argument call has only the name and the count in its key, so SYSDATE looks up
    // "SYSDATE+0".
    funcSigTab.put("SYSDATE+0", new Integer(3));
    funcSigTab.put("TO_TIMESTAMP+2+2+2", new Integer(7));
    funcSigTab.put("TO_TIMESTAMP+1+2", new Integer(7));
    funcSigTab.put("TO_TIMESTAMP+1+3", new Integer(7));
    funcSigTab.put("SYSTIMESTAMP+0", new Integer(7));
    funcSigTab.put("SYS_CONTEXT+2+2+2", new Integer(2));
    funcSigTab.put("MOD+2+1+1", new Integer(1));
    funcSigTab.put("ABS+2+1+1", new Integer(1));
    funcSigTab.put("LEAST+2+1+1", new Integer(1));
    funcSigTab.put("GREATEST+2+1+1", new Integer(1));
    // Dotted names with "$" are matched as plain text; the whole name, dots included, is the first
    // key segment.
    funcSigTab.put("EXFSYS.RLM$EQLCHK+1+2",
                   new Integer(1));
    funcSigTab.put("EXFSYS.RLM$SEQCHK+2+7+1",
                   new Integer(1));
    funcSigTab.put("EXFSYS.RLM$WLNCHK+3+7+1+1",
                   new Integer(1));
  }

  /* Constructor for operator + LHS (+RHS) */
  public AExpNode(int operType, AExpNode lhs, AExpNode rhs)
  {
    // A TOKEN code or a missing left operand can't form an operator node. The node becomes UNKNOWN
    // without children, and deriveOperType is skipped.
    if ((operType == AOPER_TYPE_TOKEN) || (lhs == null))
    {
      this.aoperType = AOPER_TYPE_UNKNOWN;
      this.errCode = new String("INVOPLHS");
    }
    else
    {
      this.aoperType = operType; this.lhsOperand = lhs; 
      this.rhsOperand = rhs;
      this.tokenLiteral = null;
      // Runs at once, so a child that is already UNKNOWN makes this node UNKNOWN too. A binary
      // operator built with a null rhs keeps datatype 0 until setRHSOperand supplies the rhs.
      this.deriveOperType();
    }
  }

  /* Constructor for leaf Token/Literal */
  public AExpNode(String value, int basetype, int dtype)
  {
    this.tokenLiteral = value;

    // The assert runs only when assertions are enabled; otherwise any basetype is stored as given.
    assert ((basetype == AExpNode.AOPER_TYPE_LITERAL) ||
            (basetype == AExpNode.AOPER_TYPE_TOKEN) ||
            (basetype == AExpNode.AOPER_TYPE_FUNCCALL));

    this.aoperType = basetype;
    this.aexpDtype = dtype;

    /*
     * The following check lists the data-types
     * this translation scheme supports
     */
    if ((dtype == 0)                      ||
        ((dtype != Attribute.TYPE_NUMBER) &&
         (dtype != Attribute.TYPE_STRING) &&
         (dtype != Attribute.TYPE_DATE) &&
         (dtype != Attribute.TYPE_TIMESTAMP) &&
         (dtype != Attribute.TYPE_BOOLEAN)))
    {
      // Only these datatypes are accepted; any other value turns this leaf into an UNKNOWN node.
      this.aoperType = AOPER_TYPE_UNKNOWN;
      // The value text goes into the error code so the rejected leaf can be reported.
      this.errCode = new String("CMPLTYPENOTSUPP {" + value + "}");
    }
    else
    {
      // Only FUNCCALL leaves get an argument list, which setFuncArg, funcSupported and compile
      // rely on. The dtype passed here is later overwritten by funcSupported.
      if (this.aoperType == AExpNode.AOPER_TYPE_FUNCCALL)
        this.funcArgs = new ArrayList<AExpNode>();
      this.lhsOperand = null;
      this.rhsOperand = null;
    }
  }

  // Constructor for unparsed, stringified nodes
  public AExpNode(String stringRep)
  {
    // tokenLiteral stays null and the node has no children; only setComplexAttribute can turn this
    // node into something compile accepts.
    this.stringRep  = stringRep;
    this.aoperType  = AExpNode.AOPER_TYPE_UNKNOWN;
    this.errCode = "UNPARSED";
  }

  /*
   * Turns this node into a token of the given datatype, using the
   * string-rep as the token value.
   */
  public void setComplexAttribute(int targetType)
  {
    // A token only changes datatype. Any other node, e.g. one built for "a+b" whose stringRep was
    // set, becomes a token whose name is that text "a+b", and its subtree and arguments are
    // discarded.
    if (this.aoperType == AOPER_TYPE_TOKEN)
    {
      this.aexpDtype = targetType;
    }
    else
    {
      this.tokenLiteral = this.stringRep;
      this.aoperType    = AOPER_TYPE_TOKEN;
      this.aexpDtype    = targetType;
      this.lhsOperand   = null;
      this.rhsOperand   = null;
  
      if (this.funcArgs != null)
        this.funcArgs.clear();
    }

    return;
  }

  // Get string-representation of the reduced arithmetic expression
  public String getStringRep()               { return this.stringRep; }

  /* Node utility functions */
  public boolean isLeaf()                    { return (this.lhsOperand == null); }
  public void setStringRep(String stringRep) { this.stringRep = stringRep; }
  public AExpNode getLHSOperand()            { return this.lhsOperand; }
  public AExpNode getRHSOperand()            { return this.rhsOperand; }

  public void setRHSOperand(AExpNode rhs)
  {
    // Tokens and negations take no right operand, so trying to give them one marks the node
    // UNKNOWN.
    if ((aoperType == AOPER_TYPE_TOKEN) || (aoperType == AOPER_TYPE_NEGATE))
    {
      this.aoperType = AOPER_TYPE_UNKNOWN;
      this.errCode = new String("UNEXPRHS");
      this.lhsOperand = null;
    }
    else
    {
      // Setting the rhs after construction re-runs the type derivation, which may swap the
      // operands or mark this node UNKNOWN.
      this.rhsOperand = rhs;
      this.deriveOperType();
    }
  }

  public void setFuncArg(AExpNode nextArg)
  {
    // Arguments are allowed only on function-call nodes; otherwise this node becomes UNKNOWN.
    if (aoperType != AOPER_TYPE_FUNCCALL)
    {
      this.aoperType = AOPER_TYPE_UNKNOWN;
      this.errCode = new String("UNEXPFARG");
      this.lhsOperand = null;
    }
    else
    {
      // Arguments are kept in call order, and that order shapes both the signature key and the
      // compiled instruction sequence.
      funcArgs.add(nextArg);
    }
  }

  /**
   * Must be called once every argument has been added. On success it sets this node's result
   * datatype; on failure most paths mark the node UNKNOWN with an errCode.
   */
  public boolean funcSupported()
  {
    if (aoperType != AOPER_TYPE_FUNCCALL)
    {
      this.aoperType = AOPER_TYPE_UNKNOWN;
      this.errCode = new String("UNEXPFARG");
      this.lhsOperand = null;
      return(false);
    }

    // Example: TO_CHAR with two arguments of datatypes 3 and 2 gives the key "TO_CHAR+2+3+2".
    StringBuffer funcKey = new StringBuffer(tokenLiteral + "+" + funcArgs.size());
    for (int aidx = 0; aidx < funcArgs.size(); aidx++) {
      AExpNode argNode = funcArgs.get(aidx);
      // Any argument that is UNKNOWN or has no datatype makes the key meaningless, so the whole
      // call is rejected and its arguments discarded.
      if (argNode.aoperType == AOPER_TYPE_UNKNOWN || argNode.aexpDtype == 0) {
        funcArgs.clear();
        aoperType = AOPER_TYPE_UNKNOWN;
        errCode = new String("FUNCARGNODT {" + tokenLiteral + "}");
        return(false);
      }
      funcKey.append("+" + argNode.aexpDtype);
    }
    Integer retType = funcSigTab.get(funcKey.toString());

    if (retType == null) {
      // RLM$KEYVAL takes any arguments and yields a string. Its token arguments are flagged for
      // soft-load, so compile emits SOFTLOAD instead of LOAD opcodes for them.
      if (tokenLiteral.equals("EXFSYS.RLM$KEYVAL")) {
        aexpDtype = Attribute.TYPE_STRING;
        for (int aidx = 0; aidx < funcArgs.size(); aidx++) {
          AExpNode pNode = funcArgs.get(aidx);
          if (pNode.aoperType == AOPER_TYPE_TOKEN)
            pNode.tokenSoftload = true;
        }
        return (true);
      }

      // RLM$DATEVAL needs every argument to be a timestamp and returns false at the first one that
      // isn't; a call with no arguments passes and yields a timestamp.
      if (tokenLiteral.equals("EXFSYS.RLM$DATEVAL")) {
        for (int aidx = 0; aidx < funcArgs.size(); aidx++) {
          AExpNode pNode = funcArgs.get(aidx);
          if (pNode.aexpDtype != Attribute.TYPE_TIMESTAMP)
            return(false);
          if (pNode.aoperType == AOPER_TYPE_TOKEN)
            pNode.tokenSoftload = true;
        }
        aexpDtype = Attribute.TYPE_TIMESTAMP;
        return (true);
      }

      // For a few functions, more than just a type will be
      // needed to evaluate a supportability Yes/No answer.
      if (tokenLiteral.equals("DECODE")) {
        // Only the exact shape DECODE(booleanToken, NULL, 0, 1) is accepted. The three literals
        // are compared by their stringRep text.
        if (funcArgs.size() != 4)
          return (false);
  
        AExpNode argNode = funcArgs.get(0);
        if (argNode.aoperType != AOPER_TYPE_TOKEN ||
            argNode.aexpDtype != Attribute.TYPE_BOOLEAN)
          return (false);
  
        AExpNode oargNode = funcArgs.get(1);
        if (oargNode.aoperType != AOPER_TYPE_LITERAL ||
            !oargNode.stringRep.equals("NULL"))
          return (false);
        oargNode = funcArgs.get(2);
        if (oargNode.aoperType != AOPER_TYPE_LITERAL ||
            !oargNode.stringRep.equals("0"))
          return (false);
        oargNode = funcArgs.get(3);
        if (oargNode.aoperType != AOPER_TYPE_LITERAL ||
            !oargNode.stringRep.equals("1"))
          return(false);
  
        // DECODE supported
        tokenLiteral = argNode.stringRep ;
        // The accepted DECODE collapses into a soft-loaded boolean token named by the first
        // argument's stringRep. compile then emits one SOFTLOAD_SYMBOL_BOOL instead of a function
        // call.
        aoperType = AOPER_TYPE_TOKEN;
        aexpDtype = Attribute.TYPE_BOOLEAN;
        this.tokenSoftload = true;
        this.lhsOperand = null;
        this.rhsOperand = null;
        funcArgs.clear();
        return (true);
      }

      // Any other name with no matching signature is unsupported, and the error names the
      // function.
      this.funcArgs.clear();
      aoperType = AOPER_TYPE_UNKNOWN;
      errCode = new String("UNSUPPFUNC {" + tokenLiteral + "}");
      return (false);
    } else {
      aexpDtype = retType.intValue();

      // Every value in the table is nonzero, so this branch is reached only if a zero entry is
      // added.
      if (aexpDtype == 0)
      {
        aoperType = AOPER_TYPE_UNKNOWN;
        errCode = new String("NORETDT");
        this.lhsOperand = null;
        this.rhsOperand = null;
        funcArgs.clear();
        return (false);
      }
      // When TO_TIMESTAMP's first argument has datatype DATE, the name passed to FUNC_CALL becomes
      // TS4DATE, so the engine runs a different function.
      if (aexpDtype == Attribute.TYPE_TIMESTAMP &&
          tokenLiteral.equals("TO_TIMESTAMP") &&
          funcArgs.get(0).aexpDtype == Attribute.TYPE_DATE) {
        tokenLiteral = "TS4DATE";
      }

      return(true);
    }
  }

  // Derive the resultant arithmetic operation value type 
  private void deriveOperType()
  {
    // trivially supported
    if ((aoperType == AOPER_TYPE_TOKEN) || (aoperType == AOPER_TYPE_LITERAL))
      return;

    // check for unary expressions (-x)
    if (aoperType == AOPER_TYPE_NEGATE)
    {

      // A failed operand passes its own errCode up unchanged.
      if (lhsOperand.aoperType == AOPER_TYPE_UNKNOWN) {
        aoperType = AOPER_TYPE_UNKNOWN;
	errCode = lhsOperand.errCode;
        this.lhsOperand = null;
        return;
      }

      // Only numbers can be negated.
      if (lhsOperand.aexpDtype != Attribute.TYPE_NUMBER)
      {
        aoperType = AOPER_TYPE_UNKNOWN;
        errCode = new String("INVDT4OP {" + lhsOperand.aexpDtype + "} {Negate}");
        this.lhsOperand = null;
        return;
      }
      // NEGATE has no rhs, so the null check below returns with the result type NUMBER.
      aexpDtype = Attribute.TYPE_NUMBER;
    }

    // A binary operator still waiting for its rhs keeps datatype 0 here; setRHSOperand calls this
    // method again later.
    if (rhsOperand == null)
      return;

    // If both operands failed, the left operand's errCode is the one kept.
    if ((lhsOperand.aoperType == AOPER_TYPE_UNKNOWN) ||
        (rhsOperand.aoperType == AOPER_TYPE_UNKNOWN)) {
      aoperType = AOPER_TYPE_UNKNOWN;
      errCode = lhsOperand.aoperType == AOPER_TYPE_UNKNOWN ?
                lhsOperand.errCode : rhsOperand.errCode;
      this.lhsOperand = null;
      this.rhsOperand = null;
      return;
    }

    // Division and multiplication accept only NUMBER on both sides.
    if (aoperType == AOPER_TYPE_DIVIDE)
    {
      if ((lhsOperand.aexpDtype != Attribute.TYPE_NUMBER) ||
          (rhsOperand.aexpDtype != Attribute.TYPE_NUMBER))
      {
        aoperType = AOPER_TYPE_UNKNOWN;
        errCode = new String("INVDT4OP {" + lhsOperand.aexpDtype +
                                    "} {" + rhsOperand.aexpDtype + "} {Divide}");
        this.lhsOperand = null;
        this.rhsOperand = null;
        return;
      }
      aexpDtype = Attribute.TYPE_NUMBER;
    }
    else if (aoperType == AOPER_TYPE_MULTIPLY)
    {
      if ((lhsOperand.aexpDtype != Attribute.TYPE_NUMBER) ||
          (rhsOperand.aexpDtype != Attribute.TYPE_NUMBER))
      {
        aoperType = AOPER_TYPE_UNKNOWN;
        errCode = new String("INVDT4OP {" + lhsOperand.aexpDtype +
                                    "} {" + rhsOperand.aexpDtype + "} {Multiply}");
        this.lhsOperand = null;
        this.rhsOperand = null;
        return;
      }
      aexpDtype = Attribute.TYPE_NUMBER;
    }
    else if ((aoperType == AOPER_TYPE_ADD) || (aoperType == AOPER_TYPE_SUBTRACT))
    {
      // Date arithmetic: DATE - DATE gives NUMBER, DATE or TIMESTAMP plus or minus NUMBER keeps
      // the left type, and any other right type, including TIMESTAMP - TIMESTAMP, is rejected.
      if ((lhsOperand.aexpDtype == Attribute.TYPE_DATE) ||
          (lhsOperand.aexpDtype == Attribute.TYPE_TIMESTAMP))
      {
        if ((aoperType == AOPER_TYPE_SUBTRACT) && (lhsOperand.aexpDtype == rhsOperand.aexpDtype) &&
            (lhsOperand.aexpDtype == Attribute.TYPE_DATE))
          aexpDtype = Attribute.TYPE_NUMBER;
        else if (rhsOperand.aexpDtype != Attribute.TYPE_NUMBER)
        {
          aoperType = AOPER_TYPE_UNKNOWN;
          errCode = new String("INVDT4OP {" + lhsOperand.aexpDtype +
                                      "} {" + rhsOperand.aexpDtype + "} {+/-}");
          this.lhsOperand = null;
          this.rhsOperand = null;
          return;
        }
        else
          aexpDtype = lhsOperand.aexpDtype;
      }
      else if ((rhsOperand.aexpDtype == Attribute.TYPE_DATE) ||
               (rhsOperand.aexpDtype == Attribute.TYPE_TIMESTAMP))
      {
        // NUMBER + DATE is accepted by swapping the operands. Example: 5 + d becomes d + 5, so
        // compile sees DATE then NUMBER and picks AOPR_ADD_DNVALS. NUMBER - DATE has no such swap
        // and fails.
        if ((lhsOperand.aexpDtype == Attribute.TYPE_NUMBER) && (aoperType == AOPER_TYPE_ADD))
        {
          aexpDtype = rhsOperand.aexpDtype;
          AExpNode tnode    = this.rhsOperand;
          this.rhsOperand   = this.lhsOperand;
          this.lhsOperand   = tnode;
        }
        else
        {
          aoperType = AOPER_TYPE_UNKNOWN;
          errCode = new String("INVDT4OP {" + lhsOperand.aexpDtype +
                                      "} {" + rhsOperand.aexpDtype + "} {+/-}");
          this.lhsOperand = null;
          this.rhsOperand = null;
          return;
        }
      }
      else if (((lhsOperand.aexpDtype == Attribute.TYPE_BOOLEAN) ||
                (lhsOperand.aexpDtype == Attribute.TYPE_NUMBER)) &&
               ((rhsOperand.aexpDtype == Attribute.TYPE_BOOLEAN) ||
                (rhsOperand.aexpDtype == Attribute.TYPE_NUMBER)))
        aexpDtype = Attribute.TYPE_NUMBER;
      else if ((lhsOperand.aexpDtype == Attribute.TYPE_NUMBER) &&
               (rhsOperand.aexpDtype == Attribute.TYPE_NUMBER))
        aexpDtype = Attribute.TYPE_NUMBER;
      else
      {
        // Reached for the +/- pairs that aren't date-based and aren't made only of BOOLEAN and
        // NUMBER, e.g. STRING + NUMBER.
        aoperType = AOPER_TYPE_UNKNOWN;
        errCode = new String("INVDT4OP {" + lhsOperand.aexpDtype +
                                    "} {" + rhsOperand.aexpDtype + "} {Divide}");
        this.lhsOperand = null;
        this.rhsOperand = null;
        return;
      }
    }
    else if (aoperType == AOPER_TYPE_STRAPPEND)
    {
      // String append is always rejected, whatever its operand types.
      aoperType = AOPER_TYPE_UNKNOWN;
      errCode = new String("UNSUPPOPER {String Append}");
      this.lhsOperand = null;
      this.rhsOperand = null;
      return;
    }

    // Catches operator codes that no branch handled, e.g. FUNCCALL passed to the operand
    // constructor with both operands, which leave the datatype at 0.
    if (aexpDtype == 0)
    {
      aoperType = AOPER_TYPE_UNKNOWN;
      errCode = new String("NOOPERDT {" + aoperType + "}");
      this.lhsOperand = null;
      this.rhsOperand = null;
      return;
    }
  }

  public boolean isLiteral()         { return(aoperType == AOPER_TYPE_LITERAL); }
  public boolean isToken()           { return(aoperType == AOPER_TYPE_TOKEN); }
  public boolean isFunction()        { return(aoperType == AOPER_TYPE_FUNCCALL); }
  public String  getTokenValue()     { return(tokenLiteral); }
  public boolean isUnknown()         { return(aoperType == AOPER_TYPE_UNKNOWN); }

  /**
   * Date and timestamp literals are always normalised first, even when no type change is needed,
   * so every such call runs a database query.
   */
  public void coerceType(int targetType)
  {
    if ((aoperType == AOPER_TYPE_LITERAL) && (aexpDtype == Attribute.TYPE_DATE))
      tokenLiteral = getNormalizedDateValue(Attribute.TYPE_DATE, tokenLiteral);

    if ((aoperType == AOPER_TYPE_LITERAL) && (aexpDtype == Attribute.TYPE_TIMESTAMP))
      tokenLiteral = getNormalizedDateValue(Attribute.TYPE_TIMESTAMP, tokenLiteral);

    if (aexpDtype == targetType)
      return;
    
    // NUMBER to STRING only relabels the datatype for any node kind; the text is unchanged.
    if ((aexpDtype == Attribute.TYPE_NUMBER) && (targetType == Attribute.TYPE_STRING))
    {
      aexpDtype = Attribute.TYPE_STRING;
    }
    else if (aoperType == AOPER_TYPE_LITERAL)
    {
      // A string literal becomes a number only if it parses. Text without '.' must fit an int, so
      // "12" passes but "3000000000" and "1e3" throw; text with '.', such as "1.5", goes through
      // Float.parseFloat.
      if ((aexpDtype == Attribute.TYPE_STRING) && (targetType == Attribute.TYPE_NUMBER))
      {
        try
        {
          if (tokenLiteral.indexOf('.') < 0)
            Integer.parseInt(tokenLiteral);
          else
            Float.parseFloat(tokenLiteral);
          aexpDtype = Attribute.TYPE_NUMBER;
        }
        catch (NumberFormatException nfe)
        {
          throw new UnrecoverableError("TYPECOERCELIT {" + stringRep + "} {" +
                                       aexpDtype + "} {" + targetType + "}");
        }
      }
      else if ((aexpDtype == Attribute.TYPE_STRING) && (targetType == Attribute.TYPE_DATE))
      {
        // The literal's text is replaced by the normalised date string before the datatype is
        // changed.
        tokenLiteral = getNormalizedDateValue(Attribute.TYPE_DATE, tokenLiteral);
        aexpDtype = Attribute.TYPE_DATE;
      }
      else if ((aexpDtype == Attribute.TYPE_STRING) && (targetType == Attribute.TYPE_TIMESTAMP))
      {
        tokenLiteral = getNormalizedDateValue(Attribute.TYPE_TIMESTAMP, tokenLiteral);
        aexpDtype = Attribute.TYPE_TIMESTAMP;
      }
      else
        throw new UnrecoverableError("TYPECOERCETOK {" + stringRep + "} {" +
                                     aexpDtype + "} {" + targetType + "}");
    }
    else
      throw new UnrecoverableError("TYPECOERCETOK {" + stringRep + "} {" +
                                   aexpDtype + "} {" + targetType + "}");
  }

  /*
   * Given a target instruction set, write out the instructions needed to
   * realise this node's expression as a set of instructions for the
   * expression evaluation engine.
   */
  public void compile(ArrayList<CSInstr> instrSet)
  {
    // Emits postfix code: operand loads come before the instruction that consumes them.
    CSInstr  newInstr = null;

    if (instrSet == null)
    {
      throw new UnrecoverableError("NULLINSTR");
    }

    // An UNKNOWN node anywhere in the tree stops compilation, reporting that node's errCode.
    if (aoperType == AExpNode.AOPER_TYPE_UNKNOWN) {
      throw new UnrecoverableError("AEXP " + errCode);
    }

    // The load opcode depends on the datatype and on whether the token was flagged for soft-load
    // by funcSupported.
    if (this.aoperType == AOPER_TYPE_TOKEN)
    {
      switch (this.aexpDtype)
      {
        case Attribute.TYPE_DATE:
          instrSet.add(new CSInstr((tokenSoftload ? CSInstr.SOFTLOAD_SYMBOL_DATE
                                                  : CSInstr.LOAD_SYMBOL_DATE), tokenLiteral));
          break;
        case Attribute.TYPE_BOOLEAN:
          instrSet.add(new CSInstr((tokenSoftload ? CSInstr.SOFTLOAD_SYMBOL_BOOL
                                                  : CSInstr.LOAD_SYMBOL_BOOL), tokenLiteral));
          break;
        case Attribute.TYPE_STRING:
          instrSet.add(new CSInstr((tokenSoftload ? CSInstr.SOFTLOAD_SYMBOL_CHAR
                                                  : CSInstr.LOAD_SYMBOL_CHAR), tokenLiteral));
          break;
        case Attribute.TYPE_NUMBER:
          instrSet.add(new CSInstr((tokenSoftload ? CSInstr.SOFTLOAD_SYMBOL_INT
                                                  : CSInstr.LOAD_SYMBOL_INT), tokenLiteral));
          break;
        case Attribute.TYPE_TIMESTAMP:
          instrSet.add(new CSInstr((tokenSoftload ? CSInstr.SOFTLOAD_SYMBOL_TS
                                                  : CSInstr.LOAD_SYMBOL_TS), tokenLiteral));
          break;
        default:
          throw new UnrecoverableError("AEXP ITDT {" + tokenLiteral + "}");
      }
    }
    else if (aoperType == AExpNode.AOPER_TYPE_LITERAL)
    {
      // There is no boolean literal opcode, so a BOOLEAN literal falls to the default branch and
      // throws.
      switch (this.aexpDtype)
      {
        case Attribute.TYPE_DATE:
          instrSet.add(new CSInstr(CSInstr.LOAD_LIT_DATE, tokenLiteral));
          break;
        case Attribute.TYPE_STRING:
          instrSet.add(new CSInstr(CSInstr.LOAD_LIT_CHAR, tokenLiteral));
          break;
        case Attribute.TYPE_NUMBER:
          instrSet.add(new CSInstr(CSInstr.LOAD_LIT_INT, tokenLiteral));
          break;
        case Attribute.TYPE_TIMESTAMP:
          instrSet.add(new CSInstr(CSInstr.LOAD_LIT_TS, tokenLiteral));
          break;
        default:
          throw new UnrecoverableError("AEXP ILDT {" + tokenLiteral +
                                       "}");
      }
    }
    else if (this.aoperType == AExpNode.AOPER_TYPE_FUNCCALL)
    {
      // Example: UPPER(x) emits x's load, then LOAD_LIT_INT "1" as the argument count, then
      // FUNC_CALL "UPPER".
      int numArgs = funcArgs.size();
      for (int aidx = 0; aidx < numArgs; aidx++)
        funcArgs.get(aidx).compile(instrSet);
      instrSet.add(new CSInstr(CSInstr.LOAD_LIT_INT, "" + numArgs));
      instrSet.add(new CSInstr(CSInstr.FUNC_CALL, tokenLiteral));
    }
    else if (this.aoperType == AExpNode.AOPER_TYPE_NEGATE)
    {
      // The single operand is loaded before the negate instruction.
      this.lhsOperand.compile(instrSet);
      instrSet.add(new CSInstr(CSInstr.AOPR_NEGATE, null));
    }
    else
    {
      int instType = -1;
      assert ((this.lhsOperand != null) && (this.rhsOperand != null));

      // The lhs is compiled before the rhs, so the operand order in the instruction list matches
      // the source order.
      this.lhsOperand.compile(instrSet);
      this.rhsOperand.compile(instrSet);

      switch (this.aoperType)
      {
        case AExpNode.AOPER_TYPE_ADD:
          // Because deriveOperType swapped NUMBER + DATE, a DATE or TIMESTAMP operand reaches this
          // branch only on the left.
          if (((lhsOperand.aexpDtype == Attribute.TYPE_NUMBER) ||
               (lhsOperand.aexpDtype == Attribute.TYPE_BOOLEAN)) &&
              ((rhsOperand.aexpDtype == Attribute.TYPE_NUMBER) ||
               (rhsOperand.aexpDtype == Attribute.TYPE_BOOLEAN)))
            instType = CSInstr.AOPR_ADD_NVALS;
          else if ((lhsOperand.aexpDtype == Attribute.TYPE_DATE) &&
                   (rhsOperand.aexpDtype == Attribute.TYPE_NUMBER))
            instType = CSInstr.AOPR_ADD_DNVALS;
          else if ((lhsOperand.aexpDtype == Attribute.TYPE_TIMESTAMP) &&
                   (rhsOperand.aexpDtype == Attribute.TYPE_NUMBER))
            instType = CSInstr.AOPR_ADD_TNVALS;
          break;

        case AExpNode.AOPER_TYPE_SUBTRACT:
          if ((lhsOperand.aexpDtype == Attribute.TYPE_NUMBER) &&
              (rhsOperand.aexpDtype == Attribute.TYPE_NUMBER))
            instType = CSInstr.AOPR_SUBT_NVALS;
          else if ((lhsOperand.aexpDtype == Attribute.TYPE_DATE) &&
                   (rhsOperand.aexpDtype == Attribute.TYPE_NUMBER))
            instType = CSInstr.AOPR_SUBT_DNVALS;
          else if ((lhsOperand.aexpDtype == Attribute.TYPE_TIMESTAMP) &&
                   (rhsOperand.aexpDtype == Attribute.TYPE_NUMBER))
            instType = CSInstr.AOPR_SUBT_TNVALS;
          else if ((lhsOperand.aexpDtype == Attribute.TYPE_DATE) &&
                   (rhsOperand.aexpDtype == Attribute.TYPE_DATE))
            instType = CSInstr.AOPR_SUBT_DDVALS;
          else if ((lhsOperand.aexpDtype == Attribute.TYPE_TIMESTAMP) &&
                   (rhsOperand.aexpDtype == Attribute.TYPE_TIMESTAMP))
            throw new UnrecoverableError("AEXP UNSUPPTYPE {Interval}");
          break;

        // Multiply and divide have one opcode each, since deriveOperType has already limited them
        // to NUMBER operands.
        case AExpNode.AOPER_TYPE_MULTIPLY:
          instType = CSInstr.AOPR_MULT_VALS;
          break;

        case AExpNode.AOPER_TYPE_DIVIDE:
          instType = CSInstr.AOPR_DIV_VALS;
          break;

        default:
          throw new UnrecoverableError("AEXP INVOPER {" + aoperType + "}");
      }

      // instType stays -1 when no datatype pairing matched above, which raises an error instead of
      // emitting an instruction.
      if (instType > 0)
      {
        newInstr = new CSInstr(instType, null);
        instrSet.add(newInstr);
      }
      else
        throw new UnrecoverableError("AEXP INVOPERDTM {" + aoperType +
                                     "} {" + lhsOperand.aexpDtype + "} {" +
                                     lhsOperand.aexpDtype + "} ");
    }

    return;
  }

  /* Accessor for definitive datatype as identified by this expression. */
  public int getDatatype()
  { return(this.aexpDtype); }

  /*
   * This method takes a date (valType 3) or timestamp value and
   * returns it as text in the format MM-DD-YYYY HH24:MI:SS for dates
   * or MM-DD-YYYY HH24:MI:SS.FF for timestamps. Any database error
   * is raised as an UnrecoverableError.
   */
  public static String getNormalizedDateValue(int valType, String valRepr)
  {
    // These start as null so the error path can close only what was actually opened.
    PreparedStatement pstat  = null;
    ResultSet         rSet   = null;
    Connection        conn   = null;

    try
    {
      // Get default JVM server side connection
      conn = DriverManager.getConnection("jdbc:default:connection:");

      // The value is bound as parameter 1 rather than written into the SQL; to_char then prints it
      // in one fixed format, so equal dates give equal text.
      pstat = conn.prepareStatement(" select to_char(" + 
        ((valType == Attribute.TYPE_DATE) ? 
          "to_date(:1), 'MM-DD-YYYY HH24:MI:SS')" : 
          "to_timestamp(:1), 'MM-DD-YYYY HH24:MI:SS.FF')") +
              " from dual");
      pstat.setString(1, valRepr);
      rSet = pstat.executeQuery();
      // A select from dual yields a single row, so one next() positions the result set on it.
      rSet.next();

      String retVal = rSet.getString(1);
      rSet.close();
      pstat.close();
      // Resources are closed here on success; the catch block closes them on failure.
      conn.close();

      return(retVal);
    }
    catch (SQLException sqle)
    {
      // Cleanup
      try
      {
        // Close errors during cleanup are ignored, so the original SQLException is the one
        // reported.
        if (rSet != null)
          rSet.close();
        if (pstat != null)
          pstat.close();
        if (conn != null)
          conn.close();
      }
      catch (SQLException se) {}

      // The driver's message is directly followed by the input text, with no separator.
      throw new UnrecoverableError("Date/Timestamp format error " +
                   sqle.getMessage() + valRepr);
    }
  }
}
