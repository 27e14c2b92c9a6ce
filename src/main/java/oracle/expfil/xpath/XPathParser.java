package oracle.expfil.xpath;

import java.io.IOException;
import java.io.Reader;

/**
 * Finds the tags of an XPath expression: each element or attribute named on its path, with its
 * position in the document and, from the predicates, the constant it is compared with.
 * <p>
 * An element named at depth n (the root element is 1) gives a tag at position n, a minimum once a
 * '//' came before it. An attribute gives the tag element@attribute one level below its element.
 * In a predicate, a child, attribute, text() or '.' compared with '=' to a literal gets that
 * literal, as written, as the tag's constant. Tags named in a predicate with 'or' stay incomplete.
 */
public class XPathParser
{
  private Reader   input;
  private boolean  tracing = true;
  private LocPath  locPath;

  private String   text;
  private int      pos;
  private String   tok;                      // current token, null at the end of the input
  private boolean  sawOr;                    // an 'or' in the predicate being parsed
  private int      nesting;                  // depth inside function arguments and parentheses

  // A term of a predicate, with the tag it names and the literal it is, if any.
  private static class Operand
  {
    TagNode tag;
    String  literal;
    boolean complex;
  }

  public XPathParser(Reader stream)
  {
    ReInit(stream);
  }

  public void ReInit(Reader stream)
  {
    input = stream;
    locPath = null;
  }

  public void disable_tracing()
  {
    tracing = false;
  }

  /**
   * The tags of the last parse, newest first.
   */
  public TagNode getTagList()
  {
    return (locPath == null) ? null : locPath.topTag;
  }

  /**
   * Parses the whole input as a location path. A path that does not start with '/' starts at the
   * document node too.
   */
  public void XPath() throws XPParseException
  {
    StringBuffer sb = new StringBuffer();
    int c;

    try
    {
      while ((c = input.read()) != -1)
        sb.append((char) c);
    }
    catch (IOException ioe)
    {
      throw new XPParseException(ioe.getMessage());
    }
    text = sb.toString();
    pos = 0;
    nesting = 0;
    locPath = new LocPath();
    next();

    TagNode tag = null;
    if (!is("/") && !is("//"))
      tag = step(locPath, null);
    while (is("/") || is("//"))
    {
      if (is("//"))
        locPath.currPosConstr = TagPredicate.POS_GTREQ;
      next();
      tag = step(locPath, tag);
    }
    if (tok != null)
      throw new XPParseException("Unexpected token " + tok + " in " + text);

    if (tracing)
    {
      System.out.println("XPath : " + text);
      locPath.printPath();
    }
  }

  /**
   * Parses one step from the position of lp and returns the tag it names: the element or attribute
   * tag, or ctxTag for '.', self:: and text(). Tags go into lp.
   */
  private TagNode step(LocPath lp, TagNode ctxTag) throws XPParseException
  {
    String  axis = "child";
    TagNode tag = null;

    if (is("."))
    {
      next();
      return ctxTag;
    }
    if (is(".."))
    {
      next();
      lp.currPosition--;
      lp.setCtxElem("", null);
      return null;
    }
    if (is("@"))
    {
      axis = "attribute";
      next();
    }
    else if (isName() && text.startsWith("::", pos))
    {
      axis = tok;
      next();
      next();
    }

    String prefix = null;
    String name = tok;
    if (!isName() && !is("*"))
      throw new XPParseException("Name expected instead of " + tok + " in " + text);
    next();
    if (is(":"))
    {
      next();
      prefix = name;
      name = tok;
      if (!isName() && !is("*"))
        throw new XPParseException("Name expected after " + prefix + ": in " + text);
      next();
    }

    // node tests: text() names the context element's text, node() any node one level down
    if (is("(") && prefix == null)
    {
      next();
      expect(")");
      if (!name.equals("node"))
      {
        if (name.equals("text") && ctxTag != null)
          ctxTag.predicate.setFlag(TagPredicate.TAG_IS_TEXTFUNC);
        return ctxTag;
      }
      name = "*";
    }

    if (axis.equals("attribute"))
    {
      if (!name.equals("*"))
      {
        tag = addTag(lp, (prefix != null) ? prefix : lp.getCtxNmspc(),
                     lp.getCtxElem() + "@" + name);
        tag.predicate.tagPos++;
        tag.predicate.setFlag(TagPredicate.TAG_IS_ATTRIBUTE);
      }
      return tag;
    }
    if (axis.equals("self"))
      return ctxTag;
    if (axis.equals("parent"))
    {
      lp.currPosition--;
      lp.setCtxElem("", null);
      return null;
    }
    if (axis.startsWith("descendant"))
    {
      lp.currPosConstr = TagPredicate.POS_GTREQ;
      if (axis.equals("descendant-or-self"))
        lp.currPosition--;
    }
    else if (!axis.equals("child"))
    {
      // ancestor, following, preceding, ...: only the least depth of an element is known
      lp.setFlag(LocPath.AMBIGLOC);
      lp.currPosConstr = TagPredicate.POS_GTREQ;
      lp.currPosition = 0;
    }

    lp.currPosition++;
    if (name.equals("*"))
      lp.setCtxElem("", null);
    else
    {
      tag = addTag(lp, prefix, name);
      lp.setCtxElem(name, prefix);
    }
    while (is("["))
      predicate(lp, tag);
    return tag;
  }

  // A new tag at the current position of lp, named prefix:name.
  private TagNode addTag(LocPath lp, String prefix, String name)
  {
    TagNode tn = new TagNode();

    lp.insertTag(tn);
    if (prefix != null && prefix.length() > 0)
    {
      lp.appendTopTagName(prefix, false);
      lp.appendTopTagName(name, true);
    }
    else
      lp.appendTopTagName(name, false);
    lp.setTopTagPos();
    return tn;
  }

  private void predicate(LocPath ctx, TagNode ctxTag) throws XPParseException
  {
    TagNode mark = locPath.topTag;
    boolean outerOr = sawOr;

    sawOr = false;
    next();
    expr(ctx, ctxTag);
    expect("]");
    if (sawOr)
    {
      locPath.setFlag(LocPath.HAS_OR);
      for (TagNode tn = locPath.topTag; tn != mark; tn = tn.andTag)
        tn.predicate.setFlag(TagPredicate.TAG_INCOMPLETE);
    }
    sawOr = outerOr;
  }

  // expr := comparison (('and' | 'or') comparison)*
  private Operand expr(LocPath ctx, TagNode ctxTag) throws XPParseException
  {
    Operand first = comparison(ctx, ctxTag);

    while (is("and") || is("or"))
    {
      if (is("or"))
        sawOr = true;
      next();
      comparison(ctx, ctxTag);
    }
    return first;
  }

  private Operand comparison(LocPath ctx, TagNode ctxTag) throws XPParseException
  {
    Operand left = operand(ctx, ctxTag);

    if (is("=") || is("!=") || is("<") || is("<=") || is(">") || is(">="))
    {
      boolean equal = is("=");
      next();
      Operand right = operand(ctx, ctxTag);
      if (left.tag != null && left.complex)
        left.tag.predicate.setFlag(TagPredicate.TAG_W_CMPLX_LHS);
      else if (left.tag != null && equal && right.literal != null && nesting == 0)
        left.tag.predicate.tagConst = right.literal;
    }
    return left;
  }

  // operand := primary (('+' | '-' | '*' | 'div' | 'mod') primary)*
  private Operand operand(LocPath ctx, TagNode ctxTag) throws XPParseException
  {
    Operand opnd = primary(ctx, ctxTag);

    while (is("+") || is("-") || is("*") || is("div") || is("mod"))
    {
      next();
      Operand right = primary(ctx, ctxTag);
      if (opnd.tag == null)
        opnd.tag = right.tag;
      opnd.literal = null;
      opnd.complex = true;
    }
    return opnd;
  }

  private Operand primary(LocPath ctx, TagNode ctxTag) throws XPParseException
  {
    Operand opnd = new Operand();

    if (tok == null)
      throw new XPParseException("Unexpected end of " + text);
    if (is("-"))
    {
      next();
      opnd = primary(ctx, ctxTag);
      if (opnd.literal != null)
        opnd.literal = "-" + opnd.literal;
      else
        opnd.complex = true;
    }
    else if (tok.charAt(0) == '\'' || tok.charAt(0) == '"' || Character.isDigit(tok.charAt(0)))
    {
      opnd.literal = tok;
      next();
    }
    else if (is("(") || (isName() && text.startsWith("(", pos) && !isNodeType(tok)))
    {
      // a function call or a parenthesised expression: its tags get no constant
      if (!is("("))
        next();
      next();
      nesting++;
      if (!is(")"))
      {
        opnd.tag = expr(ctx, ctxTag).tag;
        while (is(","))
        {
          next();
          expr(ctx, ctxTag);
        }
      }
      nesting--;
      expect(")");
      opnd.complex = true;
    }
    else
    {
      // a location path relative to the context step
      LocPath rel = new LocPath(ctx.currPosition, ctx.currPosConstr);
      rel.setCtxElem(ctx.getCtxElem(), ctx.getCtxNmspc());
      opnd.tag = step(rel, ctxTag);
      while (is("/") || is("//"))
      {
        if (is("//"))
          rel.currPosConstr = TagPredicate.POS_GTREQ;
        next();
        opnd.tag = step(rel, opnd.tag);
      }
      moveTags(rel.topTag);
      locPath.setFlag(rel.flags);
    }
    return opnd;
  }

  // Moves a chain of tags into the tag list, oldest first, so the list stays newest first.
  private void moveTags(TagNode tn)
  {
    if (tn == null)
      return;
    moveTags(tn.andTag);
    tn.andTag = null;
    locPath.insertTag(tn);
  }

  private static boolean isNodeType(String name)
  {
    return name.equals("text") || name.equals("node") || name.equals("comment") ||
           name.equals("processing-instruction");
  }

  private boolean is(String s)
  {
    return s.equals(tok);
  }

  private boolean isName()
  {
    return tok != null && (Character.isLetter(tok.charAt(0)) || tok.charAt(0) == '_');
  }

  private void expect(String s) throws XPParseException
  {
    if (!is(s))
      throw new XPParseException("Expecting " + s + " instead of " + tok + " in " + text);
    next();
  }

  // Reads the next token: a literal, a number, a name, or a one or two character symbol.
  private void next() throws XPParseException
  {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
      pos++;
    if (pos >= text.length())
    {
      tok = null;
      return;
    }

    int  start = pos;
    char c = text.charAt(pos);
    if (c == '\'' || c == '"')
    {
      pos = text.indexOf(c, pos + 1) + 1;
      if (pos == 0)
        throw new XPParseException("Unterminated literal in " + text);
    }
    else if (Character.isDigit(c))
    {
      while (pos < text.length() &&
             (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
        pos++;
    }
    else if (Character.isLetter(c) || c == '_')
    {
      while (pos < text.length() &&
             (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' ||
              text.charAt(pos) == '-' || text.charAt(pos) == '.'))
        pos++;
    }
    else if (text.startsWith("//", pos) || text.startsWith("..", pos) ||
             text.startsWith("::", pos) || text.startsWith("!=", pos) ||
             text.startsWith("<=", pos) || text.startsWith(">=", pos))
      pos += 2;
    else
      pos++;
    tok = text.substring(start, pos);
  }
}
