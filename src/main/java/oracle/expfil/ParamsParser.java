package oracle.expfil;

import java.io.StreamTokenizer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;

import oracle.expfil.exceptions.ParenMismatch;
import oracle.expfil.exceptions.UnknownOperator;
import oracle.expfil.exceptions.UnrecoverableError;
import oracle.expfil.sql.ExpParser;

public class ParamsParser {
   private static final int NONE = 0;
   private static final int STOREATTR_CLAUSE = 1;
   private static final int INDEXATTR_CLAUSE = 2;
   private static final int STORAGE_CLAUSE = 3;
   /**
    * Shared by every call and written by processStorage and updateExpfilDict as well as
    * parseParams. It holds the message of the last failure that did not stop parsing at once.
    */
   private static String error = null;
  
  
   /** Parses the parameters clause of an index.
    *  
    * @param    indexObj the object number of the index 
    * @param    params the unparsed string for parameters
    * @return   error message if anything goes wrong
    * 
    */
  
  public static String parseParams(int indexObj, String params) {
     // Params will have CL-language style parameters
     // Basic ones are 
     //  "REPLACE DEFAULTS WITH (storeattrs ( attrexp [, attrexp ]...) 
     //     (storeattrs top <number>) (indexattrs  (attrexp [, attrexp ]... )
     //     (indexattrs top <number>) (predstorage ...) "
     //  "ADD TO DEFAULTS (storeattrs( attrexp [, attrexp ]...) ..."
     //   storage has to be verbatim
     //   
 
     EFTokenizer et = new EFTokenizer(params);
     boolean done = false;
     int clause = ParamsParser.NONE;
     int c = 10; // anything but left/right parens
     AttributeSet aSet = new AttributeSet();
  
     // The following indicates that the last token was 
     // a right paren and we expect a comma or its the end
     boolean comExpt = false; 
     String attrName;
     int stopnum = 0; // top clause for storeattrs
     int itopnum = 0; // top clause for predicate indexed attrs
     // Clear the message left by the previous call, since the field is static.
     error = null;
  
    // Check first token for replace/add values
    // If its ADD TO or REPLACE then the second token has 
    //  to be DEFAULTS
    // For all values, a message is inserted into exf$javamsg
  
    c=et.nextToken();
    // If the first token is not a word, or is a word other than REPLACE, ADD or EXACT, no mode
    // message is inserted. That token is then read as the first clause keyword.
    if (c==StreamTokenizer.TT_WORD) {
      if ( et.sval.equalsIgnoreCase("REPLACE")) {
        c=et.nextToken();
        if (c!=StreamTokenizer.TT_WORD || 
            !et.sval.equalsIgnoreCase("DEFAULTS")) {
          return "Expecting REPLACE DEFAULTS clause";
        }
        // The optional WITH is in the way of next token
        c=et.nextToken();
        if (c==StreamTokenizer.TT_WORD &&
            et.sval.equalsIgnoreCase("WITH")) {
          c=et.nextToken();
        }
        // A failed insert does not stop parsing. The message is returned at the end unless a later
        // syntax error returns first.
        if (!insertJavaMessage("DEFAULTS", "REPLACE")) {
          error="Failed to process parameters clause";
        }
     }
     else if ( et.sval.equalsIgnoreCase("ADD")) {
       c=et.nextToken();
       if (c!=StreamTokenizer.TT_WORD || 
           !et.sval.equalsIgnoreCase("TO")) {
         return "Expecting ADD TO DEFAULTS clause";
       }
       c=et.nextToken();
       if (c!=StreamTokenizer.TT_WORD ||
           !et.sval.equalsIgnoreCase("DEFAULTS")) {
         return "Expecting ADD TO DEFAULTS clause";
       }
       // Add to defaults doesnt have a WITH
       c=et.nextToken();
       if (!insertJavaMessage("DEFAULTS", "ADD")) {
         error="Failed to process parameters clause";
       }
     }
     else if ( et.sval.equalsIgnoreCase("EXACT")) {
       c=et.nextToken();
       if (!insertJavaMessage("DEFAULTS", "EXACT")) {
         error="Failed to process parameters clause";
       }
     }
   }
     // A STOREATTRS clause can appear multiple times;
     //  attributes are collected until the whole clause is parsed
         
   while (!done) {
     // The loop tracks two things. clause is the list currently open, and comExpt is true right
     // after an attribute expression. Each branch leaves the next unconsumed token in c.
     switch (c) {
     case StreamTokenizer.TT_EOF:
       done=true;
       break;
     // Closes the open list and returns to keyword state, so a ')' with no list open is rejected.
     case ')':
       if (clause == ParamsParser.NONE) {
         return "Invalid parameters clause - right parenthesis not expected";
       } 
       clause = ParamsParser.NONE;
       c=et.nextToken();
       comExpt = false;
       break;
     // A comma is accepted only right after an expression. It clears comExpt, so ",," and a
     // leading comma both fail.
     case ',':
       if (!comExpt) {
       // the possibilities are another sa or index attr
         return "Invalid parameters clause - comma not expected";
       }
       c=et.nextToken();
       comExpt = false;
       break;
     default:
       switch (clause) {
       // Either start of clause or continuing clause, or end
       // Cant have any other kind of token
       case ParamsParser.STOREATTR_CLAUSE:
         // parse to end of aexp and verify that its not already in set
         try {
           // transformAExp consumes tokens up to the end of the expression. The token that ended
           // it is taken from et.ttype rather than read again.
           attrName = ExpParser.transformAExp(et);
         } catch (UnrecoverableError re) {
            return "Invalid parameter clause :" + re.getMessage();
         } catch (ParenMismatch pm) {
            return "Invalid parameter clause :" + pm.getMessage();
         } catch (UnknownOperator uo) {
            return "Invalid parameter clause :" + uo.getMessage();
         }
         if (attrName.length()==0) {
            return "Invalid expression for a stored attribute";
         }
         // Check if this already exists. If it does,
         //  complain, otherwise add it to the set
         if (aSet.getAttribute(attrName) != null) {
           return "Stored attribute already defined - " + attrName;
         }
         aSet.addAttribute(new Attribute(attrName, Attribute.ATTRF_STORED));
         c = et.ttype;
         comExpt = true;
         break;
       case ParamsParser.INDEXATTR_CLAUSE: {
         // parse the aexp then check if that attr is already stored
         // in that case, set the flag that tells you thats an index attr
         Attribute sattr;
         try {
           attrName = ExpParser.transformAExp(et);
         } catch (UnrecoverableError re) {
            return "Invalid parameter clause :" + re.getMessage();
         } catch (ParenMismatch pm) {
            return "Invalid parameter clause :" + pm.getMessage();
         } catch (UnknownOperator uo) {
            return "Invalid parameter clause :" + uo.getMessage();
         }
          
         if (attrName.length() == 0) {
           return "Invalid expression for an indexed attribute";
         }
         // An indexed attribute not yet stored is added as stored too. Order matters: INDEXATTRS
         // (a) followed by STOREATTRS (a) fails as "already defined".
         if ((sattr = aSet.getAttribute(attrName)) != null) {
           // Check if it has a prior index flag
           if (sattr.isFlagSet(Attribute.ATTRF_INDEXED)) {
             return "Indexed attribute already defined - " + attrName;
           }
           sattr.setFlag(Attribute.ATTRF_INDEXED);
         } else {
           // Not stored before: add it with both flags
           aSet.addAttribute(new Attribute(attrName,
                                           Attribute.ATTRF_STORED | Attribute.ATTRF_INDEXED));
         }
         c = et.ttype;
         comExpt=true;
         break;
       }
       case ParamsParser.STORAGE_CLAUSE:
         // The storage clause has already been consumed; stop parsing
         done = true;
         break;
       default:
         // With no list open, the token must be one of the three clause keywords.
         String token = (et.sval == null) ? String.valueOf((char) c) : et.sval.toUpperCase();
        
         if (token.equals("STOREATTRS")) {
           clause = ParamsParser.STOREATTR_CLAUSE;
         } else if (token.equals("INDEXATTRS")) {
           clause = ParamsParser.INDEXATTR_CLAUSE;
         } else if (token.equals("PREDSTORAGE")) {
           clause = ParamsParser.STORAGE_CLAUSE;
         } else {
           return "Invalid token or keyword -" + token;
        
         }
         
         // eat optional top clause and then make sure 
         // we have a left paren
         
         c=et.nextToken();
         // TOP takes no parenthesised list, so the clause returns to NONE. The count must arrive
         // as a word token and be at least 1.
         if (clause==ParamsParser.STOREATTR_CLAUSE &&
             c==StreamTokenizer.TT_WORD &&
             et.sval.equalsIgnoreCase("TOP")) {
           c=et.nextToken();
           if (c != StreamTokenizer.TT_WORD) {
             return "Invalid number for STOREATTRS TOP clause";
           }
           try {
             stopnum = Integer.parseInt(et.sval);
           } catch (NumberFormatException nfe) {
             return "Invalid number for STOREATTRS TOP clause";
           }
           if (stopnum < 1) {
             return "Invalid number for STOREATTRS TOP clause";
           }
         
           c=et.nextToken();
           clause = ParamsParser.NONE;
           break;
         } else if (clause==ParamsParser.INDEXATTR_CLAUSE &&
                    stopnum >0) { // not allowed a topn without a st top !
           if (c==StreamTokenizer.TT_WORD &&
               et.sval.equalsIgnoreCase("TOP")) {
             c=et.nextToken();
             if (c != StreamTokenizer.TT_WORD) {
               return "Invalid number for INDEXATTRS TOP clause";
             }
             try {
               itopnum = Integer.parseInt(et.sval);
             } catch (NumberFormatException nfe) {
               return "Invalid number for INDEXATTRS TOP clause";
             }
           
             if (itopnum < 1) {
               return "Invalid number for INDEXATTRS TOP clause";
             }
           
             // don't allow indexed attrs to be larger than stored ones.
             if (itopnum > stopnum){
               return "Number of indexed attributed should be fewer than stored attributes";
             }
         
             c=et.nextToken();
             clause = ParamsParser.NONE;
             break;
           } else {
             return "Missing TOP keyword for INDEXATTRS clause";
           }
         }
         
         if (c!='(') {
           return "Missing left parenthesis after " + token;
         }
         c=et.nextToken();
         // processStorage pushes this token back and reads through the matching ')'. It leaves ')'
         // in ttype, which the loop then handles.
         if (clause==ParamsParser.STORAGE_CLAUSE) {
           // don't skip to rpar, send it to processStorage
           processStorage(et);
           c=et.ttype;
         }
         break;
       }
     } // outer switch
   } // while
   
     // With a TOP count, only the counts are recorded, e.g. "5 0" when INDEXATTRS TOP is absent.
     // Listed attributes are then not written to exf$predattrmap.
     if ((stopnum > 0)){
       if (!insertJavaMessage("TOP_CLAUSE", stopnum + " " + itopnum)) {
         error="Failed to process predicate table storage attributes";
       }
     } else { // if stopnum not present, put in exf$predattrmap rows
       updateExpfilDict(indexObj, aSet);
     }
    // Null means every step succeeded.
    return error;
 }
  
 /**
  * Rebuilds the storage text up to the ')' that balances the one already read. Words are padded
  * with spaces, quoted strings get their quote character back, and the closing ')' is dropped. For
  * example, tablespace t1 becomes " tablespace  t1 ".
  */
 private static void processStorage(EFTokenizer eTok) {
   int c;
   int openPars = 1;
   StringBuffer sb = new StringBuffer();
   // The caller has already read the first token inside the parentheses, so it is delivered again
   // here. openPars starts at 1 for the '(' consumed before it.
   eTok.pushBack();
  
   // keep stripping off till openPars = 0
   while (openPars >= 1) {
     switch (c=eTok.nextToken()) {
     case StreamTokenizer.TT_WORD:
       sb.append(" " + eTok.sval + " ");
       break;
     case '\'':
     case '\"':
       sb.append(" ");
       sb.append((char)c);
       sb.append(eTok.sval);
       sb.append((char)c);
       sb.append(" ");
       break;
     case '(':
       sb.append((char)c);
       openPars++;
       break;
     case ')':
       if (--openPars > 0) {
         sb.append((char)c);
       }
       break;
     // Unbalanced text sets the error and inserts no PREDSTORAGE message.
     case StreamTokenizer.TT_EOF:
       error="Premature end of predicate table storage clause";
       return;
     default:
      sb.append((char)c);
      break;
     }
   }
   if (!insertJavaMessage("PREDSTORAGE", sb.toString())) {
     error="Failed to process predicate table storage attributes";
   }
 }
  
 /** Utility function to insert a java message
   */
private static boolean insertJavaMessage(String msgcode, String msg) {
    Connection conn = null;
    PreparedStatement ps = null;
    boolean retcode=true;
    try {
      // The default connection is the database session the Java code runs in.
      conn=DriverManager.getConnection( "jdbc:default:connection:");
      ps=conn.prepareStatement("insert into exf$javamsg (code, message) values (?,?) ");
      ps.setString(1,msgcode);
      ps.setString(2,msg);
      ps.execute();
      ps.close();
      conn.close();
    } catch (SQLException se) {
      // Reports failure as false; errors while closing are ignored.
      retcode=false;
      try {
        if (ps != null) ps.close();
        if (conn != null) conn.close();
      } catch (SQLException sqle) {
      }
    }
    return retcode;
  }
  
private static void updateExpfilDict(int indexObj, AttributeSet aSet) {
   Connection conn=null;
   PreparedStatement ps=null;
   // Hashtable enumeration order is unspecified, so rows go in no set order.
   Enumeration atenum = aSet.attrTable.elements();
   Attribute attr;
   String sql = "insert into exf$predattrmap (ptidxobj#, ptattrsexp" + 
                ",  ptattrprop, ptattroper) values (?,?,?,exf$indexoper('all'))";
   
   try {
     conn=DriverManager.getConnection( "jdbc:default:connection:");
     ps = conn.prepareStatement(sql);
     while (atenum.hasMoreElements() ) {
       attr=(Attribute)atenum.nextElement();
       ps.setInt(1, indexObj);
       ps.setString(2, attr.attrName);
       // The flags become ptattrprop: 1 stored, 3 stored and indexed.
       ps.setInt(3, attr.getFlags());
       ps.execute();
     }
     ps.close();
     conn.close();
   } catch (SQLException se) {
     // Rows already executed before the failure are not undone here.
     error="Exception during create index :"+ se.getMessage();
     try {
       if (ps != null) ps.close();
       if (conn != null) conn.close();
     } catch (SQLException sqle) {
     }
   }
  }
}
