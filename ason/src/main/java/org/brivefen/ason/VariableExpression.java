/*
 * Collects a token one character at a time and decides, as it grows, whether it is still a number
 * or a constant. getObj then turns the text into a number, an unquoted string or the raw token,
 * and getExp wraps that in a VAL or TKN expression.
 */
package org.brivefen.ason;

import org.brivefen.utils.Utils;

final class VariableExpression implements ExpressionValue {

  private StringBuilder b = new StringBuilder();

  boolean isAConstant;
  boolean isANumber;
  /**
   * Set after the first decimal point of a number and passed to Utils.getNum when converting.
   */
  boolean dot = false;
  boolean numberEseen = false;

  VariableExpression(String text) {
    this(false, false);
    b.append(text);
  }

  VariableExpression() {
    this(false, false);
  }

  VariableExpression(boolean cons) {
    this(cons, false);
  }

  VariableExpression(boolean cons, boolean isNumber) {
    isAConstant = cons;
    isANumber = isNumber;
  }

  @Override
  public void nextChar(char c, ExpressionType eType) {
    b.append(c);
    // Trace for a number token "1.5e3": '.' sets dot, 'e' sets numberEseen, digits pass; a second
    // 'e', or any character AsonUtils.isNumChar rejects, drops both number and constant status.
    if(isANumber && c == '.' && !dot) {
      dot = true;
    } else if(isANumber && (c == 'E' || c == 'e')) {
      if(!numberEseen) {
        numberEseen = true;
      } else {
        isANumber = false;
        isAConstant = false;
      }
    } else if(isANumber && !AsonUtils.isNumChar(c)) {
      isANumber = false;
      isAConstant = false;
    } else if(c == '.' && dot) {
      throw new InvalidJsonPathException();
    }
  }

  public Object getObj() {
    if(isANumber) {
      return Utils.getNum(b.toString(), dot);
    } else if(isAConstant) {
      // Matching quotes are stripped only if the token has at least two characters: "'abc'" gives
      // abc, while "'" or "'abc\"" is kept as is.
      if (b.length() > 1 && ( (b.charAt(0) == '\'' && b.charAt(b.length() - 1) == '\'')
                              || (b.charAt(0) == '"' && b.charAt(b.length() - 1) == '"'))) {
        String string = b.toString();
        return string.substring(1, string.length() - 1);
      }
      return b.toString();
    }
    return b.toString();
  }

  @Override
  public Expression getExp(ExpressionType eType){
    // A token built as a constant gives VAL; once demoted, isAConstant is false and the raw text
    // becomes a TKN.
    return new Expression(getObj(),  isAConstant?ExpressionType.VAL: ExpressionType.TKN);
  }

  @Override
  public String toString(){
    return b.toString();
  }

  @Override
  public boolean isNumber() {
    return isANumber;
  }

  @Override
  public boolean isExpoNumber() {
    // True when the text so far ends in 'e' or 'E', as in "1e".
    if (b.length() > 0 && (b.charAt(b.length() - 1) == 'E' || b.charAt(b.length() - 1) == 'e'))
        return true;
    return false;
  }

  @Override
  public boolean isConstant() {
    return isAConstant;
  }
}
