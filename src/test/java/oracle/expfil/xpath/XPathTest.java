/*
 * Tests the XPath side of the expression filter: reading tag values from an XML document into
 * per-tag lists, parsing XPath expressions into tag predicates, and building an index whose XPath
 * attributes fill predicate-table slots. tagValues registers five tags of attribute DOC under an
 * index number and reads them back through XPathFilter.getTagsArray. tags parses one expression
 * and walks the resulting tag list. The last test builds an index with Host.index and runs
 * ExpfilIndex.createEFIndex. Each test uses its own index number or name because the mapping rows
 * are never cleared.
 */
package oracle.expfil.xpath;

import static oracle.expfil.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.expfil.ExpfilIndex;
import oracle.expfil.xpath.types.EfXptaginfo;
import oracle.sql.CLOB;

import org.junit.jupiter.api.Test;

public class XPathTest {

  @Test
  public void getTagsArrayReadsTagValuesFromADocument() throws Exception {
    // The printed type is the property stored by tagValues, e.g. 0x08 | 0x20 = 40 for flight. The
    // four lists are positions, text, numbers and dates. 12/24/26 is read as 2026-12-24.
    assertEquals(Arrays.asList("flight 40 [2, 2] [] [] []", "flight@airline 144 [] [Delta, United] [] []",
                               "dest 136 [] [SFO, JFK] [] []", "seats 264 [] [] [120] []",
                               "departs 520 [] [] [] [2026-12-24 00:00:00.0]"),
                 tagValues(400, "<flights><flight airline=\"Delta\"><dest>SFO</dest><seats>120</seats>"
                                + "<departs>12/24/26</departs></flight><flight airline=\"United\">"
                                + "<dest>JFK</dest></flight></flights>"));
    // With 101 dest elements, all 101 values are kept in the text list.
    StringBuffer doc = new StringBuffer("<flights>");
    for (int i = 0; i < 101; i++) {
      doc.append("<dest>SFO</dest>");
    }
    assertEquals("dest 136 [] " + Collections.nCopies(101, "SFO") + " [] []",
                 tagValues(403, doc + "</flights>").get(2));
  }

  @Test
  public void tagsLocatorMarksABadNumberOrDateAndABadDocument() throws Exception {
    // A number or date that can't be read sets that tag's type to -1 and leaves its lists empty;
    // other tags keep their values.
    assertEquals(Arrays.asList("flight 40 [2] [] [] []", "flight@airline 144 [] [Delta] [] []",
                               "dest 136 [] [SFO] [] []", "seats -1 [] [] [] []", "departs -1 [] [] [] []"),
                 tagValues(401, "<flights><flight airline=\"Delta\"><dest>SFO</dest><seats>many</seats>"
                                + "<departs>soon</departs></flight></flights>"));
    // A document that isn't well-formed sets every tag to -1.
    assertEquals(Arrays.asList("flight -1 [] [] [] []", "flight@airline -1 [] [] [] []",
                               "dest -1 [] [] [] []", "seats -1 [] [] [] []", "departs -1 [] [] [] []"),
                 tagValues(402, "<flights><flight>"));
  }

  @Test
  public void parserFindsPositionsNamespacesAndIncompleteTags() throws Exception {
    // Tags are listed newest first; the // step gives b position constraint 5, where / gives 1.
    assertEquals(Arrays.asList("b 2 5 null 0", "a 1 1 null 0"), tags("/a//b"));
    assertEquals(Arrays.asList("b 2 1 null 0", "ns:a 1 1 null 0"), tags("/ns:a/b"));
    // An attribute step is reported as element@attribute with flag 2.
    assertEquals(Arrays.asList("b@c 3 1 null 2", "b 2 1 null 0", "a 1 1 null 0"), tags("/a/b/@c"));
    // Tags named in a predicate keep their constant as written, quotes included, and get flag 1.
    assertEquals(Arrays.asList("d 2 1 null 0", "c 2 1 \"y\" 1", "b 2 1 'x' 1", "a 1 1 null 0"),
                 tags("/a[b='x' or c=\"y\"]/d"));
    assertEquals(Arrays.asList("c 3 1 \"z\" 8", "a 1 1 null 0"), tags("/a/*/c[text()=\"z\"]"));
    // p inside number() and q inside q + 1 get flag 4 and no constant. r >= 3 gets neither
    // constant nor flag. . = 5 puts 5 on tag a.
    assertEquals(Arrays.asList("r 2 1 null 0", "q 2 1 null 4", "p 2 1 null 4", "a 1 1 5 0"),
                 tags("/a[number(p) > 5 and q + 1 = 2 and r >= 3 and . = 5]"));
    assertEquals(Arrays.asList("c 2 5 null 0", "b 1 5 null 0", "a 1 1 null 0"), tags("/a/ancestor::b/c"));
    // An unclosed predicate fails to parse and is reported as the single entry 'syntax error'.
    assertEquals(Arrays.asList("syntax error"), tags("/a["));
  }

  @Test
  public void createEFIndexBindsXPathTagsToTheirSlots() throws Exception {
    // Four XPath attributes of DOC, the last qualified by a namespace URI. There is one expression
    // per TRIPS_ET row, and the last has an unclosed predicate.
    index("TRIPS", new String[][] {{"flight", "DOC", "XML ELEMENT", "POSITIONAL"},
                                   {"flight@airline", "DOC", "XML ATTRIBUTE", "CHAR VALUE"},
                                   {"dest", "DOC", "XML ELEMENT", "CHAR VALUE"},
                                   {"urn:f:flight", "DOC", "XML ELEMENT", "POSITIONAL"}},
          "extract(DOC, '/flight[@airline=\"Delta\" and dest=\"SFO\"]') is not null",
          "existsNode(DOC, '//flight[dest=\"SFO\" or dest=\"JFK\"]') = 1",
          "extract(DOC, '/ns:flight', 'xmlns:ns=\"urn:f\"') is not null",
          "extract(DOC, '/flight[') is not null");
    assertNull(ExpfilIndex.createEFIndex("SCOTT", "TRIPS"));
    List<String> slots = new ArrayList<String>();
    for (String row : predicates("TRIPS")) {
      // Keeps the text after the first ' |' of each row, dropping the leading columns before the
      // slot values.
      slots.add(row.substring(row.indexOf(" |") + 2));
    }
    // Each attribute has an op and a constant column, followed by the compiled set, which is
    // 99(EXTPRED {XML}) in every row here. The // expression fills only the flight slot, with 5,
    // the namespaced one fills the fourth attribute, and the bad expression fills none.
    assertEquals(Arrays.asList("1|1|1|Delta|1|SFO|null|null|99(EXTPRED {XML})",
                               "5|1|null|null|null|null|null|null|99(EXTPRED {XML})",
                               "null|null|null|null|null|null|1|1|99(EXTPRED {XML})",
                               "null|null|null|null|null|null|null|null|99(EXTPRED {XML})"), slots);
  }

  // Each tag of index idx, attribute DOC, as name, type and its lists, after reading the document.
  private static List<String> tagValues(int idx, String doc) throws Exception {
    String[] names = {"flight", "flight@airline", "dest", "seats", "departs"};
    // Each property is a bit sum that getTagsArray reports back as the type, e.g. 0x10 | 0x80 =
    // 144 for flight@airline, or -1 on bad input.
    int[] types = {0x08 | 0x20, 0x10 | 0x80, 0x08 | 0x80, 0x08 | 0x100, 0x08 | 0x200};
    for (int i = 0; i < names.length; i++) {
      sql("INSERT INTO EXFSYS.EXF$PREDATTRMAP (PTIDXOBJ#, PTATTRID, PTATTRSEXP, PTATTRPROP, XMLTATTR)"
          + " VALUES (?, ?, ?, ?, 'DOC')", idx, i + 1, names[i], types[i]);
    }
    List<String> tags = new ArrayList<String>();
    // The document is passed as a CLOB; each returned tag carries its name, type and four value
    // lists.
    for (EfXptaginfo tag : XPathFilter.getTagsArray(idx, "DOC", new CLOB(doc)).getArray()) {
      tags.add(tag.getTagName() + " " + tag.getType() + " " + Arrays.toString(tag.getPoslst().getArray())
               + " " + Arrays.toString(tag.getVarclst().getArray()) + " " + Arrays.toString(tag.getNumblst().getArray())
               + " " + Arrays.toString(tag.getDatelst().getArray()));
    }
    return tags;
  }

  // The tags of an XPath expression, newest first: name, position, constraint, constant, flags.
  private static List<String> tags(String xpath) {
    XPathParser parser = new XPathParser(new StringReader(xpath));
    parser.disable_tracing();
    List<String> tags = new ArrayList<String>();
    try {
      // A parse error returns early, so no partial tag list is read.
      parser.XPath();
    } catch (XPParseException xpe) {
      return Arrays.asList("syntax error");
    }
    // The tags are linked through andTag, newest first.
    for (TagNode tn = parser.getTagList(); tn != null; tn = tn.andTag) {
      TagPredicate p = tn.predicate;
      tags.add((p.tagNmSpc == null ? "" : p.tagNmSpc + ":") + p.tagName + " " + p.tagPos + " "
               + p.posConstr + " " + p.tagConst + " " + p.tagFlag);
    }
    return tags;
  }
}
