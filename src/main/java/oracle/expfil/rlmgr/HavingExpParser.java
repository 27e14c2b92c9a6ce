/*
 * Parses a condition text and walks the resulting predicate tree as an OR of AND groups, returning
 * one at a time the predicates flagged AGGR_PREDICATE. The constructor parses, startScan places
 * the cursor, and nextAggrPred advances it through getNextNode until it returns null. scanAndHead
 * (current disjunct) and scanNode (current predicate) are shared cursor state, so only one scan
 * runs at a time.
 */
package oracle.expfil.rlmgr;

import oracle.expfil.sql.ExpParser;
import oracle.expfil.sql.Predicate;
import oracle.expfil.sql.PredicateNode;

public class HavingExpParser extends ExpParser
{
  PredicateNode scanAndHead;
  PredicateNode scanNode;
  
  public HavingExpParser(String hvgCls)
  {
    super(null);
    parseExpression(hvgCls);
    // Parsing must leave a single root at index 0 of predStack; any other top index is rejected.
    if(topPred != 0)
      throw new RuntimeException("Null Expression");
  }

  // an OR head is a disjunction, an AND head a conjunction
  public void startScan()
  {
    if(predStack[topPred].type == PredicateNode.OR_HEAD)
    {
      // The head's orPred is the first disjunct, either an AND head whose andPred starts its
      // conjuncts or a lone predicate node.
      scanAndHead  = predStack[topPred].orPred;
      if(scanAndHead.type == PredicateNode.AND_HEAD)
        scanNode = scanAndHead.andPred;
      else
        scanNode = scanAndHead;
    }
    else if(predStack[topPred].type == PredicateNode.AND_HEAD)
    {
      scanAndHead = predStack[topPred];
      scanNode = scanAndHead.andPred;
    }
    else
    {
      // A lone predicate has no disjunct to move on to, so the scan ends after it.
      scanAndHead  = null;
      scanNode = predStack[topPred];
    }
  }

  public boolean hasDisjunction()
  {
    return predStack[topPred].type == PredicateNode.OR_HEAD;
  }

  // AGGR_PREDICATE marks predicates that contain an aggregate
  public Predicate nextAggrPred()
  {
    // startScan must run first; predicates without AGGR_PREDICATE are skipped.
    while(scanNode != null && !scanNode.predicate.isFlagSet(Predicate.AGGR_PREDICATE))
    {
      getNextNode();
    }
    if(scanNode  == null)
      return null;
    // The cursor moves past the returned predicate so the next call cannot return it again.
    Predicate retVal = scanNode.predicate;
    getNextNode();
    return retVal;
  }		

  private void getNextNode()
  {
    // For "a = 10 or count(*) > 10 or sum(b) < 15", each disjunct's andPred chain ends at once,
    // orPred reaches the next disjunct, and the scan returns the count and sum predicates.
    scanNode = scanNode.andPred;
    if(scanNode == null)
    {
      if(scanAndHead != null)
        scanAndHead = scanAndHead.orPred;
      if(scanAndHead == null)
        scanNode = null;
      else if(scanAndHead.type == PredicateNode.AND_HEAD)
        scanNode = scanAndHead.andPred;
      else
        scanNode = scanAndHead;
    }
  }

  /**
   * Ending a scan only rewinds the cursor.
   */
  public void endScan()
  {
    startScan();
  }

  public static void main(String args[])
  {
    Predicate pred = null;
    HavingExpParser hep = new HavingExpParser("a = 10 or count(*) > 10 or sum(b) < 15");
    for(hep.startScan();(pred=hep.nextAggrPred())!=null;)
    {
      System.out.println("predicate " + pred.reproduce());
    }
    hep = new HavingExpParser("min(a) < 5 and a = 10 and (c > 10 and count(*)   > 10 or c > 10 and sum(b) < 15) or avg(d) = 2");
    for(hep.startScan();(pred=hep.nextAggrPred())!=null;)
    {
      System.out.println("predicate " + pred.reproduce());
    }
  }	
    

}
