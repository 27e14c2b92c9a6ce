// Stand-in for the host database's Java API: the common type of the SQL values it hands to Java.
package oracle.sql;

public abstract class Datum {
}
