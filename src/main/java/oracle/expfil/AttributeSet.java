/*
 * Holds Attribute objects keyed by name, together with a running count and the scan statistics
 * counters that other classes read and write directly.
 */
package oracle.expfil;

import java.util.Hashtable;
import java.util.Iterator;

public class AttributeSet{

  Hashtable attrTable;

  private boolean hasTextAttrs;

  int attrCount;

  public int statsNumExp = 0;//Number of expressions scanned

  public int statsNumPreds = 0;

  public int statsSprExp = 0;

  public int statsSprPred = 0;

  public AttributeSet(){
    attrTable = new Hashtable();
    attrCount = 0;
    hasTextAttrs = false;
   
  }

  public void addAttribute(Attribute attr){
    attrTable.put(attr.attrName, attr);
    // Only ids below 500 raise the count, and callers such as the index loader also adjust
    // attrCount themselves.
    if(attr.attrId < 500) attrCount++;
    // Nothing shown clears this flag once a TYPE_TEXT attribute has been added.
    if(attr.attrType == Attribute.TYPE_TEXT) hasTextAttrs = true;
  }

  public boolean hasTextAttr(){
    return(hasTextAttrs);
  }

  public Attribute getAttribute(String name){
    Attribute attr = (Attribute) attrTable.get(name);
    return(attr);
  }

  public int getCount(){
    return(attrCount);
  }

  public Iterator getAttrIter(){
    return(attrTable.values().iterator());
  }
}
