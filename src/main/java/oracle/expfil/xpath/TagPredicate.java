/*
 * Holds one tag test from an XPath predicate: the tag name and optional prefix, a position with
 * its constraint code, the constant it is compared to, and bit flags that the query methods read.
 */
package oracle.expfil.xpath;

/**
 * Simple tag predicate.
 */

public class TagPredicate {
  String      tagNmSpc;            
  String      tagName = "";        
  int         tagFlag;             

  static final int TAG_INCOMPLETE  = 0x0001;
  static final int TAG_IS_ATTRIBUTE= 0x0002;
  static final int TAG_W_CMPLX_LHS = 0x0004;
  static final int TAG_IS_TEXTFUNC = 0x0008;

  int         tagPos;               
  int         posConstr;            

  static final int POS_EQUAL       = 0x0001;    
  static final int POS_GTREQ       = 0x0005;    

  String      tagConst;             

  public TagPredicate()
  {
    super();
    tagNmSpc = null;
  }

  boolean isComplete ()
  {
    return (tagFlag & TAG_INCOMPLETE) <= 0;
  }

  boolean isAttribute ()
  {
    return (tagFlag & TAG_IS_ATTRIBUTE) > 0;
  }

  boolean isIndexable ()
  {
    return (tagFlag & TAG_W_CMPLX_LHS) <= 0;
  }

  boolean isTextPred ()
  {
    return (tagFlag & TAG_IS_TEXTFUNC) > 0;
  }

  void setFlag (int flag)
  {
    tagFlag |= flag;
  }

  /**
   * Clears the bit by subtraction only when it is set, so a second call cannot reach into other
   * bits.
   */
  void setTagComplete ()
  {
    if ((tagFlag & TAG_INCOMPLETE) > 0)
      tagFlag -= TAG_INCOMPLETE;
  }
}
