package oracle.expfil.sql;

import java.io.StreamTokenizer;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import oracle.expfil.Attribute;
import oracle.expfil.AttributeSet;
import oracle.expfil.AttributeWStats;
import oracle.expfil.EFTokenizer;
import oracle.expfil.exceptions.ParenMismatch;
import oracle.expfil.exceptions.UnknownOperator;
import oracle.expfil.exceptions.UnrecoverableError;
import oracle.expfil.xpath.XPathDriver;

public class ExpParser
{
  private EFTokenizer eTok;
  private AttributeSet aSet;
  protected String currExp;

  protected PredicateNode [] predStack;
  protected int topPred;
  private int extensiblePred = 0;

  private XPathDriver xpDriver = null;

  private static final int XPATH_EXTRACT = 1;
  private static final int XPATH_EXISTS  = 2;
  private static final int SDO_WIDISTANCE = 3;
  private static final int SDO_RELATE = 4;
  private static final int TEXT_CONTAINS = 5;

  private static final int AGG_COUNT = 13;
  private static final int AGG_SUM = 14;
  private static final int AGG_AVG = 15;
  private static final int AGG_MIN = 16;
  private static final int AGG_MAX = 17;

  private int openPar = 0;

  private void Assert(boolean cond, String msg)
  { if (! cond)
      throw new UnrecoverableError(msg);
  }



  public ExpParser(AttributeSet aSet)
  {
    this.aSet = aSet;
    predStack = new PredicateNode[16];
  }


  public void collectStats(String exp)
  {
    Predicate pred;
    PredicateNode pn, andLL;
    int predOper;
    AttributeWStats attr;

    try
    {
      parseExpression(exp);
      pn = popPred();

      if(pn.type == PredicateNode.OR_HEAD)
        pn = pn.orPred;

      while ( pn != null)
      {
        aSet.statsNumExp++;
        andLL = pn;
        if(andLL.type == PredicateNode.AND_HEAD)
          andLL = andLL.andPred;

        do
        {
          pred = andLL.predicate;
          predOper = pred.operator;

          aSet.statsNumPreds++;
          if ( pred.complete != null || ! pred.isFlagSet(Predicate.RHS_IS_CONST) )
          { aSet.statsSprPred++;
            continue;
          }
          // Populate the statistics for the simple predicate
          attr = (AttributeWStats) aSet.getAttribute(pred.getLHS());
          if(attr == null )
          {
            if(aSet.getCount() >= 2000) continue;
            attr = new AttributeWStats(pred.getLHS(), null);
            aSet.addAttribute(attr);
          }
          attr.incrPred(pred.operator);
        } while ( (andLL = andLL.andPred) != null );
        pn = pn.orPred;
      }
    } catch(RuntimeException re)
    { aSet.statsSprExp++;
    }
  }

  public void populatePredtab(String exp, PreparedStatement pstat, Object rowid, int [] predTypes)
    throws SQLException
  {
    boolean [] attrIsSet;
    StringBuffer sparsePred;
    Predicate pred;
    PredicateNode pn, andLL;
    ArrayList<CSInstr> cmpSprIns;
    boolean sparseExp = false;
    int predOper;
    int numOper;
    int i, j, iter=0;


    try
    {
      parseExpression(exp);
      pn = popPred();
      // The maximum attribute ID for which a slot is needed.
      attrIsSet = new boolean [aSet.getCount()+2];

      if(pn.type == PredicateNode.OR_HEAD)
        pn = pn.orPred;

      while ( pn != null)
      {
        // StringBuffer to create the sparse predicate
        sparsePred = new StringBuffer();
        // init instruction set
        cmpSprIns = new ArrayList<CSInstr>();

        for(i=1; i < attrIsSet.length; i++)
          attrIsSet[i] = false;
        // While retrieving the list of predicates for a AND tree,
        // bind only one predicate to each attribute slot. The rest
        // of the predicates are filled in as the sparse predicate.
        andLL = pn;
        if(andLL.type == PredicateNode.AND_HEAD)
          andLL = andLL.andPred;

        // Clear up all the data from the previous run.
        for(i=aSet.getCount()*2+2; i > 2; i--)
        { // If the column is an sdo_geometry, set the attribute value
          if(predTypes[i] == java.sql.Types.STRUCT)
            pstat.setNull(i, predTypes[i], "MDSYS.SDO_GEOMETRY");
          else
            pstat.setNull(i, predTypes[i]);
        }
        // The last element in the array is the instruction set
        Assert(predTypes[predTypes.length-1] == java.sql.Types.ARRAY,
               "Not an instruction set column");
        pstat.setNull(predTypes.length-1, predTypes[predTypes.length-1], "EXFSYS.EXF$CSISET");

        // Initialize all the CONTAINS columns to not set, if there are
        // any such attributes in the attr set
        if(aSet.hasTextAttr())
        {
          Iterator attrIter = aSet.getAttrIter();
          while(attrIter.hasNext())
          {
            Attribute attr = (Attribute) attrIter.next();
            if(attr.attrType == Attribute.TYPE_TEXT)
              pstat.setString(attr.attrId*2+2, "exfnotxtpred");
          }
        }

        do
        {
          pred = andLL.predicate;
          predOper = pred.operator;

          // Check if the attribute is indexed and bind the predicate
          // to its slot, otherwise add it to the sparse predicate.
          // Post this disjunct to the table.

          Assert(andLL.type == PredicateNode.FOR_PRED,
                 "popularePredtab : parse tree is not in DNF form");
          // This is not a simple predicate or is complete expression.
          // Add this as a sparse predicate
          if ( pred.complete != null || ! pred.isFlagSet(Predicate.RHS_IS_CONST) )
          { addSparsePred(sparsePred, cmpSprIns, pred);
            continue;
          }
          Attribute attr = aSet.getAttribute(pred.getLHS());
          // Check if this is a spatial predicate
          if(pred.isFlagSet(Predicate.SPATIAL_PRED))
          { boolean bound = false;
            try
            { bound = bindSpatialPred(pred, aSet, pstat, attrIsSet, sparsePred);
            } catch(SQLException se)
            { cmpSprIns.clear();

              cmpSprIns.add(new CSInstr(CSInstr.DYNAMIC_EVAL,
                            "EXTPRED {Spatial}"));
              addSpatial2Sparse(sparsePred, pred, aSet);
              continue;
            }
            if(bound)
              continue;
          }
          // XML predicate
          else if(pred.isFlagSet(Predicate.XMLTYPE_PRED))
          { bindXPathTags(pred.getLHS(), aSet, pstat, attrIsSet);
            cmpSprIns.clear();
            cmpSprIns.add(new CSInstr(CSInstr.DYNAMIC_EVAL,
                            "EXTPRED {XML}"));
          }
          // text (CONTAINS) predicate
          else if(pred.isFlagSet(Predicate.TEXT_PREDICATE))
          { cmpSprIns.clear();
            cmpSprIns.add(new CSInstr(CSInstr.DYNAMIC_EVAL,
                            "EXTPRED {Text}"));
            bindTextPred(pred, aSet, pstat, attrIsSet, sparsePred);
            continue;
          }

          if ( attr == null)
          { addSparsePred(sparsePred, cmpSprIns, pred);
            continue;
          }

          // Operator must be within the known range
          Assert(predOper > 0 && predOper < 12, "populatePredtab : Unknown operator " + predOper);
          // This is not a commutative operator for this attribute
          // i.e. The operators is not supported for this attribute
          // add this into the sparse predicate.
          if ( ! attr.commOper[predOper] )
          { addSparsePred(sparsePred, cmpSprIns, pred);
            continue;
          }
          // just in case this attribute is already indexed with a predicate
          indexPred:
          {
            int curAttrId;

            if( attr.attrId < 500 && ! attrIsSet[attr.attrId])
              curAttrId = attr.attrId;
            else
            { // next set the predicate in the duplicate attribute slots
              for(iter=0; attr.duplAttrIds[iter]!= 0 &&
                          attrIsSet[attr.duplAttrIds[iter]]; iter++);
              // no duplicate attribute is free, put this predicate as a
              // sparse predicate.
              if(attr.duplAttrIds[iter] <= 0)
              { addSparsePred(sparsePred, cmpSprIns, pred);
                continue;
              }
              curAttrId = attr.duplAttrIds[iter];

              // Transform the predicate, since it is a different column.
              // Operator 9 is BETWEEN
              if(pred.operator == Attribute.OP_BETWEEN)
              { // Put the upper bound of the between as the sparse predicate
                Predicate tmpPred = new Predicate();
                tmpPred.setLHS(pred.getLHSTree());
                tmpPred.setRHS(pred.getRHS2Tree());
                tmpPred.setOperator(Attribute.OP_LESSEQ);
                addSparsePred(sparsePred, cmpSprIns, tmpPred);
                predOper = Attribute.OP_GREATEQ;
              }
            } // end of if(attr.duplAttrIds...

            numOper = 1;
            // Special case for BETWEEN
            if( predOper == Attribute.OP_BETWEEN)
            { if(attr.duplAttrIds[0] != 0)
                numOper = 2;
              else // Add the upper bound as sparse predicate
              { Predicate tmpPred = new Predicate();
                tmpPred.setLHS(pred.getLHSTree());
                tmpPred.setRHS(pred.getRHS2Tree());
                tmpPred.setOperator(Attribute.OP_LESSEQ);
                addSparsePred(sparsePred, cmpSprIns, tmpPred);
              }
              predOper = Attribute.OP_GREATEQ;
            }

            String predRhs = pred.getRHS();
            for(j=1; j<=numOper; j++)
            { if ( j == 2)
              { curAttrId = attr.duplAttrIds[0];
                predOper = Attribute.OP_LESSEQ;
                predRhs = pred.getRHS2();
              }

              if ( predRhs != null)
              {
                // Number type
                if(attr.attrType == Attribute.TYPE_NUMBER)
                  try
                  { pstat.setInt(curAttrId*2+2, Integer.parseInt(predRhs));
                  } catch(NumberFormatException nfe)
                  { addSparsePred(sparsePred, cmpSprIns, pred);
                    continue;
                  }
                // Date type
                else if(attr.attrType == Attribute.TYPE_DATE)
                { java.sql.Date date;
                  if( (date = getDate(pstat.getConnection(), predRhs)) == null)
                  { addSparsePred(sparsePred, cmpSprIns, pred);
                    continue;
                  }
                  pstat.setObject(curAttrId*2+2, date);
                }
                // Timestamp type
                else if (attr.attrType == Attribute.TYPE_TIMESTAMP)
                { java.sql.Timestamp times;
                  if( (times = getTimestamp(pstat.getConnection(), predRhs)) == null)
                  { addSparsePred(sparsePred, cmpSprIns, pred);
                    continue;
                  }
                  pstat.setObject(curAttrId*2+2, times);
                }
                // Could be a text literal or a function
                else
                {
                  if( predRhs.charAt(0) != '\'' &&
                      ! predRhs.startsWith("TO_CHAR") &&
                      ! predRhs.startsWith("NLS_UPPER(") &&
                      ! predRhs.startsWith("NLS_LOWER("))
                    pstat.setString(curAttrId*2+2, predRhs);
                  else
                  { if ( predRhs.charAt(0) == '\'') // Is a text literal
                      predRhs = getSQLLiteralWOEsc(predRhs);
                    else
                    { predRhs = getSQLLiteralDB(pstat.getConnection(), predRhs);
                      if ( predRhs == null )
                      { addSparsePred(sparsePred, cmpSprIns, pred);
                        continue;
                      }
                    }
                    // Take only the text portion before the % operator.
                    // Even this part is already approximated.
                    // Operator 11 is LIKE
                    if(pred.operator == Attribute.OP_LIKE)
                    {
                      addSparsePred(sparsePred, cmpSprIns, pred);

                      int pctpos = predRhs.indexOf('%');
                      int udrscr = predRhs.indexOf('_');
                      String esc = pred.getRHS2();

                      // If escape character is specified, the first % is one which
                      // is not preceded by the escape character
                      if ( esc != null )
                      { int escpos = 0, litlen = predRhs.length();

                        esc = getSQLLiteralWOEsc(esc);
                        // Should 1 character
                        if( esc.length() > 1 )
                          break indexPred;

                        escpos = predRhs.indexOf(esc.charAt(0));
                        while( escpos == pctpos-1 || escpos == udrscr-1 )
                        { if ( escpos == pctpos-1)
                          { if( pctpos >= litlen )
                            { pctpos = -1;
                              break;
                            }
                            pctpos = predRhs.indexOf('%', pctpos+1);
                          }
                          if ( escpos == udrscr-1)
                          { if( udrscr >= litlen )
                            { udrscr = -1;
                              break;
                            }
                            udrscr = predRhs.indexOf('_', udrscr+1);
                          }
                          escpos = predRhs.indexOf(esc.charAt(0), escpos+1);
                          if( escpos == -1)
                            break;
                        }
                      }

                      if ( pctpos == -1) pctpos = udrscr;
                      else if( udrscr != -1) pctpos = Math.min(pctpos, udrscr);

                      if ( pctpos == 0 )
                        continue;

                      if ( pctpos < 0 || pctpos > 10)
                        if(predRhs.length() <= 10 )
                          pctpos = predRhs.length();
                        else if ( predRhs.charAt(10) != '%' && predRhs.charAt(10) != '_' )
                          pctpos = 10;
                        else
                          pctpos = 11;

                      predRhs = predRhs.substring(0,pctpos);
                      if ( esc != null)
                      { predRhs = predRhs.replace(new String(esc + "%"), "%");
                        predRhs = predRhs.replace(new String(esc + "_"), "_");
                      }

                    }
                    pstat.setString(curAttrId*2+2, predRhs);
                  } // end of text literal
                }
              } // end of if predRhs != null
              pstat.setInt(curAttrId*2+1, predOper);
              attrIsSet[curAttrId] = true;
            } // end of for(int j ..
          } // end of block indexPred
        } while ( (andLL = andLL.andPred) != null);

        pstat.setObject(1, rowid);
        pstat.setString(2, sparsePred.toString());

        // Set the set of instruction if there are any
        if(cmpSprIns.size() > 0 &&
           cmpSprIns.size() < 990)
        { CSInstr csia[] = new CSInstr [cmpSprIns.size()];
          pstat.setObject(predTypes.length-1,
                          new CSInstrSet(cmpSprIns.toArray(csia)));
        }
        else if(cmpSprIns.size() >= 990)
        { CSInstr csia[] = new CSInstr [1];
          csia[0] = new CSInstr(CSInstr.DYNAMIC_EVAL,
                                "MaxInstrExcd");

          pstat.setObject(predTypes.length-1,
                            new CSInstrSet(csia));
        }
        // Set that there is a compile error with the sparse predicate.
        else if(sparsePred != null && sparsePred.length() > 0)
        { CSInstr csia[] = new CSInstr [1];
          csia[0] = new CSInstr(CSInstr.DYNAMIC_EVAL,
                                "CompileErr");
          pstat.setObject(predTypes.length-1,
                            new CSInstrSet(csia));
        }

        pstat.execute();
        pn = pn.orPred;
      }
      return;
    } catch(SQLException se)
    { sparseExp = true;
    } catch(RuntimeException re)
    { sparseExp = true;
    }
    if ( sparseExp )
    { if(exp == null)
        return;

      // Clear up the other attributes
      for(i=aSet.getCount()*2+2; i > 2; i--)
      { // If the column is an sdo_geometry, set the attribute value
        if(predTypes[i] == java.sql.Types.STRUCT)
          pstat.setNull(i, predTypes[i], "MDSYS.SDO_GEOMETRY");
        else
          pstat.setNull(i, predTypes[i]);
      }
      // The last element in the array is the instruction set
      CSInstr [] csia = new CSInstr [1];
      csia[0] = new CSInstr(CSInstr.DYNAMIC_EVAL, "SparseExpr");
      pstat.setObject(predTypes.length-1,
                        new CSInstrSet(csia));

      pstat.setObject(1, rowid);
      pstat.setString(2, exp);
      pstat.execute();
    }
  }
  // This routine returns a string to a date. It also handles
  // implicitly converting a data type to the db server
  static public java.sql.Date getDate(java.sql.Connection ct,
                               String dtStr)
  { java.sql.Date retDt=null;
    java.sql.Statement stmt = null;
    java.sql.ResultSet rSet = null;
    try
    {
      stmt = ct.createStatement();
      if ( dtStr.charAt(0) == '\'' )
        rSet = stmt.executeQuery("select to_date("+dtStr+") from dual");
      else
        rSet = stmt.executeQuery("select " + dtStr + " from dual");
      rSet.next();
      retDt = rSet.getDate(1);
      rSet.close();
      stmt.close();

      return retDt;
    } catch(Exception ex)
    { try
      {
        if(rSet != null)
          rSet.close();
        if(stmt != null)
          stmt.close();
      }
      catch (java.sql.SQLException se)
      {}

      return null;
    }
  }

  // This method execute a query to return the return value as a string.
  static public String getSQLLiteralDB(java.sql.Connection conn,
                               String litStr)
  { String retDt=null;
    java.sql.Statement stmt = null;
    java.sql.ResultSet rSet = null;
    java.sql.Connection ct = conn;
    try
    {
      if(ct == null)
        ct = java.sql.DriverManager.getConnection("jdbc:default:connection:");

      stmt = ct.createStatement();
      rSet = stmt.executeQuery("select " + litStr + " from dual");
      rSet.next();
      retDt = rSet.getString(1);
      rSet.close();
      stmt.close();

      return retDt;
    } catch(Exception ex)
    { try
      {
        if(rSet != null)
          rSet.close();
        if(stmt != null)
          stmt.close();
      }
      catch (java.sql.SQLException se)
      {}

      return null;
    }
  }


  static public Timestamp getTimestamp(java.sql.Connection ct,
                               String dtStr)
  { Timestamp retDt=null;
    java.sql.Statement stmt = null;
    java.sql.ResultSet rSet = null;
    try
    {
      stmt = ct.createStatement();
      if ( dtStr.charAt(0) == '\'' )
        rSet = stmt.executeQuery("select to_timestamp("+dtStr+") from dual");
      else
        rSet = stmt.executeQuery("select " + dtStr + " from dual");
      rSet.next();
      retDt = rSet.getTimestamp(1);
      rSet.close();
      stmt.close();

      return retDt;
    } catch(Exception ex)
    { try
      {
        if(rSet != null)
          rSet.close();
        if(stmt != null)
          stmt.close();
      }
      catch (java.sql.SQLException se)
      {}

      return null;
    }
  }
  // This method returns a SQL literal without the surrounding quotes.
  // If doubled quotes are used to escape these quotes, they are converted
  // into a single one.
  static public String getSQLLiteralWOEsc(String qStr)
  { int escIdx = qStr.indexOf("''", 1), escIdxn;

    if ( escIdx > 0)
    { StringBuffer sbuf = new StringBuffer(qStr.substring(1, escIdx));
      for(escIdxn = qStr.indexOf("''", escIdx+2);
          escIdxn > 0;
          escIdxn = qStr.indexOf("''", escIdx+2))
      { sbuf.append(qStr.substring(escIdx+1, escIdxn));
        escIdx = escIdxn;
      }
      sbuf.append(qStr.substring(escIdx+1, qStr.length()-1));
      return sbuf.toString();
    }
    else
      return qStr.substring(1, qStr.length()-1);
  }


  // The predicate could have a function or anyother expression
  // on the left hand side. Add it as a part of the sparse predicate.
  private void addSparsePred(StringBuffer sb,
                             ArrayList<CSInstr> cmpSprIns,
                             Predicate pred)
  {
    // Compile the predicate if there is an instruction set
    if(cmpSprIns != null)
    { int prevSize = cmpSprIns.size();
      pred.compile(cmpSprIns);
      if ( prevSize > 0 && cmpSprIns.get(0).getInstrType() != CSInstr.DYNAMIC_EVAL)
        cmpSprIns.add(new CSInstr(CSInstr.BOOL_AND_OF, null));
    }

    if(sb.length() > 0)
      sb.append(" AND ");
    sb.append(pred.reproduce());
  }

  /*
   * This method checks if the predicate is a text predicate of the form
   *    CONTAINS(<column>, <query>)
   * and binds the query to the text attribute.
   * After this binding, no need to add the predicate as a sparse pred.
   */
  private void bindTextPred(Predicate textPred, AttributeSet aSet,
                            PreparedStatement pstat, boolean [] attrIsSet,
                            StringBuffer sparsePred)
        throws SQLException
  {
    Attribute textAttr = null;
    String attr, textPattern;
    EFTokenizer currTok = eTok;

    // The predicate needs to be in the form
    //   - CONTAINS ( <column>, 'text')
    eTok = new EFTokenizer(textPred.getLHS());
    eTok.nextToken();
    if ( eTok.ttype != StreamTokenizer.TT_WORD ||
         ! eTok.sval.equals("CONTAINS"))
    { eTok = currTok;
      addText2Sparse(sparsePred, textPred, textAttr);
      return;
    }
    if(eTok.nextToken() != '(')
    { eTok = currTok;
      addText2Sparse(sparsePred, textPred, textAttr);
      return;
    }
    eTok.nextToken();
    // Check for a text column
    attr = (prsAExp()).getStringRep();
    textAttr = aSet.getAttribute(attr);

    if ( textAttr == null || attrIsSet[textAttr.attrId])
    { eTok = currTok;
      addText2Sparse(sparsePred, textPred, textAttr);
      return;
    }

    if(eTok.ttype != ',')
    { eTok = currTok;
      addText2Sparse(sparsePred, textPred, textAttr);
      return;
    }
    // get the second argument, the text query
    eTok.nextToken();
    textPattern = (prsAExp()).getStringRep();
    // Bind the value to the text attribute
    pstat.setInt(textAttr.attrId*2+1, 13);
    pstat.setString(textAttr.attrId*2+2, getSQLLiteralWOEsc(textPattern));
    attrIsSet[textAttr.attrId] = true;

    // reset the tokenizer
    eTok = currTok;
  }

  private void addText2Sparse(StringBuffer sparseExp,
                              Predicate textPred, Attribute textAttr)
  {
    StringBuffer sb = new StringBuffer();
    EFTokenizer currTok;

    if ( sparseExp.length() > 0 )
      sb.append(" AND ");
    sb.append(" exfsys.dbms_expfil_utl.ctx_contains(");

    // The predicate needs to be in the form
    //   - CONTAINS ( <column>, 'text')
    currTok = eTok;
    eTok = new EFTokenizer(textPred.getLHS());
    eTok.nextToken();
    eTok.nextToken();
    eTok.nextToken();
    if ( eTok.ttype != StreamTokenizer.TT_WORD)
    { eTok = currTok;
      addSparsePred(sparseExp, null, textPred);
      return;
    }

    sb.append(eTok.sval);
    eTok.nextToken();
    sb.append(",");
    eTok.nextToken();
    sb.append(prsAExp().getStringRep());
    sb.append(',');
    if ( textAttr == null )
      sb.append("null");
    else
      sb.append('\''+ textAttr.getTextPolicy() +'\'');
    sb.append(") = 1 ");

    sparseExp.append(sb.toString());
  }



  /*
   * This method checks if the predicate is a spatial predicate of the form
   *    SDO_* ( <column>, <geom>, <params>)
   * Try to get the buffer and bind it to the column's attribute.
   * After this binding, no need to add the predicate as a sparse pred.
   */
  private boolean bindSpatialPred(Predicate spatialPred, AttributeSet aSet,
                            PreparedStatement pstat, boolean [] attrIsSet,
                            StringBuffer sparsePred)
        throws SQLException
  {
    int startPos = 0;
    double dist = 0;
    int endPos = 0;
    String attr, sdoopertyp, sdoGeom, sdoParam;
    Attribute spatAttr;
    EFTokenizer currTok;
    String stmt, predLHS = spatialPred.getLHS();

    // The predicate needs to be in the form
    //   - SDO_WITHIN_DISTANCE(<column>, <geom>, 'distance=<value> ...')
    //   - SDO_RELATE(<column>, <geom>, <params>)
    currTok = eTok;
    eTok = new EFTokenizer(predLHS);
    eTok.nextToken();
    if(eTok.ttype == StreamTokenizer.TT_WORD &&
       eTok.sval.equals("SDO_WITHIN_DISTANCE"))
      sdoopertyp = "SDO_WITHIN_DISTANCE";
    else if (eTok.ttype == StreamTokenizer.TT_WORD &&
       eTok.sval.equals("SDO_RELATE"))
      sdoopertyp = "SDO_RELATE";
    else
    { eTok = currTok;
      return false;
    }

    if(eTok.nextToken() != '(')
    { eTok = currTok;
      return false;
    }
    eTok.nextToken();
    attr = (prsAExp()).getStringRep();

    // Check for a spatial column
    spatAttr = aSet.getAttribute(attr);
    if ( spatAttr == null || attrIsSet[spatAttr.attrId])
    { eTok = currTok;
      addSpatial2Sparse(sparsePred, spatialPred, aSet);
      return true;
    }

    if(eTok.ttype != ',')
    { eTok = currTok;
      return false;
    }
    // get the second argument, the geometry
    eTok.nextToken();
    sdoGeom = (prsAExp()).getStringRep();
    if ( sdoopertyp.equals("SDO_WITHIN_DISTANCE") )
    { // This would be a distance parameter, it is a different pred
      if(eTok.ttype != ',')
      { eTok = currTok;
        return false;
      }
      eTok.nextToken();
      sdoParam = (prsAExp()).getStringRep();
      // could be something like quotedtxt
      // Now get the two parameters
      eTok = new EFTokenizer(sdoParam.substring(1));
      eTok.nextToken();
      // Looking for distance = <>
      for(;;)
      { Predicate pred = new Predicate();
        try
        { prsPredicate(pred);
        } catch(UnknownOperator uo)
        { eTok = currTok;
          return false;
        }

        if ( pred.getLHS().equals("DISTANCE"))
        { try
          { dist = Double.parseDouble(pred.getRHS());
          } catch(NumberFormatException nfe)
          { eTok = currTok;
            return false;
          }
          break;
        }
        if ( eTok.ttype == '\''  || eTok.ttype == StreamTokenizer.TT_EOF)
          break;
      }
      // Create a buffer
      stmt = " sdo_geom.sdo_buffer(" + sdoGeom + "," +
            dist + "," + spatAttr.getSpatialTolerance() + "," +
            sdoParam + ") ";
      stmt = "select" + stmt + "from dual";
    }
    else
      stmt = "select " + sdoGeom + " from dual";
    eTok = currTok;
    // Convert the geometry to an object
    Statement connStmt = pstat.getConnection().createStatement();
    Object buffObj;
    try
    { ResultSet buffRslt = connStmt.executeQuery(stmt);
      buffRslt.next();
      buffObj = buffRslt.getObject(1);
      buffRslt.close();
    } finally
    { connStmt.close();
    }
    // set the buffer in question here
    pstat.setObject(spatAttr.attrId*2+2, buffObj);
    // Now the operator needs to be set to in <set of relations>
    pstat.setInt(spatAttr.attrId*2+1, 12);
    attrIsSet[spatAttr.attrId] = true;

    if ( sdoopertyp.equals("SDO_RELATE") )
      addSpatial2Sparse(sparsePred, spatialPred, aSet);
    return true;
  }


  private void addSpatial2Sparse(StringBuffer sparseExp,
                                 Predicate spatialPred, AttributeSet aSet)
  {
    boolean toCalcBuff = false;
    StringBuffer sb = new StringBuffer();
    String mask = null, operarg;
    Attribute spatAttr = null;
    EFTokenizer currTok;

    if ( sparseExp.length() > 0 )
      sb.append(" AND ");
    sb.append(" MDSYS.SDO_GEOM.RELATE");

    currTok = eTok;

    // The predicate can be
    //   - SDO_WITHIN_DISTANCE(<column>, <geom>, <params>)
    //   - SDO_RELATE(<column>, <geom>, <params>)
    eTok = new EFTokenizer(spatialPred.getLHS());
    eTok.nextToken();
    if ( eTok.ttype != StreamTokenizer.TT_WORD )
    { addSparsePred(sparseExp, null, spatialPred);
      eTok = currTok;
      return;
    }

    if(eTok.sval.equalsIgnoreCase("SDO_WITHIN_DISTANCE"))
    { mask = "ANYINTERACT";
      toCalcBuff = true;
    }
    else if (eTok.sval.equalsIgnoreCase("SDO_RELATE"));
    else
    { addSparsePred(sparseExp, null, spatialPred);
      eTok = currTok;
      return;
    }

    if(eTok.nextToken() != '(')
    { addSparsePred(sparseExp, null, spatialPred);
      eTok = currTok;
      return;
    }

    // Just to remove the left parenthesis
    eTok.nextToken();
    // get the first argument as a string
    operarg = (prsAExp()).getStringRep();
    spatAttr = aSet.getAttribute(operarg);
    sb.append("(" + operarg);

    if(eTok.ttype != ',')
    { addSparsePred(sparseExp, null, spatialPred);
      eTok = currTok;
      return;
    }
    // get the second argument as a string
    eTok.nextToken();
    operarg = (prsAExp()).getStringRep();
    if ( spatAttr == null )
      spatAttr = aSet.getAttribute(operarg);

    if(eTok.ttype != ',')
    { addSparsePred(sparseExp, null, spatialPred);
      eTok = currTok;
      return;
    }

    if(eTok.nextToken() != '\'')
    { addSparsePred(sparseExp, null, spatialPred);
      eTok = currTok;
      return;
    }

    // Could be something like quotedtxt
    eTok = new EFTokenizer(eTok.sval);
    eTok.nextToken();

    for(;;)
    { Predicate pred = new Predicate();
      try
      { prsPredicate(pred);
      } catch(UnknownOperator uo)
      { addSparsePred(sparseExp, null, spatialPred);
        eTok = currTok;
        return;
      }

      if ( pred.getLHS().equals("DISTANCE"))
        if ( ! toCalcBuff )
        { addSparsePred(sparseExp, null, spatialPred);
          eTok = currTok;
          return;
        }
        else
          try
          { // Create a buffer of the argument
            operarg = " sdo_geom.sdo_buffer(" + operarg + "," +
                  Double.parseDouble(pred.getRHS()) + "," +
                  (spatAttr == null ? 0.005 : spatAttr.getSpatialTolerance()) +
                  ",'" + eTok.expr + "') ";
            break;

          } catch(NumberFormatException nfe)
          { addSparsePred(sparseExp, null, spatialPred);
            eTok = currTok;
            return;
          }
      else if ( pred.getLHS().equals("MASK"))
        if ( toCalcBuff )
        { addSparsePred(sparseExp, null, spatialPred);
          eTok = currTok;
          return;
        }
        else
        { mask = pred.getRHS();
          break;
        }

      if( eTok.ttype == StreamTokenizer.TT_EOF)
        break;
    }

    eTok = currTok;
    sb.append(", '" + mask + "'" );
    sb.append(", " + operarg);
    sb.append(", " + (spatAttr == null ? 0.005 : spatAttr.getSpatialTolerance()) +
                    ") = 'TRUE' ");
    sparseExp.append(sb.toString());
  }

  // This method takes in the predicate LHS, and checks for the
  // four forms of XPATH expressions.
  //  extract(xmlattr, 'xpath'),
  //  existsNode(xmlattr, 'xpath'),
  //  extract(xmlattr, 'xpath', namespace),
  //  existsNode(xmlattr, 'xpath', namespace)
  // If there is a namespace, try to resolve that also
  private void bindXPathTags(String xmlPred, AttributeSet aSet,
                           PreparedStatement pstat, boolean [] attrIsSet)
        throws SQLException
  { int startPos=0, endPos=0;
    String attr, nmspcSpec = null;

    if ( xmlPred.startsWith("EXTRACT(") )
    { startPos = "EXTRACT(".length();
      endPos = xmlPred.indexOf(',');
      attr = xmlPred.substring(startPos, endPos);
    }
    else if ( xmlPred.startsWith("EXISTSNODE(") )
    { startPos = "EXISTSNODE(".length();
      endPos = xmlPred.indexOf(',');
      attr = xmlPred.substring(startPos, endPos);
    }
    else
      return;

    Attribute xmlType = aSet.getAttribute(attr);
    // the argument is not even an attr
    if ( xmlType == null)
      return;

    // Get the remaining part of the predicate, the end position
    // can be used to start a new Tokenizer.
    EFTokenizer eft = new EFTokenizer(xmlPred.substring(endPos+1));
    eft.nextToken();
    // The first argument has to be a string, the xpath expression
    if ( eft.ttype != '\'' )
    { // This has to be an assertion
      Assert(eft.ttype == '\'' , "bindXPathTags : error recognizing XPath expression");
    }
    String xpathExp = getSQLLiteralWOEsc(eft.getSQLLiteral());

    // Now check if there is a namespace
    if(eft.nextToken() == ',')
    { eft.nextToken();
      Assert(eft.ttype == '\'',"bindXPathTags : error recognizing namespace specification");
      nmspcSpec = getSQLLiteralWOEsc(eft.getSQLLiteral());
    }
    // Create the XPath driver on first use
    if ( xpDriver == null )
      xpDriver = new XPathDriver();

    xpDriver.parseXPExp(xpathExp, xmlType, pstat, attrIsSet, nmspcSpec);
  }



  // Generate the DNF form that is equivalent to the parsed tree.
  // This routine takes the full parsed node. It is not a completely regular
  // form. All the intermediate AND nodes can have AND relationship nodes in
  // them. However, OR relationship can only occur in TOP-Level nodes.
  //
  // Predicate = True | False | predicate-operator
  // PredicateNode (multi-level) :=
  //     AndHead
  //     AndHead -> OrHead
  //     OrHead
  //     OrHead -> AndHead
  private void generateDNF()
  { PredicateNode retNode;
    PredicateNode orHead;

    // pop the last top node
    retNode = popPred();

    // We have a good AND relationship node. Process the AND
    // relationship node to convert into a OR-AND node with
    // no inter-leaving.
    retNode = genDNF4AND(retNode);
    Assert( retNode.andPred != null || retNode.orPred != null ||
            retNode.predicate != null,
            "generateDNF : Node incorrect");

    // if there are any OR relations, put an OR head on top of the chain
    if ( retNode.orPred != null)
    { orHead = new PredicateNode(PredicateNode.OR_HEAD);
      orHead.orPred = retNode;
      retNode = orHead;
    }
    pushPred(retNode);
  }

  // This method takes a OR-AND predicate node, and converts that into
  // a OR-AND tree which has no interleaving between these operators.
  private PredicateNode genDNF4AND(PredicateNode predNode)
  { PredicateNode retNode = null;
    PredicateNode dnfNode = null;


    for(;predNode != null; predNode = predNode.andPred )
    { if ( predNode.orPred != null)
        dnfNode = genDNF4OR(predNode.orPred);
      else if ( predNode.predicate != null)
        dnfNode = predNode.getClone();
      else
        continue;

      retNode = multiplyDNFNodes(retNode, dnfNode);
    }
    return retNode;
  }

  // This method process the OR relationship nodes to convert them
  // into Disjunction of Conjunct nodes.
  private PredicateNode genDNF4OR(PredicateNode predNode)
  { PredicateNode retNode = null;
    PredicateNode dnfNode = null;
    PredicateNode lastNode = null;

    for(;predNode != null; predNode = predNode.orPred )
    { if ( predNode.andPred != null)
        dnfNode = genDNF4AND( predNode.andPred );
      else if ( predNode.predicate != null)
        dnfNode = predNode.getClone();
      else
        continue;

      // Tie this chain of OR predicates
      if (lastNode == null )
        lastNode = retNode = dnfNode;
      else
      { while ( lastNode.orPred != null)
          lastNode = lastNode.orPred;
        lastNode.orPred = dnfNode;
      }
    }
    return retNode;
  }

  // This method clones all the predicates that are ANDed.
  private PredicateNode cloneAndChain(PredicateNode predNode)
  { PredicateNode retNode = null, lastNode = null;
    PredicateNode clnNode=null;

    for(;predNode != null; predNode = predNode.andPred)
    { if ( predNode.predicate == null)
        continue;

      clnNode = predNode.getClone();
      if ( lastNode == null )
        lastNode = retNode = clnNode;
      else
      { lastNode.andPred = clnNode;
        lastNode = lastNode.andPred;
      }
    }
    return retNode;
  }

  // The predicate to be multiplied have the assurance that they are either
  // AND-OR expression, or they are OR expressions. If they are AND expression
  // they should have been converted into an OR expression with a single and node.
  private PredicateNode multiplyDNFNodes(PredicateNode pn1, PredicateNode pn2)
  { PredicateNode i1, i2, ic1, ic2, andHead, lastOr=null, retNode=null;

    if ( pn1 == null)
      return pn2;
    if ( pn2 == null)
      return pn1;

    // For every element of set 'a', traverse the elements of
    // set 'b' to multiply and add on
    for( i1=pn1; i1 != null; )
    { Assert( i1.andPred != null || i1.predicate != null,
            "multiplyDNFNodes : Node incorrect 1");

      for(i2=pn2; i2!=null; )
      { Assert( i2.andPred != null || i2.predicate != null,
                "multiplyNFNodes : Node incorrect 2");
        // clone both the branches if both of them had ORs
        ic1 = (i2.orPred == null ? i1 : cloneAndChain(i1));
        ic2 = (i1.orPred == null ? i2 : cloneAndChain(i2));

        // Normalize the node, and do not worry about a node in the subsequent recursion
        if(ic1.type == PredicateNode.AND_HEAD)
          ic1 = ic1.andPred;
        if(ic2.type == PredicateNode.AND_HEAD)
          ic2 = ic2.andPred;

        // Move to the next one here, because we are going to change the
        // structure
        i2 = i2.orPred;
        // Handle the OR chain related variables only when all the member
        // nodes have been traversed in pn2
        if(i2 == null)
          i1 = i1.orPred;

        // tie them together
        ic1.orPred = ic2.orPred = null;
        andHead = new PredicateNode(PredicateNode.AND_HEAD);
        andHead.andPred = ic1;
        while(ic1.andPred != null)
          ic1 = ic1.andPred;
        ic1.andPred = ic2;

        // used to tie the newly created node to previous OR subBranches.
        if (lastOr != null)
          lastOr.orPred = andHead;
        lastOr = andHead;

        // return the head of the list
        if ( retNode == null )
          retNode = andHead;
      }
    }
    return retNode;
  }


  public static String validateRclsActPref(String actpsp)
  { EFTokenizer eft;
    String msg=null;
    ExpParser ep;

    eft = new EFTokenizer(actpsp);
    ep = new ExpParser(null);
    ep.eTok = eft;
    ep.topPred = -1;
    ep.openPar = 0;
    eft.nextToken();

    try
    {
      while(eft.ttype != StreamTokenizer.TT_EOF)
      { ep.Assert(eft.ttype == StreamTokenizer.TT_WORD || eft.ttype == '\"',
                  "invalid token");
        ep.prsAFactor();
        if ( eft.ttype == ',' )
          eft.nextToken();
      }
    } catch(RuntimeException re)
    { msg = new String("Invalid action preference specification " +
                       actpsp.substring(0, Math.min(8, actpsp.length())) + ".. :" +
                       re.getMessage());
    }

    if ( msg != null )
    { java.sql.Connection conn = null;
      PreparedStatement ps = null;

      try
      { conn = DriverManager.getConnection("jdbc:default:connection:");
        // insert the message
        ps = conn.prepareStatement("insert into exf$javamsg (message) values (?) ");
        ps.setString(1, msg);
        ps.execute();
        ps.close();
        conn.close();
      } catch(SQLException se)
      {
        try
        { if(ps != null) ps.close();
          if(conn != null) conn.close();
        } catch(SQLException sqle) {}
      }
      return null;
    }
    return actpsp;
  }

  public static String validateRclsStorageCls(String stgcls)
  { EFTokenizer eft;
    String msg=null;
    String str;
    ExpParser ep;


    eft = new EFTokenizer(stgcls);
    ep = new ExpParser(null);
    ep.eTok = eft;
    ep.topPred = -1;
    ep.openPar = 0;
    eft.nextToken();

    try
    {
      while(eft.ttype != StreamTokenizer.TT_EOF)
      { ep.Assert(eft.ttype == StreamTokenizer.TT_WORD, "Invalid character");

        str = ep.prsAFactor().getStringRep();
        if(str.equals("TABLESPACE") ||
           str.equals("PCTFREE") ||
           str.equals("PCTUSED") ||
           str.equals("INITRANS"))
        { ep.Assert(eft.ttype == StreamTokenizer.TT_WORD ||
                    eft.ttype == '\"' ||
                    eft.ttype >= 0 && eft.ttype <= 9,
                "Invalid value for" + str);
          str = ep.prsAFactor().getStringRep();
        }
        else
        { msg = new String("Invalid token in the storage clause :" +
                            str);
          break;
        }
      }
    } catch(RuntimeException re)
    { msg = new String("Invalid storage clause " +
                       stgcls.substring(0, Math.min(8, stgcls.length())) + ".. :" +
                       re.getMessage());
    }

    if ( msg != null )
    { java.sql.Connection conn = null;
      PreparedStatement ps = null;
      try
      { conn = DriverManager.getConnection("jdbc:default:connection:");
        // insert the message
        ps = conn.prepareStatement("insert into exf$javamsg (message) values (?) ");
        ps.setString(1, msg);
        ps.execute();
        ps.close();
        conn.close();
      } catch(SQLException se)
      {
        try
        { if(ps != null) ps.close();
          if(conn != null) conn.close();
        } catch(SQLException sqle) {}
      }
      return null;
    }
    return stgcls;
  }

  public static String validateExpression(String exp)
  { ExpParser ep;

    ep = new ExpParser(null);
    ep.parseExpression(exp);
    return exp;
  }


  public static String transformAExp(String exp)
  { EFTokenizer eft;
    String msg=null;
    String ret=null;

    eft = new EFTokenizer(exp);
    eft.nextToken();

    try
    { ret = transformAExp(eft);
    } catch(RuntimeException re)
    { msg = new String("Invalid subexpression " +
                       exp + " :" + re.getMessage());
    }

    if(msg == null && eft.ttype != StreamTokenizer.TT_EOF)
      msg = "Invalid subexpression " + exp + " :missing parenthesis or quotes";
    if(ret != null && ret.trim().length() == 0)
    { ret = null;
      msg = "Invalid subexpression :empty string";
    }

    if ( msg != null )
    { java.sql.Connection conn = null;
      PreparedStatement ps = null;

      try
      { conn = DriverManager.getConnection("jdbc:default:connection:");
        // insert the message
        ps = conn.prepareStatement("insert into exf$javamsg (message) values (?) ");
        ps.setString(1, msg);
        ps.execute();
        ps.close();
        conn.close();
      } catch(SQLException se)
      {
        try
        { if(ps != null) ps.close();
          if(conn != null) conn.close();
        } catch(SQLException sqle) {}
      }
      return null;
    }
    return ret;
  }


  /*
   * Parses an arithmetic expression from the given tokenizer and returns
   * its normalized string form. The parser picks up the corresponding
   * ( and ) as a part of subexpressions and function syntax, and
   * recognizes the unary +/-.
   */
  public static String transformAExp(EFTokenizer efTok)
  { ExpParser ep;

    ep = new ExpParser(null);
    ep.eTok = efTok;
    ep.topPred = -1;
    ep.openPar = 0;
    return ep.prsAExp().getStringRep();
  }


  /*
   * The expression needs to be regenerated so that the formats of the
   * expression stored in the DB table match the expressions in the
   * IMH during fetch.
   */
  public String regenExpression()
  { StringBuffer strBuf = new StringBuffer();
    PredicateNode topPN;

    if(topPred != 0)
      return "";

    // Extract the top node
    topPN = predStack[0];
    regenPNode(topPN, strBuf);

    return strBuf.toString();
  }

  private void regenPNode(PredicateNode predNode, StringBuffer strBuf)
  {
    switch(predNode.type)
    {
    case PredicateNode.FOR_PRED: // single predicate
      strBuf.append(predNode.predicate.reproduce());
      break;
    case PredicateNode.AND_HEAD: // AND head
      strBuf.append("(");
      regenConjunctions(predNode.andPred, strBuf);
      strBuf.append(")");
      break;
    case PredicateNode.OR_HEAD: // OR head
      strBuf.append("(");
      regenDisjunctions(predNode.orPred, strBuf);
      strBuf.append(")");
      break;
    default:
      Assert(false, "regenNode : Invalid predicate node");
    }
  }

  private void regenDisjunctions(PredicateNode predNode, StringBuffer sbRet)
  { PredicateNode pn;
    String orTok = "";

    pn = predNode;
    do
    { sbRet.append(orTok);
      regenPNode(pn, sbRet);
      pn = pn.orPred;
      orTok = " OR ";
    } while(pn != null);
  }


  private void regenConjunctions(PredicateNode predNode, StringBuffer sbRet)
  { PredicateNode pn;
    String andTok = "";

    pn = predNode;
    do
    { sbRet.append(andTok);
      regenPNode(pn, sbRet);
      pn = pn.andPred;
      andTok = " AND ";
    } while(pn != null);
  }


  public String preProc118(String exp)
  { StringBuffer sb = new StringBuffer();
    int loc0 = 0, loc1;

    while((loc1=exp.substring(loc0).indexOf('(')) >= 0)
    { sb.append(exp.substring(loc0,loc0+loc1+1) + " ");
      loc0 += loc1+1;
      while(exp.substring(loc0).indexOf('(')==0)
      { sb.append(exp.substring(loc0,loc0+1) + " ");
        loc0++;
      }
    }
    sb.append(exp.substring(loc0));
    return sb.toString();
  }


  public void parseExpression(String exp)
  {
    currExp = exp;
    eTok = new EFTokenizer(exp);
    topPred = -1;
    openPar = 0;

    eTok.nextToken();
    // treat an empty expression as nothing to parse
    try
    {
      if(eTok.ttype == StreamTokenizer.TT_EOF)
        return;

      // parsing Boolean expression
      prsBExp();
      Assert(eTok.ttype == StreamTokenizer.TT_EOF,
             "Could not parse till the end of the expression");
      Assert(topPred == 0, "The predicate stack is not empty");

    } catch(UnrecoverableError ue)
    { throw ue;
    } catch(ParenMismatch pm)
    { throw pm;
    } catch(RuntimeException re)
    { throw re;
    }

    // Generate the DNF tree from the parsed Predicate Tree
    generateDNF();
  }


  private void pushPred(PredicateNode predNode)
  { int i=0;

    topPred++;
    if ( topPred >= predStack.length )
    { PredicateNode [] oldPS = predStack;
      predStack = new PredicateNode[oldPS.length*2];
      for(;i<topPred;i++)
        predStack[i] = oldPS[i];
    }
    predStack[topPred] = predNode;
  }

  public PredicateNode popPred()
  { PredicateNode retNode;

    Assert(topPred >= 0, "popPred : No elements in the stack to pop");
    retNode = predStack[topPred];
    predStack[topPred] = null;

    topPred--;
    return retNode;
  }

  /*
   * takes care of the OR operator.
   */
  private void prsBExp()
  { prsBTerm();
    // More OR terms to parse
    if ( eTok.ttype == StreamTokenizer.TT_WORD &&
         eTok.sval.toUpperCase().equals("OR") )
    { PredicateNode orHead;
      PredicateNode nextNode;
      PredicateNode lastNode;
      boolean moreOrs = false;

      orHead = new PredicateNode(PredicateNode.OR_HEAD);
      nextNode = popPred();
      // flatten a nested OR head
      if(nextNode.type == PredicateNode.OR_HEAD)
        nextNode = nextNode.orPred;
      // tie the nextNode
      orHead.orPred = nextNode;
      lastNode = orHead.orPred;

      // traverse for term
      do
      { eTok.nextToken();
        prsBTerm();
        // Move to the chain of OR relationships
        while(lastNode.orPred != null)
          lastNode = lastNode.orPred;

        nextNode = popPred();
        if(nextNode.type == PredicateNode.OR_HEAD)
          nextNode = nextNode.orPred;
        lastNode.orPred = nextNode;
        if ( eTok.ttype == StreamTokenizer.TT_WORD &&
             eTok.sval.equalsIgnoreCase("OR"))
          moreOrs = true;
        else
          moreOrs = false;
      } while(moreOrs);

      pushPred(orHead);
    }
  }

  /*
   * takes care of the AND operator
   */
  private void prsBTerm()
  { PredicateNode andHead;
    PredicateNode nextNode;
    PredicateNode lastNode;

    prsBFactor();
    // More And terms to parse
    if ( eTok.ttype == StreamTokenizer.TT_WORD &&
         eTok.sval.toUpperCase().equals("AND"))
    { boolean moreAnds = false;

      andHead = new PredicateNode(PredicateNode.AND_HEAD);
      nextNode = popPred();
      // flatten a nested AND head
      if(nextNode.type == PredicateNode.AND_HEAD)
        nextNode = nextNode.andPred;
      // tie the nextNode
      andHead.andPred = nextNode;
      lastNode = andHead.andPred;

      // traverse for other AND terms
      do
      { eTok.nextToken();
        prsBFactor();
        // Move to the last node
        while(lastNode.andPred != null)
          lastNode = lastNode.andPred;
        nextNode = popPred();
        if(nextNode.type == PredicateNode.AND_HEAD)
          nextNode = nextNode.andPred;
        lastNode.andPred = nextNode;
        if ( eTok.ttype == StreamTokenizer.TT_WORD &&
             eTok.sval.equalsIgnoreCase("AND"))
          moreAnds = true;
        else
          moreAnds = false;
      } while(moreAnds);

      pushPred(andHead);
    }
  }

  // The parser could enter this routine also when there is a
  // comparison operator also, such as where col1 = (2+3) AND ...
  private void prsBFactor()
  { boolean is_not=false;
    PredicateNode pn;

    if ( eTok.ttype == StreamTokenizer.TT_WORD &&
         eTok.sval.equalsIgnoreCase("NOT"))
    { is_not = true;
      eTok.nextToken();
    }

    if ( eTok.ttype == '(')
    { boolean tryAgain = false;
      int stkSave = topPred;

      // see if this could be regarded as Boolean expression
      eTok.markEFT();
      try
      { // It could parse like the left side of an Boolean operator
        // The call may come back here inside to process things like
        // (1+2), or (col0+1>2)
        processPredicate();
      } catch(ParenMismatch pm)
      { eTok = EFTokenizer.resetEFT(eTok);
        eTok.nextToken();

        // reset the predicate stack for parsing a BExpression
        topPred = stkSave;

        prsBExp();
        Assert(eTok.ttype == ')', "prsBFactor : mismatch in parenthesis");
        eTok.nextToken();
      }
    }
    else
      // Could come here also for assignments like 'a' = '(b'
      processPredicate();

    // Apply the 'NOT' to the predicate immediately below
    if(is_not)
    { pn = popPred();
      // The predicate cannot have either AND or OR link at this level
      // Hence apply the NOT operator to this predicate
      if(pn.andPred != null || pn.orPred != null)
      {
        String err="Cannot handle NOT operator on multiple predicates";
        throw new UnrecoverableError(err);
      }
      pn.predicate.applyNot();
      pushPred(pn);
    }
  }

  // parses one predicate of the form <a>.<b>.<c.1>[.<c.2>] <opr> <expr>
  private void processPredicate()
  { PredicateNode predNode = new PredicateNode(PredicateNode.FOR_PRED);

    // Predicate portion

    try
    { prsPredicate(predNode.predicate);
    } catch(UnknownOperator uo)
    { // put this predicate as sparse
      StringBuffer predStr = new StringBuffer();
      Assert(uo.getSubExpr() != null,
             "Unknown operator passed in with NULL left-hand-side");
      predStr.append(uo.getSubExpr());
      predStr.append(endOfPredSExp(false));
      predNode.predicate.setPredicate(predStr.toString(), null,
                                      0, null);
    }
    // push the predicate
    pushPred(predNode);
  }

  // Terminate the current sub-expression.
  // This operator is called from inside the sub-expression.
  // Also handles using the non-SQL constructs
  private String endOfPredSExp(boolean recur)
  { boolean endOfSExp = false;
    int c;
    StringBuffer predSB = new StringBuffer();

    do
    { switch(c = eTok.ttype)
      { case StreamTokenizer.TT_EOF:
                break;
        case StreamTokenizer.TT_WORD:
                predSB.append(" " + eTok.sval + " ");
                break;
        case '\'':
                predSB.append(eTok.getSQLLiteral());
                break;
        case '(':
                predSB.append((char)c);
                eTok.nextToken(); // move to the subnode
                predSB.append(endOfPredSExp(true));
                predSB.append((char)eTok.ttype); // append the present token
                break;
        case ')':
                // we just parsed a recursive function or the subexpression
                // within an OR or AND expression
                Assert(recur==false, "Invalid assumption about closing parenthesis");
                // this indicate that this token should not be appended
                if(openPar < 1)
                  return predSB.toString();
                openPar--;
                // else treat it as any other character
                predSB.append((char)c);
                break;
        case '\"':
                // Scan for the identifier also
                predSB.append((char)c);
                predSB.append(eTok.sval);
                predSB.append((char)c);
                break;
        default:
                predSB.append((char)c);
      } // end of switch
      eTok.nextToken();

      // Decide if the sub-expression is at an end
      if (recur)
        endOfSExp = ( eTok.ttype == StreamTokenizer.TT_EOF ||
                      eTok.ttype == ')');
      else
        // at the top level an AND or OR keyword ends the predicate
        endOfSExp = ( eTok.ttype == StreamTokenizer.TT_EOF ||
                      ( eTok.ttype == StreamTokenizer.TT_WORD &&
                       (eTok.sval.equalsIgnoreCase("AND") ||
                        eTok.sval.equalsIgnoreCase("OR")) )
                    );
    } while ( !endOfSExp );

    return predSB.toString();
  }

  /*
   * Parses a typical Predicate syntax of <a> operator <b>
   * The code block here is complex because it parses syntax like
   *      DK0."VDK2"
   * and also extending that to Abc.Def('xyz'. 123(xyz)) < (Ghi.Jkl+3)
   * Handle parenthesis for (Ghi.Jkl+3) and Abc.Def(...) separately.
   *
   * Operator codes: 1 =, 2 <, 3 >, 4 <=, 5 >=, 6 <>, 7 IS NULL,
   * 8 IS NOT NULL, 9 BETWEEN, 10 NVL, 11 LIKE.
   */
  private void prsPredicate(Predicate pred)
  {
    boolean isNvl = false;
    boolean isNotLike = false;

    if(eTok.ttype == StreamTokenizer.TT_WORD)
    if(eTok.sval.equalsIgnoreCase("NVL")) isNvl = true;
    else if ( eTok.sval.equalsIgnoreCase("EXISTS"))
      throw new UnknownOperator("Predicates with 'EXISTS' not indexed", " ");

    extensiblePred = 0;
    pred.setLHS(prsAExp());

    // determine the type of the AExpNode tree
    if (! pred.getLHSTree().isLeaf() && aSet != null)
    { Attribute cpxAttr;
      cpxAttr = aSet.getAttribute(pred.getLHS());
      if(cpxAttr != null)
        pred.getLHSTree().setComplexAttribute(cpxAttr.attrType);
    }

    switch(eTok.ttype)
    {
    case '=':
        pred.setOperator(Attribute.OP_EQUAL);
        eTok.nextToken();
        break;
    case '>':
        pred.setOperator(Attribute.OP_GREAT);
        eTok.nextToken();

        if(eTok.ttype == '=')
        { pred.setOperator(Attribute.OP_GREATEQ);
          eTok.nextToken();
        }
        break;
    case '<':
        pred.setOperator(Attribute.OP_LESST);
        eTok.nextToken();

        if(eTok.ttype == '=')
        { pred.setOperator(Attribute.OP_LESSEQ);
          eTok.nextToken();
        }
        else if (eTok.ttype == '>')
        { pred.setOperator(Attribute.OP_NOTEQ);
          eTok.nextToken();
        }
        break;
    case StreamTokenizer.TT_WORD:
    { String uppTok = eTok.sval.toUpperCase();
      if (uppTok.equals("BETWEEN"))
        pred.setOperator(Attribute.OP_BETWEEN);
      else if ( uppTok.equals("IS"))
      { boolean is_not = false;

        if ( eTok.nextToken() != StreamTokenizer.TT_WORD)
          throw new UnknownOperator("Operator IS " +
                     (char)eTok.ttype + " cannot be indexed",
                     (pred.getLHS() + " IS "));
        if ( eTok.sval.equalsIgnoreCase("NOT"))
        { is_not = true;
          if ( eTok.nextToken() != StreamTokenizer.TT_WORD)
            throw new UnknownOperator("Operator IS " +
                       (char)eTok.ttype + " cannot be indexed",
                        (pred.getLHS() + " IS NOT "));
        }

        if ( ! eTok.sval.equalsIgnoreCase("NULL") )
          throw new UnknownOperator("Operator IS " +
                     (char)eTok.ttype + " cannot be indexed",
                     (pred.getLHS() + " IS " + (is_not? " NOT " : "")));
        if(is_not)
          pred.setOperator(Attribute.OP_ISNNULL);
        else
          pred.setOperator(Attribute.OP_ISNULL);
      }
      else if (uppTok.equals("NOT"))
      { if ( eTok.nextToken() != StreamTokenizer.TT_WORD ||
             ! eTok.sval.equalsIgnoreCase("LIKE"))
          throw new UnknownOperator("Operator " + eTok.ttype +
                     " cannot be indexed",
                     (pred.getLHS() + " NOT "));
        pred.setOperator(Attribute.OP_LIKE);
        isNotLike = true;
      }
      else if ( uppTok.equals("LIKE"))
        pred.setOperator(Attribute.OP_LIKE);
      else
        throw new UnknownOperator("Operator " + eTok.sval +
                       " cannot be indexed", pred.getLHS());
      eTok.nextToken();
      break;
    }
    // just following an expression, there was nothing left
    case StreamTokenizer.TT_EOF:
        Assert(false, "invalid syntax : missing relational operator");
        break;
    case ')':
        throw new ParenMismatch();
    case '!':
    case '^':
        Assert(eTok.nextToken() == '=', "Invalid NOT EQUAL operator");
        pred.setOperator(Attribute.OP_NOTEQ);
        eTok.nextToken();

        break;
    default:
        // any other operator cannot be indexed
        throw new UnknownOperator("Operator " + eTok.ttype +
                                  " cannot be indexed", pred.getLHS());
    }

    // next process right hand side of the predicate
    // skip over the NULL operator
    if(pred.getOperator() != Attribute.OP_ISNNULL &&
       pred.getOperator() != Attribute.OP_ISNULL)
    { pred.setRHS(prsAExp());
      if(aSet != null)
      { Attribute cpxAttr;

        cpxAttr = aSet.getAttribute(pred.getRHS());
        if(cpxAttr != null)
          pred.getRHSTree().setComplexAttribute(cpxAttr.attrType);
      }

      // Next check for an ESCAPE character
      if(pred.getOperator() == Attribute.OP_LIKE)
      { if(eTok.ttype == StreamTokenizer.TT_WORD &&
           eTok.sval.equalsIgnoreCase("ESCAPE"))
        { eTok.nextToken();
          pred.setRHS2(prsAExp());
        }
        if (isNotLike)
          pred.applyNot();
      }
    } else
      pred.setFlag(Predicate.RHS_IS_CONST); // simple predicate

    if(extensiblePred >= AGG_COUNT && extensiblePred <= AGG_MAX)
    { pred.setFlag(Predicate.AGGR_PREDICATE); // aggregate predicate
      extensiblePred = 0;
    }
    else if ( extensiblePred != 0 && pred.isFlagSet(Predicate.RHS_IS_CONST))
    {
      if ( extensiblePred == XPATH_EXISTS )
      { try
        { // check for false predicates
          int rhsVal = Integer.parseInt(pred.getRHS());
          if ( pred.getOperator() == Attribute.OP_EQUAL &&
               rhsVal == 1 ||
               pred.getOperator() == Attribute.OP_NOTEQ &&
               rhsVal == 0 )
            pred.setFlag(Predicate.XMLTYPE_PRED); // XML predicate
        } catch(NumberFormatException nfe)
        {}
      }
      else if (extensiblePred == XPATH_EXTRACT)
      { if(pred.getOperator() != Attribute.OP_ISNULL &&
           pred.getOperator() != Attribute.OP_NOTEQ)
          pred.setFlag(Predicate.XMLTYPE_PRED); // XML predicate
      }
      else if (extensiblePred == SDO_RELATE ||
          extensiblePred == SDO_WIDISTANCE)
      { if(pred.getOperator() == Attribute.OP_EQUAL &&
           pred.getRHS().equals("'TRUE'"))
          pred.setFlag(Predicate.SPATIAL_PRED); // spatial predicate
      } else if (extensiblePred == TEXT_CONTAINS)
      {
        if (pred.getOperator() == Attribute.OP_EQUAL &&
            pred.getRHS().equals("1"))
          pred.setFlag(Predicate.TEXT_PREDICATE); // text predicate
        else if (pred.getOperator() == Attribute.OP_GREAT &&
            pred.getRHS().equals("0"))
          pred.setFlag(Predicate.TEXT_PREDICATE);
      }
      extensiblePred = 0;
    }

    // process the BETWEEN also
    if ( pred.getOperator() == Attribute.OP_BETWEEN )
    { Assert((eTok.ttype == StreamTokenizer.TT_WORD &&
            eTok.sval.equalsIgnoreCase("AND")),
            "Invalid predicate with between operator");
      eTok.nextToken();

      pred.setRHS2(prsAExp());
      if(aSet != null)
      { Attribute cpxAttr;

        cpxAttr = aSet.getAttribute(pred.getRHS2());
        if(cpxAttr != null)
          pred.getRHS2Tree().setComplexAttribute(cpxAttr.attrType);
      }
    }

    if (isNvl && pred.getOperator() == Attribute.OP_EQUAL &&
        pred.isFlagSet(Predicate.RHS_IS_CONST))
      procNvlPred(pred);
  }

  /*
   * This method processes the NVL variant of the predicate
   *     nvl(<a>,<b>) = <c>
   */
  private void procNvlPred(Predicate pred)
  { EFTokenizer saveEft = eTok;

    eTok = new EFTokenizer(pred.getLHS());

    try
    { eTok.nextToken();
      if(eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.equalsIgnoreCase("NVL") &&
         eTok.nextToken() == '(')
      {
        Predicate newPred = new Predicate();
        eTok.nextToken();
        newPred.setLHS(prsAExp());
        if(aSet != null)
        { Attribute cpxAttr;

          cpxAttr = aSet.getAttribute(newPred.getLHS());
          if(cpxAttr != null)
            newPred.getLHSTree().setComplexAttribute(cpxAttr.attrType);
        }
        newPred.setOperator(Attribute.OP_NVL); // NVL
        if(eTok.ttype == ',')
        { eTok.nextToken();
          newPred.setRHS(prsAExp());
          if(newPred.isFlagSet(Predicate.RHS_IS_CONST))
          { if(pred.getRHS().equals(newPred.getRHS()))
            { pred.setLHS(newPred.getLHSTree());
              pred.operator = newPred.operator;
              pred.setRHS(newPred.getRHSTree());
              pred.setFlag(newPred.getFlags());
              // Clear the tokenizer to avoid further checks
              eTok = null;
            }
          }
        }
      }
    } catch(RuntimeException re) // no action. This is just a check
    {}

    eTok = saveEft;
  }


  /*
   * An arithmetic expression can be any sequence of simple
   * AExps separated by these operators. The operators are combined
   * from left to right.
   */
  private AExpNode prsAExp()
  { AExpNode aExp, aExp2;
    StringBuffer sb = new StringBuffer();
    boolean done = false;
    String operStr;

    aExp = aExp2 = null;

    if ( eTok.ttype == StreamTokenizer.TT_WORD &&
         eTok.sval.equalsIgnoreCase("SELECT"))
      Assert(false, "Expressions with sub-queries cannot be indexed");
    aExp = prsAFactor();
    sb.append(aExp.getStringRep());

    while ( ! done )
    { switch(eTok.ttype)
      { case '+': operStr = "+"; aExp = new AExpNode(AExpNode.AOPER_TYPE_ADD, aExp, null);
            break;
        case '-': operStr = "-"; aExp = new AExpNode(AExpNode.AOPER_TYPE_SUBTRACT, aExp, null);
            break;
        case '*': operStr = "*"; aExp = new AExpNode(AExpNode.AOPER_TYPE_MULTIPLY, aExp, null);
            break;
        case '/': operStr = "/"; aExp = new AExpNode(AExpNode.AOPER_TYPE_DIVIDE, aExp, null);
            break;
        case '|': Assert(eTok.nextToken()=='|', " '||' expected for string concatenation");
                  operStr = "||"; aExp = new AExpNode(AExpNode.AOPER_TYPE_STRAPPEND, aExp, null);
            break;
        default: done = true;
                 return aExp;
      }

      sb.append(operStr);

      // move past the operator
      eTok.nextToken();
      if ( eTok.ttype == '-' && operStr.equals("-"))
        Assert(false, "invalid use of comments in expression");
      aExp2 = prsAFactor();
      sb.append(aExp2.getStringRep());
      aExp.setRHSOperand(aExp2);
      aExp.setStringRep(sb.toString());
    }
    return aExp;
  }

  /*
   * The factor within an arithmetic expression is the simplest of the forms.
   * It is a sub-expression (within parentheses), a number or a single attribute
   * reference. This method processes the leftmost part of the predicate form
   *         [+/-]attr_ref1.attr_ref2()
   * To detect an arithmetic expression, there is very little one could do.
   * There is a tremendous need to disambiguate between regular < and arithmetic <.
   * Also, is 'a' < 'b' in a expression a text literal comparison or a
   * attr_ref() < attr_ref(), is something left open.
   */
  private AExpNode prsAFactor()
  { AExpNode retVal = null;
    boolean unaryNegate=false;

    if(eTok.ttype == '-' || eTok.ttype == '+')
    { if ( eTok.ttype == '-')
        unaryNegate = true;
      eTok.nextToken();
    }

    if( eTok.ttype == '(' )
    { eTok.nextToken();
      openPar++;
      retVal = prsAExp();

      if( eTok.ttype != ')' )
      { openPar = 0;
        throw new ParenMismatch();
      }
      eTok.nextToken();
      retVal.setStringRep("(" + retVal.getStringRep() + ")");
      openPar--;
    }
    else if ( eTok.ttype == '\'')
    { String sqlLit = eTok.getSQLLiteral();
      retVal = new AExpNode(getSQLLiteralWOEsc(sqlLit), AExpNode.AOPER_TYPE_LITERAL,
                            Attribute.TYPE_STRING);
      retVal.setStringRep(sqlLit);
      // Closing single quote is not there in the last token.
      eTok.nextToken();
      if(eTok.ttype == StreamTokenizer.TT_EOF)
        Assert(eTok.expr.trim().charAt(eTok.expr.trim().length()-1) == '\'',
               "Improper string termination");
    }
    else if ( eTok.ttype == StreamTokenizer.TT_WORD ||
              eTok.ttype == '\"' ||
              eTok.ttype == '.' )
    {
      StringBuffer ident = new StringBuffer();
      Attribute fident;
      do
      { if ( eTok.ttype == '.')
        { ident.append((char)eTok.ttype);
          eTok.nextToken();
        }
        // This could be a quoted identifier
        if ( eTok.ttype == '\"')
        { ident.append((char)eTok.ttype);
          ident.append(eTok.sval);
          ident.append((char)eTok.ttype);
          eTok.nextToken();

	  if(eTok.ttype == StreamTokenizer.TT_EOF)
	    Assert(eTok.expr.trim().charAt(eTok.expr.trim().length()-1) == '\"',
                   "Improper string termination");
        }
        else if ( extensiblePred == AGG_COUNT && eTok.ttype == '*')
        { ident.append((char)eTok.ttype);
          eTok.nextToken();
        }
        else if ( eTok.ttype != StreamTokenizer.TT_WORD )
          Assert(false, "Invalid formation for an extended name");
        else
        { ident.append(eTok.sval.toUpperCase());
          eTok.nextToken();
        }
      } while ( eTok.ttype == '.' );

      // The potential function name has been determined to be as above and
      // the next token has been read
      if ( eTok.ttype == '(')
      { AExpNode funcArg;

        if(ident.toString().equals("EXTRACT"))
          extensiblePred = XPATH_EXTRACT;
        else if(ident.toString().equals("EXISTSNODE"))
          extensiblePred = XPATH_EXISTS;
        else if(ident.toString().equals("SDO_WITHIN_DISTANCE"))
          extensiblePred = SDO_WIDISTANCE;
        else if(ident.toString().equals("SDO_RELATE"))
          extensiblePred = SDO_RELATE;
        else if(ident.toString().equals("CONTAINS"))
          extensiblePred = TEXT_CONTAINS;
        else if(ident.toString().equals("COUNT"))
          extensiblePred = AGG_COUNT;
        else if(ident.toString().equals("SUM"))
          extensiblePred = AGG_SUM;
        else if(ident.toString().equals("AVG"))
          extensiblePred = AGG_AVG;
        else if(ident.toString().equals("MIN"))
          extensiblePred = AGG_MIN;
        else if(ident.toString().equals("MAX"))
          extensiblePred = AGG_MAX;

        retVal = new AExpNode(ident.toString(), AExpNode.AOPER_TYPE_FUNCCALL,
                              Attribute.TYPE_STRING);

        // Process function related stuff
        openPar++;
        do
        { ident.append((char)eTok.ttype);
          eTok.nextToken();
          if ( extensiblePred == AGG_COUNT && eTok.ttype == '*')
          { eTok.nextToken();
            ident.append('*');
          }
          else if ( eTok.ttype != ')')
          { funcArg = prsAExp();
            ident.append(funcArg.getStringRep());
            retVal.setFuncArg(funcArg);
          }
        } while ( eTok.ttype == ',');

        if( eTok.ttype != ')')
        { // VARCHAR2(n BYTE) or VARCHAR2(n CHAR)
          if(ident.toString().startsWith("VARCHAR2(") &&
             eTok.ttype == StreamTokenizer.TT_WORD &&
             (eTok.sval.toUpperCase().equals("BYTE") ||
             eTok.sval.toUpperCase().equals("CHAR")))
          { ident.append(" " + eTok.sval.toUpperCase());
            eTok.nextToken();
          }
          if( eTok.ttype != ')')
          { openPar = 0;
            throw new ParenMismatch();
          }
        }
        ident.append((char)eTok.ttype);
        eTok.nextToken();
        openPar--;

        // for a function symbol table entry
        if (! retVal.funcSupported() && aSet != null)
        { fident = aSet.getAttribute(ident.toString());
          if(fident != null)
            retVal = new AExpNode(ident.toString(), AExpNode.AOPER_TYPE_TOKEN, fident.attrType);
        }
        retVal.setStringRep(ident.toString());

      } // end of processing functions
      // Handle interval datatype
      else if(ident.toString().equalsIgnoreCase("INTERVAL"))
      { StringBuffer ivlStr = new StringBuffer("INTERVAL");

        if(eTok.ttype != '\'')
        { Assert(false, "unrecognized INTERVAL syntax Q " +
                  eTok.ttype);
        }
        ivlStr.append(" " + eTok.getSQLLiteral() + " ");
        eTok.nextToken();
        if(eTok.ttype != StreamTokenizer.TT_WORD)
        { Assert(false, "unrecognized INTERVAL syntax W " +
                  eTok.ttype);
        }
        if ( ! eTok.sval.equalsIgnoreCase("YEAR") &&
             ! eTok.sval.equalsIgnoreCase("MONTH") &&
             ! eTok.sval.equalsIgnoreCase("DAY") &&
             ! eTok.sval.equalsIgnoreCase("HOUR") &&
             ! eTok.sval.equalsIgnoreCase("MINUTE") &&
             ! eTok.sval.equalsIgnoreCase("SECOND"))
        { Assert(false, "unsupported INTERVAL syantax:" +
                  currExp + ":");
        }
        ivlStr.append(eTok.sval);

        retVal = new AExpNode(ivlStr.toString(), AExpNode.AOPER_TYPE_FUNCCALL,
                              Attribute.TYPE_OTHER);
        retVal.setStringRep(ivlStr.toString());

        eTok.nextToken();
      }

      else // this may be a numeric literal (ident would start with a number
           //  or it is a column/attribute reference.
      {
         if ( ( ident.charAt(0) >= '0' && ident.charAt(0) <= '9' ) ||
              ident.charAt(0) == '.' )
         { String literal = ident.toString();
           int itmp;

           try
           { // init to null value - invalid number
             retVal = null;
             itmp = literal.indexOf('.');
             if (itmp < 0)
               Integer.parseInt(literal);
             else
               Float.parseFloat(literal);
             retVal = new AExpNode(literal, AExpNode.AOPER_TYPE_LITERAL, Attribute.TYPE_NUMBER);
           } catch(NumberFormatException nfe)
           {}
         }
         // Check if this is a date or a timestamp
         else if (ident.toString().equalsIgnoreCase("SYSDATE"))
           retVal = new AExpNode(ident.toString(), AExpNode.AOPER_TYPE_FUNCCALL,
                                 Attribute.TYPE_DATE);
         else if (ident.toString().equalsIgnoreCase("SYSTIMESTAMP"))
           retVal = new AExpNode(ident.toString(), AExpNode.AOPER_TYPE_FUNCCALL,
                                 Attribute.TYPE_TIMESTAMP);
         else if (ident.toString().equalsIgnoreCase("NULL"))
           retVal = new AExpNode("NULL", AExpNode.AOPER_TYPE_LITERAL, Attribute.TYPE_NUMBER);
         else if(aSet != null)
         { fident = aSet.getAttribute(ident.toString());
           if(fident != null)
             retVal = new AExpNode(ident.toString(), AExpNode.AOPER_TYPE_TOKEN, fident.attrType);
         }
         if(retVal==null)
           retVal = new AExpNode(ident.toString(), AExpNode.AOPER_TYPE_TOKEN, 0);
         retVal.setStringRep(ident.toString());
      }
    }
    // a number delivered as a sequence of digit tokens
    else if ( ( eTok.ttype >= '0' && eTok.ttype <= '9' ) ||
              eTok.ttype == '.' )
    { StringBuffer num = new StringBuffer();
      do
      { num.append((char)eTok.ttype);
        eTok.nextToken();
      } while ( ( eTok.ttype >= '0' && eTok.ttype <= '9' ) ||
                eTok.ttype == '.' );
      retVal = new AExpNode(num.toString(), AExpNode.AOPER_TYPE_LITERAL, Attribute.TYPE_NUMBER);
      retVal.setStringRep(num.toString());
    }
    if(unaryNegate)
    { String strRep = "-" + retVal.getStringRep();
      retVal = new AExpNode(AExpNode.AOPER_TYPE_NEGATE, retVal, null);
      retVal.setStringRep(strRep);
    }

    if(retVal == null)
      Assert(false, "invalid syntax");

    return retVal;
  }

  public static void main(String [] arg)
  {
  String result =  ExpParser.transformAExp("this--is--invalid");
  System.out.println(result);
  }
}
