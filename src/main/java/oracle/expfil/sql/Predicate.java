/*
 * Holds one comparison from a filter expression, either as parsed operand trees with an operator
 * code, or as raw SQL text in complete. setRHS and setRHS2 flag operands that are constants, and
 * applyNot negates the predicate in place: it inverts the operator where an exact inverse exists,
 * and otherwise folds the predicate into complete. reproduce turns either form back into SQL text.
 * compile appends postfix instructions to a list shared with the other predicates of the
 * expression, and on any failure it replaces that whole list with one DYNAMIC_EVAL instruction. A
 * predicate whose complete is set can never be compiled.
 */
package oracle.expfil.sql;

import java.io.StreamTokenizer;
import java.util.ArrayList;

import oracle.expfil.Attribute;
import oracle.expfil.EFTokenizer;
import oracle.expfil.exceptions.UnrecoverableError;

public class Predicate
{
  /**
   * When non-null, this SQL text stands for the whole predicate and takes priority over the trees
   * in reproduce and compile.
   */
  String complete;
  int operator;
  String xmlAttr;
  AExpNode lhsTree;
  AExpNode rhsTree;
  /**
   * Second right operand: the upper bound for BETWEEN or the escape operand for LIKE; null in
   * every other case.
   */
  AExpNode rhs2Tree;
  int extCtx;
  
  /**
   * Bit set made of the constants below; compile accepts only values up to RHS_IS_CONST |
   * RHS2_IS_CONST (3), so any of the higher bits sends the predicate to dynamic evaluation.
   */
  private int predFlags = 0;
  
 // predFlags
 public static final int RHS_IS_CONST = 1;
 public static final int RHS2_IS_CONST = 2;
 public static final int XMLTYPE_PRED = 4;
 public static final int TEXT_PREDICATE = 8;
 public static final int SPATIAL_PRED = 16;
 public static final int SET_PREDICATE = 32;
 public static final int AGGR_PREDICATE = 64;
 
 public Predicate()
  {
    lhsTree = null;
    rhsTree = null;
    rhs2Tree = null;
    extCtx = 0;
    operator = Attribute.OP_UNINIT;
    complete = null;
  }
  
  public void setFlag(int flag) {
    predFlags |= flag;
  }
  
  public void clearFlag(int flag) {
    predFlags &= ~flag;
  }
  
  public int getFlags() {
    return predFlags;
  }
  
  public boolean isFlagSet(int flag) {
    // With a mask of several bits this is true when any one of them is set, e.g. flags 4 against
    // mask 6 gives 4 > 0.
    return ((predFlags & flag) > 0);
  }
  
  public void setPredicate(String exp)
  {
    complete = exp;
  }
  
  /**
   * The rhs is skipped when null, which suits IS NULL and IS NOT NULL because they have no right
   * operand.
   */
  public void setPredicate(String exp, String lhs, int oper, String rhs)
  {
    complete = exp;
    setLHS(lhs);
    if (rhs != null)
      setRHS(rhs);
    setOperator(oper);
  }
  
  public void setLHS(String lhsExp)
  {
    setLHS(new AExpNode(lhsExp));
  }
  
  public void setLHS(AExpNode lhsNode)
  {
    lhsTree = lhsNode;
  }
  
  /**
   * Throws NullPointerException once applyNot has cleared lhsTree.
   */
  public String getLHS()
  {
    return lhsTree.getStringRep();
  }
  
  public AExpNode getLHSTree()
  {
    return lhsTree;
  }
  
  
  public AExpNode getRHSTree()
  {
    return rhsTree;
  }

  public AExpNode getRHS2Tree()
  {
    return rhs2Tree;
  }

  public void setOperator(int operCode)
  {
    operator = operCode;
  }
  
  public int getOperator()
  {
    return operator;
  }
  
  public void applyNot() {
    if (complete != null) {
      complete = " NOT (" + complete + ") ";
      // Text that is already negated is only wrapped again, so the operator and trees stay as they
      // were.
      return;
    }
    // Operators with an exact inverse are negated by swapping the code alone, e.g. NOT (A > 5)
    // becomes A <= 5, and the trees stay compilable.
    switch (operator)
    {
    case Attribute.OP_GREAT: // >
      operator = Attribute.OP_LESSEQ;
      break;
    case Attribute.OP_LESST: // <
      operator = Attribute.OP_GREATEQ;
      break;
    case Attribute.OP_GREATEQ: // >=
      operator = Attribute.OP_LESST;
      break;
    case Attribute.OP_LESSEQ: // <=
      operator = Attribute.OP_GREAT;
      break;
    case Attribute.OP_EQUAL: // =
      operator = Attribute.OP_NOTEQ;
      break;
    case Attribute.OP_NOTEQ: // !=
      operator = Attribute.OP_EQUAL;
      break;
    case Attribute.OP_ISNULL: // IS NULL
      operator = Attribute.OP_ISNNULL;
      break;
    case Attribute.OP_ISNNULL: // IS NOT NULL
      operator = Attribute.OP_ISNULL;
      break;
    case Attribute.OP_BETWEEN: // BETWEEN
      {
        // BETWEEN has no single inverse operator, so it is first rendered as text, and the default
        // branch below then wraps that text in NOT and drops the trees.
        complete = lhsTree.getStringRep() + " BETWEEN " + rhsTree.getStringRep() + " AND " +
            rhs2Tree.getStringRep() + " ";
        clearFlag(RHS2_IS_CONST);
        // fall through...
      }
    default:
      // complete is still null here only for an operator code that no case above handles.
      if (complete == null)
        throw new UnrecoverableError("Could not negate predicate with NOT");
      complete = " NOT (" + complete + ") ";
      // Clearing the trees and the constant flag leaves the predicate in text form, which compile
      // rejects as unparsed.
      lhsTree = null;
      rhsTree = null;
      clearFlag(RHS_IS_CONST);
      break;
    case Attribute.OP_NVL: { // NVL
      // Mirrors the reproduce output NVL(lhs,rhs) = rhs inside NOT, because no operator code
      // expresses the negated form.
      complete = " NOT(NVL(" + lhsTree.getStringRep() + "," + rhsTree.getStringRep() + ") = " +
          rhsTree.getStringRep() + ")";
      lhsTree = null;
      rhsTree = null;
      clearFlag(RHS_IS_CONST);
      break;
    }
    case Attribute.OP_LIKE: { // LIKE
      // The ESCAPE clause is kept only when a second operand was set.
      if ( rhs2Tree == null )
        complete = "NOT (" + lhsTree.getStringRep() + " LIKE " + rhsTree.getStringRep() + ")";
      else
        complete = "NOT (" + lhsTree.getStringRep() + " LIKE " + rhsTree.getStringRep() + " ESCAPE " + rhs2Tree.getStringRep() + ")" ;
      lhsTree = null;
      rhsTree = null;
      rhs2Tree = null;
      clearFlag(RHS_IS_CONST);
      clearFlag(RHS2_IS_CONST);
      break;
    }
    }
  }
  
  /**
   * Returns null for IS NULL and IS NOT NULL predicates built without a right operand.
   */
  public String getRHS()
  {
    if (rhsTree == null)
      return null;
    return rhsTree.getStringRep();
  }
  
  public String getRHS2() {
    if ( rhs2Tree == null )
      return null;
    return rhs2Tree.getStringRep();    
  }

  public void setRHS(String rhsExp)
  {
    setRHS(new AExpNode(rhsExp));
  }
  
  public void setRHS(AExpNode rhsNode)
  {
    rhsTree = rhsNode;
    // Only the flag is set here; a later assignment of a non-constant operand does not clear it.
    if (setRHS0(rhsTree))
      setFlag(RHS_IS_CONST);
  }
  
  public void setRHS2(String rhsExp)
  {
    setRHS2(new AExpNode(rhsExp));
  }
  
  public void setRHS2(AExpNode rhsNode)
  {
    rhs2Tree = rhsNode;
    if (setRHS0(rhs2Tree))
      setFlag(RHS2_IS_CONST);
  }

  // true if the expression is a constant: a literal or a conversion function over literals
  private boolean setRHS0(AExpNode aeNode) {
    boolean ret = false;
    
    EFTokenizer eTok = new EFTokenizer(aeNode.getStringRep());
    
    // Makes numeric text come back as one TT_NUMBER token, so 42 is treated as a constant.
    eTok.parseNumbers();
    
    String literal;
    
    // The first token picks the form, and each accepted form must be followed directly by end of
    // input, e.g. '5' gives true but '5' || x gives false.
    switch ( eTok.nextToken()) {
    // if it's a string starting with a quote, we know its a string literal
    case '\'':
      // Consumes the whole quoted literal, so the following token is the one after its closing
      // quote.
      literal = eTok.getSQLLiteral();
      if ( eTok.nextToken() == StreamTokenizer.TT_EOF )
        ret = true;
      break;
    case StreamTokenizer.TT_WORD:
      if ( eTok.sval.equalsIgnoreCase("TO_DATE")||
           eTok.sval.equalsIgnoreCase("TO_TIMESTAMP")||
           eTok.sval.equalsIgnoreCase("TO_CHAR")||
           eTok.sval.equalsIgnoreCase("NLS_UPPER")||
           eTok.sval.equalsIgnoreCase("NLS_LOWER")) {
        // Accepts exactly one or two quoted arguments, e.g. TO_CHAR('abc') or
        // NLS_UPPER('abc','x'); a column or a number as an argument gives false.
        if ( eTok.nextToken() == '(' ) {
          if ( eTok.nextToken() == '\'' ) {
                literal = eTok.getSQLLiteral();
            if ( eTok.nextToken() == ',' ) {            
              if (eTok.nextToken() == '\'') {
                literal = eTok.getSQLLiteral();
                eTok.nextToken();
              }
              else {
                // A second argument that is not quoted leaves ret false.
                break;
              }
            }
            // After one argument the current token should already be ')', and after two the call
            // above has moved to it.
            if ( eTok.ttype == ')') {
              if (eTok.nextToken() == StreamTokenizer.TT_EOF)
                ret = true;
            }
          }
        }
      }
      break;
    case StreamTokenizer.TT_NUMBER:
      if ( eTok.nextToken() == StreamTokenizer.TT_EOF) 
        ret = true;
      break;
    default:
      break;
    }

    return ret;
  }
  
  public void setExtCtx(int extCtx)
  {
    this.extCtx = extCtx;
  }
  
  public int getExtCtx()
  {
    return extCtx;
  }
  
  /**
   * Rebuilds SQL text. For lhs A, operator OP_GREATEQ and rhs 10 it gives " A >= 10 ". NVL omits the
   * leading lhs because the NVL call already contains it.
   */
  public String reproduce()
  {
    if (complete == null)
    {
      StringBuffer sb = new StringBuffer();
      
      // For NVL the lhs appears inside the NVL call, so it is not printed in front of the
      // operator.
      if (operator != Attribute.OP_NVL)
        sb.append(" " + lhsTree.getStringRep() + " ");
      
      switch (operator)
      {
      case Attribute.OP_EQUAL:
        sb.append("=");
        break;
      case Attribute.OP_NOTEQ:
        sb.append("!=");
        break;
      case Attribute.OP_GREAT:
        sb.append(">");
        break;
      case Attribute.OP_LESST:
        sb.append("<");
        break;
      case Attribute.OP_GREATEQ:
        sb.append(">=");
        break;
      case Attribute.OP_LESSEQ:
        sb.append("<=");
        break;
      case Attribute.OP_NVL:
        sb.append("NVL(" + lhsTree.getStringRep() + "," + rhsTree.getStringRep() + ") =");
        break;
      case Attribute.OP_ISNULL:
        sb.append("IS NULL ");
        break;
      case Attribute.OP_ISNNULL:
        sb.append("IS NOT NULL ");
        break;	
      case Attribute.OP_BETWEEN:
        sb.append("BETWEEN");
        break;
      case Attribute.OP_LIKE:
        sb.append("LIKE");
        break;
      default:
        throw new UnrecoverableError("Could not get string representation of the operator "+operator);
      }
      
      // IS NULL and IS NOT NULL have no right operand, so rhsTree is read only for the other
      // operators.
      if (operator != Attribute.OP_ISNULL && operator != Attribute.OP_ISNNULL )
        sb.append(" " + rhsTree.getStringRep() + " ");
      
      // BETWEEN always needs rhs2Tree, while for LIKE the ESCAPE clause is optional.
      if ( operator == Attribute.OP_BETWEEN )
        sb.append(" AND " + rhs2Tree.getStringRep() + " ");
      else if ( operator == Attribute.OP_LIKE && rhs2Tree != null ) 
        sb.append(" ESCAPE " + rhs2Tree.getStringRep() + " ");
      
      return sb.toString();
    }
    else
    {
      // The padding keeps the text separated from whatever it is concatenated with.
      return " " + complete + " ";
    }
  }
  
  /**
   * Emits instructions in postfix order: lhs, rhs, rhs2 when present, then the operator. Any
   * RuntimeException replaces the whole list with a single DYNAMIC_EVAL error instruction.
   */
  public void compile(ArrayList<CSInstr> csiSet)
  {
    // Offset added to the FVAL comparison codes to choose the variant for the lhs datatype; -1
    // marks types without ordered comparisons.
    int typOff = 0;

    // a single error instruction means compilation already failed
    if ( csiSet.size() == 1 ) {
      if ( csiSet.get(0).getInstrType() == CSInstr.DYNAMIC_EVAL )
        return;
    }

    try {
      // Text-form predicates, including any that applyNot converted, cannot be compiled and end up
      // as DYNAMIC_EVAL with an UNPRSDPRD message.
      if (complete != null)
        throw new UnrecoverableError( 
            "UNPRSDPRD {" + complete + "}");

      // E.g. XMLTYPE_PRED alone gives flags 4, which exceeds 3 and is rejected.
      if (predFlags > (RHS_IS_CONST | RHS2_IS_CONST))
        throw new UnrecoverableError( "EXTPRED {" + predFlags + "}");

      // Binary operators need both sides typed and not boolean.
      if (operator != Attribute.OP_ISNULL && operator != Attribute.OP_ISNNULL) {
        if (lhsTree.isUnknown() || lhsTree.getDatatype() == Attribute.TYPE_BOOLEAN) {
          throw new UnrecoverableError("UKATTR {" + 
                                       lhsTree.getStringRep() + "}");
        }
        if (rhsTree.isUnknown() || rhsTree.getDatatype() == Attribute.TYPE_BOOLEAN) {
          throw new UnrecoverableError("UKATTR {" + 
                                       rhsTree.getStringRep() + "}");
        }
        // A literal takes the type of the other side; the rhs is coerced first, so when both sides
        // are literals the lhs follows the rhs type after coercion.
        if (rhsTree.isLiteral())
        {
          rhsTree.coerceType(lhsTree.getDatatype());
        }
        if (lhsTree.isLiteral())
        {
          lhsTree.coerceType(rhsTree.getDatatype());
        }
        
        if (lhsTree.getDatatype() != rhsTree.getDatatype()) {
          throw new UnrecoverableError("TYPEMISMCH {"
                                       + lhsTree.getDatatype()
                                       + "} {" + 
                                       rhsTree.getDatatype() + "} {" + operator + "}");
        }
        // The upper bound is coerced to the lhs type even when it is not a literal, and must then
        // match it.
        if ( operator == Attribute.OP_BETWEEN ) {
          rhs2Tree.coerceType(lhsTree.getDatatype());
          if ( lhsTree.getDatatype() != rhs2Tree.getDatatype()) {
            throw new UnrecoverableError( "TYPEMISMCH2 {" + 
                                          lhsTree.getDatatype() + "} {" + rhs2Tree.getDatatype() + "} {" + operator + "}");
          }
        }
      } else {
        // The null tests look only at the lhs; a boolean is accepted only when it is a token,
        // which is then soft-loaded as a complex attribute.
        if ( lhsTree.isUnknown()) {
          throw new UnrecoverableError("UKATTR {" +  lhsTree.getStringRep() + "}");
        }
        if ( lhsTree.getDatatype() == Attribute.TYPE_BOOLEAN ) {
          if ( lhsTree.isToken() ) {
            lhsTree.tokenSoftload = true;
            lhsTree.setComplexAttribute(1);
          } else
            throw new UnrecoverableError("TYPEMISMCH3 {Boolean}");
        }
      }

      // Literals longer than 900 characters are rejected on each side, e.g. a 901-character lhs
      // literal gives LITLEN {901}.
      if ( lhsTree.isLiteral() && lhsTree.getStringRep().length() > 900)
        throw new UnrecoverableError("LITLEN {"
                                     + lhsTree.getStringRep().length() + "}");

      lhsTree.compile(csiSet);
      
      // The null tests are unary: the lhs value followed by the test instruction, with no right
      // operand compiled.
      if ( operator == Attribute.OP_ISNULL ) {
        csiSet.add(new CSInstr(CSInstr.VAL_ISNULL, null));
        return;
      } 
      if ( operator == Attribute.OP_ISNNULL ) {
        csiSet.add(new CSInstr(CSInstr.VAL_ISNOTNULL, null));
                return;
      }

      if ( rhsTree.isLiteral() && rhsTree.getStringRep().length() > 900 ) 
        throw new UnrecoverableError("RLITLEN {"
                                     + rhsTree.getStringRep().length() + "}");

      // A constant function call on the rhs is evaluated once through the database and compiled as
      // a literal; when no value comes back, the original tree is compiled instead.
      if ( (rhsTree.isFunction() ) && isFlagSet(RHS_IS_CONST)) {
        AExpNode rhsNode = rhsTree;
        String litVal = null;
        
        if ( rhsTree.getTokenValue().equalsIgnoreCase("TO_CHAR") || rhsTree.getTokenValue().equalsIgnoreCase("UPPER") 
            || rhsTree.getTokenValue().equalsIgnoreCase("LOWER") || rhsTree.getTokenValue().equalsIgnoreCase("NLS_UPPER") 
            || rhsTree.getTokenValue().equalsIgnoreCase("NLS_LOWER")) {
          
          // if we are doing upper or lower or to_char, just evaluate the expression       
          litVal = ExpParser.getSQLLiteralDB(null, rhsTree.getStringRep());
          if ( litVal != null ) {
            rhsNode = new AExpNode(litVal, AExpNode.AOPER_TYPE_LITERAL, Attribute.TYPE_STRING);
          }
        } else if ( rhsTree.getTokenValue().equalsIgnoreCase("TO_DATE")) {
          // The date is read back through to_char with a fixed format, so the literal text always
          // has the same layout; TO_TIMESTAMP below adds fractional seconds.
          litVal = ExpParser.getSQLLiteralDB(null, "to_char(" + rhsTree.getStringRep() + ",'MM-DD-YYYY HH24:MI:SS')");
          if ( litVal != null ) {
            rhsNode =  new AExpNode(litVal, AExpNode.AOPER_TYPE_LITERAL, Attribute.TYPE_DATE);
          }
        } else if ( rhsTree.getTokenValue().equalsIgnoreCase("TO_TIMESTAMP")) {
          litVal = ExpParser.getSQLLiteralDB(null, "to_char(" + rhsTree.getStringRep() + ",'MM-DD-YYYY HH24:MI:SS.FF')");   
          if ( litVal != null ) {
            rhsNode =  new AExpNode(litVal, AExpNode.AOPER_TYPE_LITERAL, Attribute.TYPE_TIMESTAMP);
          }
        }
        
        rhsNode.compile(csiSet);
      } else {
        rhsTree.compile(csiSet);
      }
      
      if ( operator == Attribute.OP_BETWEEN ) {
        if ( rhs2Tree.isLiteral() && rhs2Tree.getStringRep().length() > 900 ) 
          throw new UnrecoverableError("R2LITLEN {"
                                       + rhs2Tree.getStringRep().length() + "}");

      // This folding runs only for BETWEEN; a LIKE escape operand is compiled later, in the
      // operator switch.
      if ( (rhs2Tree.isFunction() ) && isFlagSet(RHS2_IS_CONST)) {
        AExpNode rhsNode = rhs2Tree;
        String litVal = null;
        
        if ( rhs2Tree.getTokenValue().equalsIgnoreCase("TO_CHAR") || rhs2Tree.getTokenValue().equalsIgnoreCase("UPPER") 
            || rhs2Tree.getTokenValue().equalsIgnoreCase("LOWER") || rhs2Tree.getTokenValue().equalsIgnoreCase("NLS_UPPER") 
            || rhs2Tree.getTokenValue().equalsIgnoreCase("NLS_LOWER")) {
          
          // if we are doing upper or lower or to_char, just evaluate the expression       
          litVal = ExpParser.getSQLLiteralDB(null, rhs2Tree.getStringRep());
          if ( litVal != null ) {
            rhsNode = new AExpNode(litVal, AExpNode.AOPER_TYPE_LITERAL, Attribute.TYPE_STRING);
          }
        } else if ( rhs2Tree.getTokenValue().equalsIgnoreCase("TO_DATE")) {
          litVal = ExpParser.getSQLLiteralDB(null, "to_char(" + rhs2Tree.getStringRep() + ",'MM-DD-YYYY HH24:MI:SS')");
          if ( litVal != null ) {
            rhsNode =  new AExpNode(litVal, AExpNode.AOPER_TYPE_LITERAL, Attribute.TYPE_DATE);
          }
        } else if ( rhs2Tree.getTokenValue().equalsIgnoreCase("TO_TIMESTAMP")) {
          litVal = ExpParser.getSQLLiteralDB(null, "to_char(" + rhs2Tree.getStringRep() + ",'MM-DD-YYYY HH24:MI:SS.FF')");   
          if ( litVal != null ) {
            rhsNode =  new AExpNode(litVal, AExpNode.AOPER_TYPE_LITERAL, Attribute.TYPE_TIMESTAMP);
          }
        }
        
        rhsNode.compile(csiSet);
      } else {
        rhs2Tree.compile(csiSet);
      }
      }

      // instruction offset for the type specific comparison instructions
      switch (lhsTree.getDatatype()) {
      case Attribute.TYPE_NUMBER:
        typOff = 100;
        break;
      case Attribute.TYPE_DATE:
        typOff = 400;
        break;
      case Attribute.TYPE_TIMESTAMP:
        typOff = 500;
        break;
      default:
        typOff = -1;
        break;
      }
      
      switch (operator) {
      case Attribute.OP_EQUAL: // =
        csiSet.add(new CSInstr(CSInstr.VALS_EQUAL, null));
        break;
      case Attribute.OP_NOTEQ: // !=
        csiSet.add(new CSInstr(CSInstr.VALS_NOTEQ, null));
        break;

      case Attribute.OP_GREAT: // >
        // Ordered comparisons on a type without an offset are rejected rather than emitted.
        if (typOff > 0) {
          csiSet.add(new CSInstr(CSInstr.FVAL_GREATER + typOff, null));
        } else {
          throw new UnrecoverableError("IDTO {>} {" + lhsTree.getDatatype() + "}");
        }
        break;

      case Attribute.OP_LESST: // <
        if (typOff > 0) {
          csiSet.add(new CSInstr(CSInstr.FVAL_LESSER + typOff, null));
        } else {
          throw new UnrecoverableError("IDTO {<=} {" + lhsTree.getDatatype() + "}");
        }
        break;

      case Attribute.OP_GREATEQ: // >=
        if (typOff > 0) {
          csiSet.add(new CSInstr(CSInstr.FVAL_GREATEREQ + typOff, null));
        } else {
          throw new UnrecoverableError("IDTO {>=} {" + lhsTree.getDatatype() + "}");
        }
        break;

      case Attribute.OP_LESSEQ: // <=
        if (typOff > 0) {
          csiSet.add(new CSInstr(CSInstr.FVAL_LESSEREQ + typOff, null));
        } else {
          throw new UnrecoverableError("IDTO {<=} {" + lhsTree.getDatatype() + "}");
        }
        break;
      case Attribute.OP_BETWEEN: // BETWEEN
        if (typOff > 0) {
          csiSet.add(new CSInstr(CSInstr.FVAL_BETWEEN + typOff, null));
        } else {
          throw new UnrecoverableError("IDTO {between} {" + lhsTree.getDatatype() + "}");
        }
        break;
      // This branch compiles rhs2Tree itself, since the operand step above handles rhs2Tree only
      // for BETWEEN.
      case Attribute.OP_LIKE: // LIKE
        // An escape operand must be at most one character when it is a literal. It is compiled
        // after the pattern, and FVAL_LIKE_SVAL_ESC replaces FVAL_LIKE_SVAL.
        if ( rhs2Tree != null ) {
          if ( rhs2Tree.isLiteral() ) {
            if ( rhs2Tree.getTokenValue().length() > 1 )
              throw new UnrecoverableError("LIKESCLEN {"+rhs2Tree.getTokenValue().length()+"}");
          }
          rhs2Tree.compile(csiSet);
          csiSet.add(new CSInstr(CSInstr.FVAL_LIKE_SVAL_ESC, null));
        } else
          csiSet.add(new CSInstr(CSInstr.FVAL_LIKE_SVAL, null));
        break;
      case Attribute.OP_NVL: // NVL
        csiSet.add(new CSInstr(CSInstr.VALS_NVL_CMPR, null));
        break;
      // Any operator code not listed, including one never set, ends here.
      default:
        throw new UnrecoverableError( "INVO {" + operator + "}");
      }
    } catch ( RuntimeException rte ) {
      String msg = rte.getMessage();
      
      // The message is cut to 50 characters before it is stored in the instruction.
      if ( msg != null && msg.length() > 50 ) 
          msg = msg.substring(0, 50);
      
      
      // Clearing the list also drops instructions already emitted by earlier predicates, so the
      // whole expression falls back to dynamic evaluation.
      csiSet.clear();
      csiSet.add(new CSInstr(CSInstr.DYNAMIC_EVAL, msg));
      return;
    }
  }

}
