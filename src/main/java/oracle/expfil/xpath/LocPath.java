/*
 * Builds a location path as a stack of tag nodes. insertTag pushes each new TagNode in front,
 * linked through andTag, so topTag is always the newest tag and the other methods edit its
 * predicate. setTopTagPos copies the position and constraint held here into that top predicate,
 * and flags records path-wide bits such as HAS_OR.
 */
package oracle.expfil.xpath;

class LocPath {
  int        flags;                           
  String     ctxElem;                         
  String     ctxNamespc;                      

  static final int HAS_OR     = 1;            
  static final int AMBIGLOC   = 2;             

  int currPosition;                           
  int currPosConstr = TagPredicate.POS_EQUAL; 
  TagNode topTag;                              


  LocPath()
  {
    super();
    currPosition = 0;
    currPosConstr = TagPredicate.POS_EQUAL;
    ctxElem = "";
    ctxNamespc = "";
    topTag = null;
  }

  LocPath(int pos)
  {
    super();
    currPosition = pos;
    currPosConstr = TagPredicate.POS_EQUAL;
    ctxElem = "";
    topTag = null;
  }

  LocPath(int pos, int cnstr)
  {
    super();
    currPosition = pos;
    currPosConstr = cnstr;
    ctxElem = "";
    topTag = null;
  }

  void setCtxElem(String ctxElem, String ctxNmspc)
  {
    this.ctxElem = ctxElem;
    this.ctxNamespc = ctxNmspc;
  }

  String getCtxElem()
  {
    return ctxElem;
  }

  String getCtxNmspc()
  {
    return ctxNamespc;
  }

  /**
   * Works because every flag is a positive bit, so a nonzero AND is above zero.
   */
  boolean isFlagSet (int flagVal)
  {
    return (flags & flagVal) > 0;
  }

  void setFlag (int flagVal)
  {
    flags |= flagVal;
  }

  /**
   * Requires a tag to have been inserted first; with topTag null this throws NullPointerException.
   */
  void setTopTagPos()
  {
    topTag.predicate.tagPos = currPosition;
    topTag.predicate.posConstr = currPosConstr;
  }

  /**
   * With afterNS, the text read so far becomes the namespace prefix: name "a" then suffix "b"
   * gives prefix "a" and name "b". Otherwise the suffix is appended, so "a" plus "b" gives "ab".
   */
  void appendTopTagName (String sfxname, boolean afterNS)
  {
    if (afterNS)
    {
      topTag.predicate.tagNmSpc = topTag.predicate.tagName;
      topTag.predicate.tagName = sfxname;
    }
    else
      topTag.predicate.tagName += sfxname;
  }

  void insertTag (TagNode tn)
  {
    if (topTag == null)
    {
      topTag = tn;
    }
    else
    {
      tn.andTag = topTag;
      topTag = tn;
    }
  }

  /**
   * Prints from the newest tag to the oldest, since insertTag pushes at the front.
   */
  void printPath()
  {
    TagNode tmpNode = topTag;

    while (tmpNode != null)
    {
      System.out.println("   Tag name : " + tmpNode.predicate.tagName);
      System.out.println("   Tag position : " + tmpNode.predicate.tagPos);
      System.out.println("   Tag pos cnst : " + tmpNode.predicate.posConstr);
      System.out.println("   Tag constant : " + tmpNode.predicate.tagConst);
      System.out.println("   Tag flags : " + tmpNode.predicate.tagFlag);
      System.out.println(" ");
      tmpNode = tmpNode.andTag;
    }
  }
}
