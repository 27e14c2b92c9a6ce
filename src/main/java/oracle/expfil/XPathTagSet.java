/*
 * Stores XPath tags keyed by tag name for lookup, and counts each addTag call.
 */
package oracle.expfil;

import java.util.Hashtable;

public class XPathTagSet {
  Hashtable tagTable=new Hashtable();
  int tagCount=0;
  
  
  public void addTag(XPathTag tag) {
    tagTable.put(tag.tagName,tag);
    // A repeated name replaces the stored tag but still raises the count.
    tagCount++;
    }
  
  
  public XPathTag getTag(String name) {
    XPathTag tag;
    tag=(XPathTag)tagTable.get(name);
    return tag;
  }
  
  public int getCount() {
    return tagCount;
    }
}
