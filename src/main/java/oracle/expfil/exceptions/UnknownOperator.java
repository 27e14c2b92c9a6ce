package oracle.expfil.exceptions;

/**
 * A predicate uses an operator that cannot be indexed. subExpr holds the text parsed so far, from
 * which the predicate is kept as a sparse one.
 */
public class UnknownOperator extends RuntimeException {

  private String subExpr;

  public UnknownOperator(String message, String subExpr) {
    super(message);
    this.subExpr = subExpr;
  }

  public String getSubExpr() {
    return subExpr;
  }
}
