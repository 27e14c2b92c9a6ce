package oracle.expfil;

import java.io.CharArrayReader;

/**
 * The <code>Reader</code> under {@link EFTokenizer}. Its current position is the number of
 * characters consumed so far, and it can be moved to skip text the tokenizer has not read.
 */
public class ExpReader extends CharArrayReader {

  public ExpReader(char[] buf) {
    super(buf);
  }

  public int getCurrentPos() {
    return pos;
  }

  public void setCurrentPos(int newPos) {
    pos = newPos;
  }
}
