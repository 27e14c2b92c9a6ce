/*
 * Links predicates into AND and OR chains: a head node points through andPred or orPred to its
 * members, each of which is a leaf holding a Predicate or a nested head. compile walks a chain and
 * emits postfix instructions into a list shared with the predicates.
 */
package oracle.expfil.sql;

import java.util.ArrayList;

import oracle.expfil.exceptions.UnrecoverableError;

public class PredicateNode
{
  /**
   * Link to the next member of the chain; in a head node it points to the first member.
   */
  public PredicateNode orPred=null;
  public PredicateNode andPred=null;
  public Predicate predicate;
  public int type;
  public static final int FOR_PRED=1;
  public static final int AND_HEAD=2;
  public static final int OR_HEAD=3;
  
  public PredicateNode(int type)
  {
    this.type=type;
    // Only leaf nodes get a Predicate; head nodes keep predicate null.
    if (type==FOR_PRED)
      predicate=new Predicate();
  }
  
  public PredicateNode getClone()
  {
    PredicateNode pn=new PredicateNode(this.type);
    // The clone shares the same Predicate object and starts with no links.
    pn.predicate=this.predicate;
    return pn;
  }
  
  /**
   * For an AND chain a, b, c this emits a b BOOL_AND_OF c BOOL_AND_OF: each member after the first
   * is followed by its combining instruction.
   */
  public void compile(ArrayList<CSInstr> instrSet)
  {
    // a single error instruction means compilation already failed
    if ( instrSet.size() == 1 && instrSet.get(0).getInstrType() == CSInstr.DYNAMIC_EVAL )
      return ;
    
    if (instrSet==null)
      throw new UnrecoverableError("Invalid Compile Context");
    if (type==FOR_PRED)
    {
      predicate.compile(instrSet);
    }
    else if (type==AND_HEAD)
    {
      // A head must have at least one member; the first one is compiled without a combining
      // instruction.
      PredicateNode nextPred=this.andPred;
      nextPred.compile(instrSet);
      
      while (nextPred.andPred!=null)
      {
        nextPred=nextPred.andPred;
        nextPred.compile(instrSet);
        // After a failure the list holds only the error instruction, so nothing more is appended.
        if ( instrSet.size() == 1 && instrSet.get(0).getInstrType() == CSInstr.DYNAMIC_EVAL )
          return ;
        instrSet.add(new CSInstr(CSInstr.BOOL_AND_OF,null));
      }
    }
    else if (type==OR_HEAD)
    {
      PredicateNode nextPred=this.orPred;
      nextPred.compile(instrSet);
      while (nextPred.orPred!=null)
      {
        nextPred=nextPred.orPred;
        nextPred.compile(instrSet);
        if ( instrSet.size() == 1 && instrSet.get(0).getInstrType() == CSInstr.DYNAMIC_EVAL )
          return ;
        instrSet.add(new CSInstr(CSInstr.BOOL_OR_OF,null));
      }
    }
  }
}
