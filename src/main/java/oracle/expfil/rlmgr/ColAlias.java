package oracle.expfil.rlmgr;

/**
 * The alias given to a column reference of an ORDER BY clause, with the table-alias event that
 * prefixes it.
 */
class ColAlias {
  String prefix;
  String alias;

  ColAlias(String prefix, String alias) {
    this.prefix = prefix;
    this.alias = alias;
  }
}
