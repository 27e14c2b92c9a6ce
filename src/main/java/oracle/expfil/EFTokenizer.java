package oracle.expfil;

import java.io.IOException;
import java.io.StreamTokenizer;

import oracle.expfil.exceptions.UnrecoverableError;

/**
 * <code>EFTokenizer</code> separates a stream of input characters into
 * individual tokens for recognition by a parser.
 * <p>
 *
 * The characters are read from an {@link ExpReader}, whose current
 * position is used to mark and reset the tokenizer and to parse SQL
 * literals containing embedded quotes.
 *
 */
public class EFTokenizer extends StreamTokenizer{
    
    private ExpReader expRead;

    public String expr;
    
    private int markIndex = 0;

    public EFTokenizer(String str) {
        this(new ExpReader(str.toCharArray()));
        // expr is set only by this constructor. Tokenizers built from an ExpReader alone cannot
        // use resetEFT or getSQLLiteral.
        expr = str;
    }



    public EFTokenizer(ExpReader eR) {
        super(eR);
        
        this.expRead = eR;

        // Treat end-of-line as white space
        eolIsSignificant(false);

        // Ordinary characters

        ordinaryChar('/');

        ordinaryChar('-');

        ordinaryChar('.');

        // Quote chars

        quoteChar('\'');
        quoteChar('\"');

        // Clearing the digits first removes StreamTokenizer's number parsing. The wordChars call
        // below then makes "01312" a word token with sval "01312", not a TT_NUMBER.
        ordinaryChars('0', '9');

        //word chars
        wordChars('0', '9');//for now treat 01312 as a word.

        wordChars('_','_');

        wordChars('$','$');

    }

    /**
     * Parses the next token from the input stream of this
     * <code>EFTokenizer</code>.
     * <p>
     *
     * I/O errors of the underlying <code>StreamTokenizer</code> are
     * rethrown as <code>UnrecoverableError</code>.
     *
     * @return The value of the <code>ttype</code> field, which
     * indicates the type of the token just read.
     */
    public int nextToken() {
        try {
            return super.nextToken();
        } catch (IOException ioe) {
            // Wrapping the error lets this override drop the IOException that callers would
            // otherwise have to catch.
            throw new UnrecoverableError("Stream tokenizer error " + ioe.getMessage());
        }
    }
    
    public void markEFT(){
    	markIndex = this.expRead.getCurrentPos();	
    }
    
    public static EFTokenizer resetEFT (EFTokenizer eft){
    	// The old reader is closed, so callers must continue with the returned tokenizer, which
    	// starts at the marked position.
    	EFTokenizer ret = new EFTokenizer(eft.expr.substring(eft.markIndex));
    	eft.expRead.close();
    	return ret;
    }

    /**
     * Builds a String representing the SQL literal handing strings with
     * Single quotes in the middle.
     * 
     * Called after eft.nextToken(), if ttype is a quote char.
     */
    public String getSQLLiteral(){
        int exprlen = expr.length();
        int startPos;
        int endPos;

        // This branch handles a literal that StreamTokenizer cut short at a doubled quote. For
        // 'it''s', sval is "it" and the position is 4. The scan skips the pair at 3 and 4 and ends
        // at 6, and the whole 'it''s' is returned with the reader moved past it.
        if(ttype == '\'' &&
           (expr.charAt(expRead.getCurrentPos() - 1) != '\'' ||
            (exprlen != expRead.getCurrentPos() && (expr.charAt(expRead.getCurrentPos()) == '\'')))) {
            // startPos is the first character inside the quotes. That is why the substring below
            // starts one character earlier, to include the opening quote.
            startPos = expRead.getCurrentPos() - 1 - sval.length();
            endPos = expr.indexOf('\'', startPos);
            while (endPos > 0 && endPos < exprlen-1 && expr.charAt(endPos+1) == '\'') {
                endPos = expr.indexOf('\'', endPos + 2);
            }
           
            if (endPos <= 0) {
                throw new UnrecoverableError
                    ("getSQLLiteral: Error parsing a literal with special characters");
            }
            expRead.setCurrentPos(endPos + 1);

            return(expr.substring(startPos - 1, endPos + 1));
            
        }
        else{
            // Otherwise the literal is rebuilt around the quote character it used, so "abc" comes
            // back with its double quotes.
            return((char) ttype + sval + (char) ttype);
        }
    }
}
