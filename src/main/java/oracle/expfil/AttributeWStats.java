package oracle.expfil;

/**
 * An {@link Attribute} that counts the predicates found on it, one counter per operator, while the
 * statistics of an expression set are collected.
 */
public class AttributeWStats extends Attribute {

  public int eq_preds = 0;
  public int lt_preds = 0;
  public int gt_preds = 0;
  public int lte_preds = 0;
  public int gte_preds = 0;
  public int neq_preds = 0;
  public int nul_preds = 0;
  public int nnul_preds = 0;
  public int betw_preds = 0;
  public int nvl_preds = 0;
  public int like_preds = 0;

  public AttributeWStats(String name, String type) {
    super(name, type);
  }

  /**
   * Counts one predicate with the operator code of the predicate parser (1 = to 11 LIKE). Other
   * codes are not counted.
   */
  public void incrPred(int operator) {
    switch (operator) {
    case OP_EQUAL:
      eq_preds++;
      break;
    case OP_LESST:
      lt_preds++;
      break;
    case OP_GREAT:
      gt_preds++;
      break;
    case OP_LESSEQ:
      lte_preds++;
      break;
    case OP_GREATEQ:
      gte_preds++;
      break;
    case OP_NOTEQ:
      neq_preds++;
      break;
    case OP_ISNULL:
      nul_preds++;
      break;
    case OP_ISNNULL:
      nnul_preds++;
      break;
    case OP_BETWEEN:
      betw_preds++;
      break;
    case OP_NVL:
      nvl_preds++;
      break;
    case OP_LIKE:
      like_preds++;
      break;
    }
  }
}
