// Stand-in for the host database's Java API: a character large object, the text of a document.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class CLOB extends Datum {
  private final String text;

  public CLOB(String text) {
    this.text = text;
  }

  public InputStream getAsciiStream() {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
  }
}
