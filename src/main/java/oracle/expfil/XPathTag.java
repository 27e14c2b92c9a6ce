package oracle.expfil;

import oracle.expfil.exceptions.UnrecoverableError;

public class XPathTag {
  public int attrId;
  String tagName;
  int    tagFlag;
  
  // A tag is either an element or an attribute; for an attribute,
  // tagName has the form element@attribute and is split into
  // elemName and attrName. The filter type sets one of the FIL_ flags.
  
  public static final int IS_ELEMENT = 1;
  public static final int IS_ATTRIBUTE = 2;
  
  public static final int FIL_POSITIONAL = 4;
  public static final int FIL_INT_VALUE =  8;
  public static final int FIL_CHAR_VALUE = 16; 
  public static final int FIL_DATE_VALUE = 32; 

  String elemName;
  String attrName;
  
  /**
   * For "XML ATTRIBUTE" the name must contain '@'. Otherwise substring(0, -1) throws
   * StringIndexOutOfBoundsException.
   */
  public XPathTag(String tagName, int attrId, String tagType, String filterType) {
    this.tagName=tagName;
    this.attrId=attrId;
    this.tagFlag=0;
    if (tagType.equals("XML ATTRIBUTE")) {
      setFlag(IS_ATTRIBUTE);
      elemName=tagName.substring(0, tagName.indexOf('@'));
      attrName=tagName.substring(tagName.indexOf('@')+1);
    }
    else setFlag(IS_ELEMENT);

    // An unknown filter type throws after the kind flag is already set.
    if (filterType.equals("POSITIONAL")) setFlag(FIL_POSITIONAL);
    else if (filterType.equals("CHAR VALUE")) {
     setFlag(FIL_CHAR_VALUE);
    }
    else if (filterType.equals("INT VALUE")) {
     setFlag(FIL_INT_VALUE);
    }
    else if (filterType.equals("DATE VALUE")) {
      setFlag(FIL_DATE_VALUE);
    }
    else {
      throw new UnrecoverableError("Invalid filter type for XPath tag -" + tagName);
    }
  }
  
  public void setFlag(int flag) {
    // The flags are distinct bits, so an attribute tag with an INT filter holds 2|8 = 10.
    tagFlag |= flag;
  }
  
  public boolean isFlagSet(int flag) {
    return ((tagFlag & flag) > 0);
  }
}
