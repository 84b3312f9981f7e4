/*
 * Holds one JSON value or container as characters arrive from JsonWalker: a list for ARR, a linked
 * map for OBJ, or obj for VAL. The current value's chars collect in v. nextColon turns v into a
 * key, while nextComma and objClose convert it with AsonUtils.getObjValue and store it.
 * next(JsonTokenizer, JsonRef) stores a finished child container, and reset clears the per-value
 * state after each store.
 */
package org.brivefen.ason;

import java.util.List;
import java.util.Map;

import org.brivefen.utils.Fraction;
import org.brivefen.utils.Numeric;
import org.brivefen.utils.Utils;

final class JsonTokenizer 
{
  /**
   * Text of the current value or key, with escapes already decoded.
   */
  StringBuilder v = new StringBuilder();
  Object key = null;
  /**
   * Quotes seen for the current value: 0 for bare text, 2 once a string has closed.
   */
  int quotesCount = 0;
  boolean dot = false;
  /**
   * 0 before a bare value, 1 while reading it, 2 once whitespace follows it; a further char then
   * throws, so 1 2 is rejected.
   */
  int valInSpace = 0;
  final JsonObjectType type;
  /**
   * Set when an object's keys are bare integers; get then returns the map's values as a list.
   */
  boolean listAsMap = false;
  
  Map<Object,Object> map = null;
  List<Object> list = null;
  Object obj = null;
  JsonRef rootRef;
  
  JsonTokenizer(JsonObjectType type) {
    this.type = type;
    switch (type) {
        case ARR:
          list = Utils.newLinkedList();
          break;
        case OBJ:
          map = Utils.newLinkedMap();
          break;
      default: 
          break;
    }
  }
  
  /**
   * Drops the opener's first '/', the only char of it already in the buffer. A buffer of 0 or 1
   * chars is cleared instead of sliced, and the value state that the '/' began goes back to 0.
   */
  void startComment() {
    String string = v.toString();
    if( v.length() <= 1 ) {
      v = new StringBuilder();
      valInSpace = 0;
    } else {
      v = new StringBuilder(string.substring(0, string.length()-1));
    }
  }
  
  void nextComment(final char ch) {
  }
  
  void endComment() {
  }
  
  void reset() {
    v = new StringBuilder();
    key = null;
    quotesCount=0;
    dot = false;
    valInSpace = 0;
  }
  
  /**
   * Handles chars outside strings; whitespace only matters after a bare value has started.
   */
  void nextVoid(final char ch, final boolean isSpace) {
    if( isSpace ) {
      if( valInSpace == 1 ) {
        valInSpace = 2;
      }
    }else if( ch == '-' || ch == AsonUtils.CMA_CHT ) {
      next(ch);
      if( valInSpace==0 ) {
        valInSpace = 1;
      } else if( valInSpace == 2 ) {
        throw JsonParseException.INVALID_JSON;
      } 
    } else if( ch == '.' ) {
      dot = true;
      next(ch);
      if( valInSpace==0 ) {
        valInSpace = 1;
      } else if( valInSpace == 2 ) {
        throw JsonParseException.INVALID_JSON;
      } 
    } else {
      // A bare char after a closed string value, as in ["a"b], is rejected.
      if( type == JsonObjectType.OBJ && key != null && quotesCount == 2) {
        throw JsonParseException.INVALID_JSON;
      } else if(  type == JsonObjectType.ARR && quotesCount == 2 ) {
        throw JsonParseException.INVALID_JSON;
      }
      next(ch);
      if( valInSpace==0 ) {
        valInSpace = 1;
      } else if( valInSpace == 2 ) {
        throw JsonParseException.INVALID_JSON;
      } 
    }
  }
  
  char oc = ' ';
  StringBuilder hex = null;
  /**
   * The backslash itself is never stored; \n, \r, \t, \b and \f become control chars, while
   * escaped quotes and backslashes keep their backslash.
   */
  void next(final char ch) {
    if( oc == AsonUtils.ESC_CHT ) {
      // b and f are escapes only outside a hex sequence, because they are also hex digits.
      if( ch == 'b' && hex == null ) {
        v.append('\b');
      } else if( ch == 'f' && hex == null ) {
        v.append('\f');
      } else if( ch == 'n' ) {
        v.append('\n');
      } else if( ch == 'r' ) {
        v.append('\r');
      } else if( ch == 't' ) {
        v.append('\t');
      } else if( ch=='u' || ch =='x' ) {
        hex = new StringBuilder(); hex.append(ch);
      } else if( ch == AsonUtils.DOUBLE_QUOTE ) {
        v.append('\\').append('\"');
      } else if( ch == AsonUtils.SINGLE_QUOTE ) {
        v.append('\\').append('\'');
      } else if( ch == AsonUtils.ESC_CHT ) {
        v.append('\\').append('\\');
      } else {
        if( hex != null ) {
          hex.append(ch);
        }
      }
    } else if( ch != AsonUtils.ESC_CHT ){
      v.append(ch);
    }
    
    if( oc == AsonUtils.ESC_CHT && ch == AsonUtils.ESC_CHT ) {
      oc = ' ';
    } else if( hex == null ) {
      oc = ch;
    } else if( hex.charAt(0) == 'x' && hex.length() == 3 ) {
      oc = ch;
      v.append((char)Integer.parseInt(hex.substring(1), 16)); hex = null; 
    } else if( hex.charAt(0) == 'u' && hex.length() == 5 ) {
      oc = ch;
      v.append(Character.toChars(Integer.parseInt(hex.substring(1), 16))); hex = null;
    }
    
  }
  /**
   * Internal function do not modify.
   * @param tk
   * @param ref 
   */
  void next(final JsonTokenizer tk, JsonRef ref) {
    switch (type) {
      case ARR:
        list.add(tk.get(ref));
        break;
      case OBJ:
        map.put(key, tk.get(ref));
        break;
      default:
        break;
    }        
    // Clears the key, so the next comma does not store a value under it again.
    reset();
  }
  Object get() {
    return get(rootRef);
  }
  
  Object get(final JsonRef ref) {
    // The list is built from the map on the first call and reused after that.
    if( listAsMap ) {
      if( list == null )
        list = Utils.convertMapToList(map);
      return list;
    }
    return type.get(this, ref);
  }
  
  void objClose(Numeric nprecision, Fraction fprecision) {
    if( v.length()>=0 ) {
      nextComma(nprecision, fprecision);
    }
  }
  
  void nextComma(Numeric nprecision, Fraction fprecision) {
    if( hex != null ) { v.append(AsonUtils.ESC_CHT).append(hex.toString()); hex=null; oc=' '; }
    switch (type) {
      case ARR:
        // Empty bare text adds nothing, as after a nested container, but a closed empty string
        // adds "".
        if( v.length()>0 ) {
          list.add(AsonUtils.getObjValue(v.toString(), (quotesCount==2), (dot), nprecision, fprecision));
        } else if(v.length() == 0 && quotesCount == 2) {
          list.add(v.toString());
        } break;
      case OBJ:
        if( key != null ) {
          // A key with no value, as in {"a":,}, is rejected.
          if( quotesCount == 0 && v.length() == 0 ) {
            throw JsonParseException.INVALID_JSON;
          }
          map.put(key, AsonUtils.getObjValue(v.toString(), (quotesCount==2), (dot), nprecision, fprecision));
        } break;
      case VAL:
        obj = AsonUtils.getObjValue(v.toString(), (quotesCount==2), (dot), nprecision, fprecision);
        break;  
      default:
        break;
    }
    reset();
  }
  
  void nextColon() {
    if( hex != null ) { v.append(AsonUtils.ESC_CHT).append(hex.toString()); hex=null; oc=' '; }
    switch (type) {
      case ARR:
        throw JsonParseException.INVALID_JSON;
      case OBJ:
        // A bare key must parse as an integer and is allowed only as the first key or after other
        // integer keys, so {1:"a",2:"b"} becomes a list. Quoted keys are refused in that mode, and
        // a key with one quote throws.
        if( quotesCount==0 ) {
          try {
            key = Integer.parseInt(v.toString());
            if( !map.isEmpty() && !listAsMap ) {
              throw JsonParseException.INVALID_JSON;
            } else if( map.isEmpty() && !listAsMap ) {
              listAsMap = true;
            }
          } catch( NumberFormatException nfe ) {
            throw JsonParseException.INVALID_JSON;
          }
        } else if(quotesCount==2) {
          if( listAsMap ) { throw JsonParseException.INVALID_JSON; }
          key = v.toString();
        } else {
          throw JsonParseException.INVALID_JSON;  
        }
        quotesCount=0; 
        v=new StringBuilder(); dot=false;valInSpace=0;break;
      default:
        //do nothing
    }
  }
  
  void nextQuote() {
    // A quote after bare text, as in ab"c", is rejected.
    if ( quotesCount == 0 && v.length() > 0 ) {
      throw JsonParseException.INVALID_JSON;
    }
    quotesCount++;
  }
  
}
