/*
 * Checks ExpParser and EFTokenizer without a rule set: validating expressions, normalising
 * arithmetic subexpressions, checking action preferences and storage clauses, tokenizing quoted
 * literals, rewriting conditions to disjunctive normal form, and compiling predicates into
 * instruction codes. Routines that report errors as recorded messages are checked by draining the
 * message table with messages() first and reading it after. Others are checked by the exception
 * they throw. dnf and compile each build a new ExpParser, parse one expression and read back the
 * result.
 */
package oracle.expfil.sql;

import static oracle.expfil.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.expfil.Attribute;
import oracle.expfil.AttributeSet;
import oracle.expfil.EFTokenizer;
import oracle.expfil.exceptions.ParenMismatch;
import oracle.expfil.exceptions.UnrecoverableError;

import org.junit.jupiter.api.Test;

public class ExpParserTest {

  @Test
  public void validateExpressionReturnsItOrThrows() {
    String exp = "PRICE < 20000 AND (MODEL = 'Taurus' OR MODEL = 'Focus')";
    // A valid expression comes back as the same String object, not a copy.
    assertSame(exp, ExpParser.validateExpression(exp));
    assertThrows(ParenMismatch.class, () -> ExpParser.validateExpression("PRICE = (1"));
  }

  @Test
  public void transformAExpNormalisesOrRecordsTheError() throws Exception {
    messages();
    // Normalising upper-cases names and drops blanks. Invalid input gives null and records a
    // message with an empty code, so each row reads '=text'.
    assertEquals("PRICE*(1+TAX_RATE)", ExpParser.transformAExp("price * (1 + tax_rate)"));
    assertNull(ExpParser.transformAExp("this--is--invalid"));
    assertNull(ExpParser.transformAExp("f(a"));
    assertEquals(Arrays.asList("=Invalid subexpression this--is--invalid :invalid use of comments in expression",
                               "=Invalid subexpression f(a :mismatched parenthesis"), messages());
  }

  @Test
  public void validateRuleClassActionPreferencesAndStorageClause() throws Exception {
    messages();
    assertEquals("CARID NUMBER, MODEL VARCHAR2(20)", ExpParser.validateRclsActPref("CARID NUMBER, MODEL VARCHAR2(20)"));
    assertEquals("TABLESPACE users PCTFREE 20", ExpParser.validateRclsStorageCls("TABLESPACE users PCTFREE 20"));
    // Invalid input gives null. The action-preference message shows only the first eight
    // characters of the input, then '..'.
    assertNull(ExpParser.validateRclsActPref("CARID NUMBER; MODEL"));
    // LOGGING is rejected, and the message names the token.
    assertNull(ExpParser.validateRclsStorageCls("TABLESPACE users LOGGING"));
    assertEquals(Arrays.asList("=Invalid action preference specification CARID NU.. :invalid token",
                               "=Invalid token in the storage clause :LOGGING"), messages());
  }

  @Test
  public void tokenizerKeepsDoubledQuotesInLiterals() {
    // A doubled quote inside a literal doesn't end it. nextToken returns the quote character as
    // the token type, and getSQLLiteral returns the literal with outer and doubled quotes kept.
    EFTokenizer eft = new EFTokenizer("'it''s' = \"Q\" || 'a''' x");
    assertEquals('\'', eft.nextToken());
    assertEquals("'it''s'", eft.getSQLLiteral());
    assertEquals('=', eft.nextToken());
    assertEquals('"', eft.nextToken());
    assertEquals("\"Q\"", eft.getSQLLiteral());
    // These two calls pass over the || between the literals.
    eft.nextToken();
    eft.nextToken();
    assertEquals('\'', eft.nextToken());
    assertEquals("'a'''", eft.getSQLLiteral());
    assertEquals(StreamTokenizer.TT_WORD, eft.nextToken());
    assertEquals("x", eft.sval);
    // getSQLLiteralWOEsc strips the outer quotes and undoubles the inner one.
    assertEquals("it's", ExpParser.getSQLLiteralWOEsc("'it''s'"));
  }

  @Test
  public void dnfOfNestedAndOrAndNot() {
    // NOT d > 4 becomes D <= 4. The AND over an OR is distributed, so each disjunct repeats A = 1
    // and D <= 4.
    assertEquals("(( A = 1  AND  B = 2  AND  D <= 4 ) OR ( A = 1  AND  C = 3  AND  D <= 4 ))",
                 dnf("a = 1 AND (b = 2 OR c = 3) AND NOT d > 4"));
    assertEquals("(( A = 1  AND  C = 3 ) OR ( A = 1  AND  D = 4 ) OR ( B = 2  AND  C = 3 ) OR ( B = 2  AND  D = 4 ))",
                 dnf("(a = 1 OR b = 2) AND (c = 3 OR d = 4)"));
    // For BETWEEN the NOT stays around the predicate.
    assertEquals("  NOT (C BETWEEN 1 AND 2 )  ", dnf("NOT c BETWEEN 1 AND 2"));
    assertEquals("( (A+1)*2 > 3  OR  (B) = 1 )", dnf("(a + 1) * 2 > 3 or (b) = 1"));
    // A NOT over a compound AND isn't rewritten; it throws UnrecoverableError.
    assertThrows(UnrecoverableError.class, () -> dnf("NOT (a = 1 AND b = 2) OR c = 3"));
  }

  @Test
  public void compileCoercesTypesAndReportsErrors() throws Exception {
    // Literals are coerced to the attribute's type: '12' to a number, 5 to a string for MODEL. A
    // date, whether in default format or through TO_DATE, becomes MM-DD-YYYY HH:MM:SS text.
    assertEquals("101(PRICE) 103(12) 21", compile("PRICE = '12'"));
    assertEquals("301(MODEL) 303(5) 21", compile("MODEL = 5"));
    assertEquals("401(D) 403(01-01-2020 00:00:00) 403(01-31-2020 00:00:00) 427",
                 compile("D BETWEEN '01-JAN-2020' AND '31-JAN-2020'"));
    assertEquals("401(D) 403(01-01-2020 00:00:00) 403(01-31-2020 00:00:00) 427",
                 compile("D BETWEEN '01-JAN-2020' AND TO_DATE('31-01-2020', 'DD-MM-YYYY')"));
    assertEquals("401(D) 103(1) 413 103(0) 6(SYSDATE) 423", compile("D - 1 > SYSDATE"));
    assertEquals("401(D) 303(YYYY) 103(2) 6(TO_CHAR) 303(2020) 21", compile("TO_CHAR(D, 'YYYY') = '2020'"));
    // Operands come before the code that combines them, so the code closing each AND or OR follows
    // both of its predicates.
    assertEquals("101(PRICE) 11 103(2) 14 103(10) 126 301(MODEL) 303(a) 22 41",
                 compile("-PRICE * 2 <= 10 AND MODEL != 'a'"));
    assertEquals("101(PRICE) 103(1) 21 301(MODEL) 303(a) 21 42", compile("PRICE = 1 OR MODEL = 'a'"));
    assertEquals("101(PRICE) 28", compile("PRICE IS NULL"));
    // Errors don't throw here; compile emits one 99 instruction whose argument names the problem,
    // with its values in braces.
    assertEquals("99(TYPECOERCELIT {'abc'} {2} {1})", compile("PRICE = 'abc'"));
    assertEquals("99(UKATTR {PRICE+MODEL})", compile("PRICE + MODEL > 1"));
    assertEquals("99(UKATTR {UNKNOWNX})", compile("UNKNOWNX = 1"));
    assertEquals("99(IDTO {>} {2})", compile("MODEL > 'a'"));
    assertEquals("99(LIKESCLEN {2})", compile("MODEL LIKE 'a%' ESCAPE 'ab'"));
    assertTrue(compile("D = 'notadate'").startsWith("99(Date/Timestamp format error"));
  }

  private static String dnf(String exp) {
    // No attribute set is needed just to regenerate the normal form.
    ExpParser ep = new ExpParser(null);
    ep.parseExpression(exp);
    return ep.regenExpression();
  }

  // The instruction codes of an expression over PRICE, MODEL and the date D, as compiled for a rule.
  private static String compile(String exp) throws Exception {
    AttributeSet aSet = new AttributeSet();
    // The three attributes every compile case uses, with ids 1 to 3 and one NUMBER, one VARCHAR2
    // and one DATE.
    aSet.addAttribute(new Attribute("PRICE", 1, "NUMBER", "all"));
    aSet.addAttribute(new Attribute("MODEL", 2, "VARCHAR2(20)", "all"));
    aSet.addAttribute(new Attribute("D", 3, "DATE", "all"));
    ExpParser ep = new ExpParser(aSet);
    ArrayList<CSInstr> instrs = new ArrayList<CSInstr>();
    ep.parseExpression(exp);
    // popPred takes the predicate parseExpression left, and compile appends its instructions to
    // the list.
    ep.popPred().compile(instrs);
    StringBuffer codes = new StringBuffer();
    for (CSInstr instr : instrs) {
      codes.append(" " + instr.getCode() + (instr.getArg() == null ? "" : "(" + instr.getArg() + ")"));
    }
    return codes.toString().trim();
  }
}
