/*
 * Parses a JSON path one character at a time into a chain of JsonPath nodes, from head to cur. The
 * caller passes each character to next along with the characters before and after it. next tracks
 * quote parity and the counts of brackets, parens and braces, and sends kept characters through
 * append into the token buffers. A '.' at depth zero, a balanced ']' or a '[' after a plain token
 * calls close. close checks the buffered token, links a new node, sets its interpreter and builds
 * its condition chain from the fragments that appendCon queued after a '?'.
 */
package org.brivefen.ason;

import java.util.Deque;

import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;

final class JsonPathParser
{
  /**
   * Token and second value of the node added for '..', which gets the ALLDECENDANTS interpreter.
   */
  private static final String DOUBLE_DOT = "..";
  /**
   * Open Box '[' count
   */
  int openB = 0;
  /**
   * Close Box ']' count
   */
  int closeB = 0;
  /**
   * Open Curv '(' count
   */
  int openC = 0;
  /**
   * Close Curv ')' count
   */
  int closeC = 0;
  /**
   * Open Chain '{' count
   */
  int openCh = 0;
  /**
   * Close Chain '}' count
   */
  int closeCh = 0;
  /**
   * Comma ',' count
   */
  int commaC = 0;
  /**
   * Ques '?' count
   */
  int quesC = 0;
  /**
   * Single quote "'" count
   */
  int sqC = 0;
  /**
   * Double quote '"' count
   */
  int dqC = 0;
  
  /**
   * Raw text of the token being built, quotes included; close makes it the node's token.
   */
  StringBuilder b = new StringBuilder();
  /**
   * Receives only characters appended while both quote counts are even, so quoted text is left
   * out; close passes it as the node's second value.
   */
  StringBuilder bc = new StringBuilder();
  /**
   * Text of the current condition, gathered by appendCon after a '?' while inside both '[' and
   * '('.
   */
  StringBuilder con = new StringBuilder();

  /**
   * First node of the chain; cur is the last, and each new node is linked to it with addNext.
   */
  JsonPath head = null;
  JsonPath cur = null;
  /**
   * Condition strings and ConditionOperators queued by appendCon; push adds at the head and poll
   * takes from the head, so close reads them newest first.
   */
  Deque<Object> conditions = Utils.newDeque();
  
  /**
   * Runs for a '.': at depth zero it ends the token and resets the bracket and quote counts,
   * otherwise the dot stays inside the bracketed token.
   */
  void nextRollover(char ch) {
    if( (openB - closeB) == 0 && (openC - closeC) == 0 && (openCh - closeCh) == 0 ) {
      close();
      openB = 0; closeB = 0;
      openC = 0; closeC = 0;
      openCh = 0; closeCh = 0;
      
      sqC = 0; dqC = 0;
    } else {
      append(ch);
    }
  }
  
  void close() {
    if( b.length() > 0 ) {
      // An unbalanced token, an empty '[]' or an odd quote count (an unclosed string) is rejected.
      if( (openB - closeB) != 0 || (openC - closeC) != 0 || (openCh - closeCh) != 0) {
        throw new InvalidJsonPathException(b.toString());
      } else if( "[]".equals(b.toString()) ) {
        throw new InvalidJsonPathException(b.toString());
      } else if(((sqC & 1) == 1) || ((dqC & 1) == 1) ) {
        throw new InvalidJsonPathException(b.toString());
      }
      if( cur==null ) {
        cur = new JsonPath(b.toString(), bc.toString());
        head = cur;
      } else {
        cur = cur.addNext(b.toString(), bc.toString());
      }
      // A token wrapped in '[' and ']' is a list operation; a pure token has no list, '(', '?' or
      // ','.
      cur.isListOpr = ((cur.token.charAt(0)==AsonUtils.OPEN_BLOCK_BRKT)&&(cur.token.charAt(cur.token.length()-1)==AsonUtils.CLOSE_BLOCK_BRKT));
      cur.isPureToken = !(cur.isListOpr || openC>0 || quesC > 0 || commaC > 0);
      
      JPathInterpreter.setIntr(this, cur);
      
      // Runs after setIntr and may replace the token and add a following node, which moves cur.
      handleSplFn();
      
      // A list operation may not hold more '?' than '[', and && or || inside it needs a '?'.
      if( cur.isListOpr && (quesC > openB) ) {
        throw new InvalidJsonPathException(b.toString());
      } else if( cur.isListOpr && quesC == 0 && (cur.metadata.indexOf("&&") != -1 || cur.metadata.indexOf("||") != -1) ) {
        throw new InvalidJsonPathException(b.toString());
      } 
      // quesC is cleared only after the conditions are parsed, because parseCondition takes it;
      // nextRollover and nextCloseBox reset the bracket and paren counts after close returns.
      commaC=0; openCh = 0; closeCh = 0;
      b = new StringBuilder();
      bc = new StringBuilder();
      con = new StringBuilder();
      // A single queued condition becomes the whole chain, joined with AND.
      if( conditions.size() == 1 ) {
        cur.cc = new ConditionChain(AsonUtils.parseCondition(conditions.poll().toString(), quesC), ConditionOperators.AND); 
      } else {
        Object o=null;
        ConditionChain tc=null;
        // Entries are read in pairs: a condition, then the operator queued before it, with AND
        // when none is left. For [?(@.a==1&&@.b==2)] the queue is "@.b==2", AND, "@.a==1", so the
        // chain is @.b==2 then @.a==1. An empty queue leaves cc unset.
        while( (o=conditions.poll()) != null ) { 
          ConditionOperators poll = (ConditionOperators) conditions.poll(); //Chains
          poll = poll == null ? ConditionOperators.AND : poll;
          
          if( cur.cc == null ) {
            cur.cc = new ConditionChain(AsonUtils.parseCondition(o.toString(), quesC), poll); 
            tc = cur.cc;
          } else {
            tc.next = new ConditionChain(AsonUtils.parseCondition(o.toString(), quesC), poll); 
            tc = tc.next;
          }
        }  
      }
      quesC=0; 
    }
  }
  
    
  /**
   * Matches KEY( or VALUE( case-insensitively and keeps the text from one char past the '(' to one
   * char before the first ')', dropping the quotes: key('abc') gives abc. KEY marks the node pure
   * and VALUE does not. Any text after the ')' becomes a new node, and each paren count drops by
   * one.
   */
  void handleSplFn() {
    if(cur.token.toUpperCase().startsWith("KEY(")) {
      int indexOf = cur.token.indexOf(')');
      String ht = cur.token.substring(indexOf + 1);
      cur.token = cur.token.substring(5, indexOf - 1);
      cur.metadata = cur.token;
      cur.isListOpr = false;
      cur.isPureToken = true;
      openC--; closeC--;
      if( !NullCheck.isNullOrEmpty(ht) ) {
        cur = cur.addNext(ht, ht);
        JPathInterpreter.setIntr(this, cur);
      }      
    } else if(cur.token.toUpperCase().startsWith("VALUE(")) {
      int indexOf = cur.token.indexOf(')');
      String ht = cur.token.substring(indexOf + 1);
      cur.token = cur.token.substring(7, indexOf - 1);
      cur.metadata = cur.token;
      cur.isListOpr = false;
      cur.isPureToken = false;
      openC--; closeC--;
      if( !NullCheck.isNullOrEmpty(ht) ) {
        cur = cur.addNext(ht, ht);
        JPathInterpreter.setIntr(this, cur);
      } 
    }
  }
  
  /**
   * An escape char, as the current or the previous char, is appended unchanged; inside an open
   * quote only the matching quote changes state; unquoted spaces and tabs are dropped.
   */
  void next(final char pre, char ch, final char next) {
    if( pre == AsonUtils.ESC_CHT || ch == AsonUtils.ESC_CHT ) {
      append(ch);
    } else if( (sqC & 1) == 1 ) {
      if( ch == AsonUtils.SINGLE_QUOTE ) {
        sqC++;
      }
      append(ch);
    } else if( (dqC & 1) == 1 ) {
      if( ch == AsonUtils.DOUBLE_QUOTE ) {
        dqC++;
      }
      append(ch);
    } else {
      switch (ch) {
      case '"':
        if( (sqC & 1) == 1 ) {
          append(ch);
        } else {
          dqC++;
          append(ch);
        }
        break;
      case '\'':
        if( (dqC & 1) == 1 ) {
          append(ch);
        } else {
          sqC++;
          append(ch);
        }
        break;
      case ' ': /*fall through*/
      case '\t':
        if( (sqC & 1) == 1 || (dqC & 1) == 1 ) {
          append(ch);
        } else {
          /*do nothing*/
        }
        break;
      case '.':
        // '..' flushes any pending token and adds a descendant node; a third dot, as in a...b, is
        // rejected.
        if( next == '.' ) {
          if(pre=='.') {
            throw new InvalidJsonPathException(b.toString());
          }
          nextRollover(ch);
          if( cur==null ) {
            cur = new JsonPath(DOUBLE_DOT, DOUBLE_DOT);
            head = cur;
          } else {
            cur = cur.addNext(DOUBLE_DOT, DOUBLE_DOT);
          }
          cur.intr = JPathInterpreter.ALLDECENDANTS;
          openB = 0; closeB = 0; openC = 0; closeC = 0; commaC = 0; quesC = 0; openCh=0; closeCh=0;
          sqC = 0; dqC = 0;
          b = new StringBuilder();
          bc = new StringBuilder();
          con = new StringBuilder();
        } else if( cur != null && b.length() == 0 && cur.token.equals(DOUBLE_DOT) ) {
          throw new InvalidJsonPathException(b.toString());
        } else {
          nextRollover(ch);
        }
        break;
      case '(':
        nextOpenCurve();
        break;
      case ')':
        nextCloseCurve();
        break;
      case '{':
        nextOpenChain();
        break;
      case '}':
        nextCloseChain();
        break;
      case '[':
        nextOpenBox();
        break;  
      case ']':
        nextCloseBox();
        break;
      case '?':
        // The '?' is appended before quesC rises, so it never enters a condition.
        append(ch);
        quesC++;
        break;
      case ',': 
        commaC++;
        append(ch);
        break;
      default:
        append(ch);
        break;
      }
    }
  }
  
  void append(char ch) {
    // appendCon runs before b grows, so b's last char is the previous one when it checks for a
    // doubled operator.
    appendCon(ch);
    b.append(ch);
    if( (sqC & 1) != 1 && (dqC & 1) != 1 ) {
      bc.append(ch);
    }
  }
  
  /**
   * Once a '?' is seen, chars inside both '[' and '(' build con. The second char of && or ||
   * queues con and then the operator, and the first char of the pair is never stored. Back at
   * depth zero, the last condition is queued.
   */
  void appendCon(char ch) {
    if( quesC > 0 ) {
      int diffB = (openB - closeB);
      int diffC = (openC - closeC);
      if( diffB == 0 && diffC == 0 ) {
        if(con.length() > 0) {
          conditions.push(con.toString()); con = new StringBuilder();
        }
      } else if( diffB > 0 && diffC > 0 ) {
        if(ch == '&' || ch == '|' ) { 
          if( b.length() > 1 ) {
            if( b.charAt(b.length() - 1) == ch  ) {
              conditions.push(con.toString()); 
              if( ch == '&' ) {
                conditions.push(ConditionOperators.AND);
              } else {
                conditions.push(ConditionOperators.OR);
              }
              con = new StringBuilder(); 
            } 
          }
        } else {
          con.append(ch);
        }
      }
    }
  }
  
  void nextOpenChain() {
    openCh++;
    append('{');    
  }
  
  void nextCloseChain() {
    closeCh++;
    append('}');   
  }
  
  /**
   * '(' is appended before openC rises and ')' after closeC rises, so neither paren enters a
   * condition.
   */
  void nextOpenCurve() { append('('); openC++; }
  
  void nextCloseCurve() { closeC++; append(')'); }
  
  void nextOpenBox() {
    // At top level a '[' ends any plain token before it, so a[0] gives the nodes a and [0].
    if (openB == 0 && closeB == 0 && openC == 0 && closeC == 0 && (openCh - closeCh) == 0 ) {
      if( b.length() >= 1 ) {
        close();
      }
    } 
    append('['); openB++;
  }
  
  void nextCloseBox() {
    closeB++; append(']');
    // A balanced ']' closes the token at once, without waiting for a '.'.
    if( (openB - closeB) == 0 && (openC - closeC) == 0 && (openCh - closeCh) == 0) {
      close();
      openB = 0; closeB = 0; openC = 0; closeC = 0; openCh = 0; closeCh = 0;
    } 
  }
}
