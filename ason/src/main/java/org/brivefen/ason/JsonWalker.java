/*
 * Drives a JSON parse one character at a time through nextChar. A stack of JsonTokenizer holds the
 * open containers, and tokenizer is the innermost one, or a VAL tokenizer before any container
 * opens. A jsonQuote toggles string mode, two-char openers start comments that are skipped, and
 * commas, colons and brackets go to the tokenizers, which check and store values. The first
 * container opened becomes root and is pushed with AsonUtils.pushRootStack, which
 * close(CharSequence) or popRoot undoes. At the end, close or close(CharSequence) rejects
 * containers left open and returns the result.
 */
package org.brivefen.ason;

import java.util.Deque;

import org.brivefen.utils.Fraction;
import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Numeric;
import org.brivefen.utils.Utils;

final class JsonWalker
{
  /**
   * Values of justFacedAComma: the last structural char was a comma, a colon, or neither.
   */
  private static final int comma  = 0;
  private static final int colon  = 1;
  private static final int def  = -1;
  
  private static final int starCmt = 1;
  private static final int lineCmt = 2;
  private static final int defCmt = 0;
  
  JsonTokenizer root = null;
  final Deque<JsonTokenizer> stack = Utils.newDeque();
  boolean skip = false;
  boolean comment = false;
  /**
   * Set just after a string closes or a '}' is read; a quote then throws, so "a""b" is rejected.
   * Any other char outside strings and comments clears it.
   */
  boolean justFlippedAQuote = false;
  volatile int justFacedAComma = def;
  volatile int commentType = defCmt;
  /**
   * The previous char and the one before it, used to spot escapes and comment openers and closers.
   */
  volatile char oc = '\0';
  volatile char oc2 = '\0';
  volatile JsonTokenizer tokenizer = new JsonTokenizer(JsonObjectType.VAL);
  final char jsonQuote;
  final boolean lenient;
  /**
   * Set once a container opens; when the stack is empty again the top value is complete, and most
   * further content throws.
   */
  boolean stackFilled = false;
  
  final JsonRef ref = new JsonRef();
  
  final Numeric nprecision;
  final Fraction fprecision;
  
 
  /**
   * charAt counts every char read, charNo is the column and lineNo the line, all for error
   * messages.
   */
  int charNo=0;
  int lineNo=1;
  int charAt=0;
  
  JsonWalker(char jsonQuote, boolean lenient, Numeric nprecision, Fraction fprecision) {
    this.jsonQuote = jsonQuote;
    this.lenient = lenient;
    this.nprecision = nprecision;
    this.fprecision = fprecision;
  }
  
  boolean isCommentStart(final char ch) {
    return isStarComment(ch) || isLineComment(ch);
  }
  
  boolean isStarComment(final char ch) {
    // '/' then '*' opens a block comment; the check also records the comment type.
    boolean b = ( ch == AsonUtils.STAR_CHT && oc == AsonUtils.FRWD_CHT );
    if( b ) commentType = starCmt;
    return b;
  }
  
  boolean isLineComment(final char ch) {
    boolean b = ch == AsonUtils.FRWD_CHT && oc == AsonUtils.FRWD_CHT;
    if( b ) commentType = lineCmt;
    return b;
  }
  
  boolean isCommentEnd(final char ch) {
    if( commentType == lineCmt && (ch == AsonUtils.CR_CHT || ch == AsonUtils.EOL_CHT) ) {
      commentType = defCmt;
      return true;
    }
    if( commentType == starCmt && (ch == AsonUtils.FRWD_CHT && oc == AsonUtils.STAR_CHT) ) {
      commentType = defCmt;
      return true;
    }
    return false;
  }
  
  void nextChar(final char ch) {
    trackCharAndLine(ch);
    // Quotes are handled before the string check, so this also applies inside strings; an escaped
    // quote is stored as content.
    if( !comment && ch == jsonQuote ) {
      if( justFacedAComma!=def ) {
        justFacedAComma = def;
      }
      
      if( justFlippedAQuote ) {
        throw JsonParseException.INVALID_JSON;
      }
      
      if( oc == AsonUtils.ESC_CHT ) {
        tokenizer.next(ch);
      } else {
        skip = !skip;
        justFlippedAQuote = !skip;
        tokenizer.nextQuote();
      }
    } else if( skip ) {
      // A string char after the top container has closed throws.
      if( stackFilled && stack.size() == 0 ) {
        throw JsonParseException.INVALID_JSON;
      }
      if( justFacedAComma!=def ) {
        justFacedAComma = def;
      }
      tokenizer.next(ch);
    } else { 
        // Comments are recognised only outside strings; the opener's first '/' has already gone to
        // the tokenizer, so startComment removes it.
        if( !comment && isCommentStart(ch) ) {
          comment = true;
          tokenizer.startComment();
        } else if( comment && isCommentEnd(ch) ) {
          comment = false;
          tokenizer.endComment();
        } else if( comment ) {
          tokenizer.nextComment(ch);
        } else {
          
          if( justFlippedAQuote ) {
            justFlippedAQuote = false;
          }
          
          if( ch == AsonUtils.CMA_CHT ) {
            if( stack.size() == 0 ) {
              throw JsonParseException.INVALID_JSON;
            }
            tokenizer.nextComma(nprecision, fprecision);
            justFacedAComma = comma;
          } 
          else if( ch == AsonUtils.SEP_CHT ) {
            if( stack.size() == 0 ) {
              throw JsonParseException.INVALID_JSON;
            }
            tokenizer.nextColon(); justFacedAComma = colon;
          } else if( ch == AsonUtils.OPEN_CHAIN_BRKT ) {
            if(stackFilled && stack.size() == 0) {
              throw JsonParseException.INVALID_JSON;
            }
            openBracket(JsonObjectType.OBJ);
          } 
          else if( ch == AsonUtils.CLOSE_CHAIN_BRKT ) {
            //Invalid json check.
            if( !lenient && (justFacedAComma == colon || justFacedAComma == comma) ) {
              throw JsonParseException.INVALID_JSON;
            }
            closeBracket(JsonObjectType.OBJ);
            justFlippedAQuote = true;
          } 
          else if( ch == AsonUtils.OPEN_BLOCK_BRKT ) {
            if(stackFilled && stack.size() == 0) {
              throw JsonParseException.INVALID_JSON;
            }
            openBracket(JsonObjectType.ARR);
          } 
          else if( ch == AsonUtils.CLOSE_BLOCK_BRKT ) {
            //Invalid json check.
            if( !lenient && justFacedAComma == comma ) {
              throw JsonParseException.INVALID_JSON;
            }
            closeBracket(JsonObjectType.ARR);
          } 
          else {
            if( ch == AsonUtils.CR_CHT || ch == AsonUtils.EOL_CHT || ch == ' ' || ch == '\t' ) {
              tokenizer.nextVoid(ch, true);
            } else {
              if( justFacedAComma!=def ) {
                justFacedAComma=def;
              }
              // A '/' is allowed after the top value so that a comment can follow; close rejects
              // one left dangling.
              if( ch != AsonUtils.FRWD_CHT && stackFilled && stack.size() == 0) {
                throw JsonParseException.INVALID_JSON;
              }
              tokenizer.nextVoid(ch, false);
            }
          }
        }
    }
    // An escaped backslash clears oc, so after a backslash pair the next quote closes the string.
    if( (oc == AsonUtils.ESC_CHT) && (ch == oc) ) {
      oc = oc2 = '\0';
    } else { oc2=oc; oc = ch; }
  } 
   
  
  
  String getCharAndLineErrMessage(CharSequence json) {
    // Shows the char before the last one read: after 5 chars it is json.subSequence(3, 4).
    return "Line no: "+lineNo+" char at: "+charNo+"--> "+json.subSequence(Math.max(0, charAt - 2), (charAt - 1));
  }
  
  String getCharAndLineErrMessage() {
    return "Line no: "+lineNo+" char at: "+charNo;
  }
  
  private void trackCharAndLine(final char ch) {
    charAt = charAt + 1;
    if( ch == AsonUtils.EOL_CHT ) {
      lineNo++; charNo = 1;
    } else {
      charNo++;
    }
  }
  
  Object close() {
    if( !NullCheck.isNullOrEmpty(stack) ) {
      throw new JsonParseException("Invalid json!");
    } else if( oc2 != AsonUtils.STAR_CHT && oc == AsonUtils.FRWD_CHT && stackFilled && stack.size()==0) {
      throw new JsonParseException("Invalid json!");
    }
    // With no container, the pending scalar is committed, as close(CharSequence) does.
    if( root == null && charAt > 0 && tokenizer.obj == null ) {
      tokenizer.objClose(nprecision, fprecision);
    }
    Object o = AsonUtils.getFromJson(this);
    ref.root = o;
    return o;
  }
  
  JsonTokenizer close(CharSequence json) {
    if( !NullCheck.isNullOrEmpty(stack) ) {
      throw new JsonParseException(json.toString());
    } else if( oc2 != AsonUtils.STAR_CHT && oc == AsonUtils.FRWD_CHT && stackFilled && stack.size()==0) {
      throw new JsonParseException(json.toString());
    }
    // With no container, the VAL tokenizer is returned after its value is committed; otherwise the
    // root is popped from the root stack and returned.
    if( root == null && !NullCheck.isNullOrEmpty(json) ) {
      tokenizer.rootRef = ref;
      if( tokenizer.obj == null && tokenizer.list==null && tokenizer.map==null ) {
        tokenizer.objClose(nprecision, fprecision);
      }
      return tokenizer;
    } else if( root != null ) {
      AsonUtils.popRootStack(root.obj);
    }
    root.rootRef = ref ;
    return root;
  }
  
  /**
   * Pops the root proxy that openBracket pushed and kept in root.obj. The callers do it once the
   * input is read, whether or not the parse failed.
   */
  void popRoot() {
    if( root != null ) {
      AsonUtils.popRootStack(root.obj);
    }
  }
  
  void closeBracket(final JsonObjectType type) {
    if( NullCheck.isNullOrEmpty(stack) ) {
      throw JsonParseException.INVALID_JSON;
    }
    justFacedAComma = def;
    // The innermost container is removed and must match the bracket type, so [} throws; tokenizer
    // is this container, and its pending value is committed.
    JsonTokenizer t = stack.pollLast();
    if( t.type != type ) {
      throw JsonParseException.INVALID_JSON;
    } else {
      tokenizer.objClose(nprecision, fprecision);
    }
    // If a parent is open, it becomes current and receives the closed value; after the top
    // container closes, tokenizer stays on it.
    if( stack.size() > 0 ) {
      tokenizer = stack.peekLast();
      tokenizer.next(t, ref);
    }
  }
  
  void openBracket(final JsonObjectType type) {
    // A container cannot follow bare scalar text, as in 1[, nor open in an object before its key,
    // as in {{.
    if( tokenizer.type == JsonObjectType.VAL && tokenizer.v.length() > 0 ) {
      throw new JsonParseException("Invalid json!");
    } else if( type == JsonObjectType.OBJ && tokenizer.type == JsonObjectType.OBJ && tokenizer.key == null ) {
      throw new JsonParseException("Invalid json!");
    } else if( type == JsonObjectType.ARR && tokenizer.type == JsonObjectType.OBJ && tokenizer.key == null ) {
      throw new JsonParseException("Invalid json!");
    }
    if(!stackFilled) {
      stackFilled=true;
    }
    if( justFacedAComma!=def ) {
      justFacedAComma = def;
    }
    tokenizer = new JsonTokenizer(type);
    stack.add(tokenizer);
    // The first container opened is root; its value is created here and pushed on the root stack.
    if( root==null ) {
      root = tokenizer;
      root.obj = root.type.get(root, ref);
      AsonUtils.pushRootStack(root.obj);
    }
  }
  
  
}
