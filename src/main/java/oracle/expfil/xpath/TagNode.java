package oracle.expfil.xpath;

/**
 * One tag found in an XPath expression. Tags are chained through andTag, newest first.
 */
class TagNode {
  TagPredicate predicate = new TagPredicate();
  TagNode      andTag;
}
