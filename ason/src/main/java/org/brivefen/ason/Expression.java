/*
 * Builds and evaluates value expressions. A node is a leaf holding a value and its ExpressionType,
 * a binary node of left and right joined by an ArithmeticOperators, or a chain of leaves linked
 * through right by setNext. After evaluation, a string that starts with the reference prefix is
 * resolved as a JsonPath against the input, and an "EVAL(...)" string is parsed and evaluated
 * against AsonUtils.getRootObj(). parse turns token text into a node, guarded by a per-thread
 * stack.
 */
package org.brivefen.ason;

import java.util.List;
import java.util.Map;

import org.brivefen.utils.Threadlocal;
import org.brivefen.utils.Utils;

public final class Expression {

  final Object exp;
  final ExpressionType type;
  ArithmeticOperators join;
  Expression right, left;

  /**
   * Binary node: exp and type stay null, so internalEval takes the left/right branch.
   */
  Expression(Expression left, Expression right, ArithmeticOperators join){
    this.left = left;
    this.right = right;
    this.join = join;
    this.exp = null;
    this.type = null;
  }

  Expression(Object exp, ExpressionType type){
    // A leaf defaults to ADD, which decides how it combines with its predecessor in a chain unless
    // join is reassigned.
    this.join = ArithmeticOperators.ADD;
    this.exp = exp;
    this.type = type;
  }

  public Object eval(Object obj) {
    Object eval = internalEval(obj);
    if (eval != null && String.class.isAssignableFrom(eval.getClass()) && ((String)eval).startsWith(ProxyAsonInvoker.JSON_REF_PREFIX)) {
      String ref = (String)eval;
      // Any other prefix is rewritten to "$." so JsonPath can parse it.
      if (ProxyAsonInvoker.JSON_REF_PREFIX.equals("$.")) {
        JsonPath parse = JsonPath.parse(ref);
        return parse.getJsonInternal(obj, ref, false, false);
      } else {
        String path = Utils.replaceAll(ref, ProxyAsonInvoker.JSON_REF_PREFIX, "$.");
        JsonPath parse = JsonPath.parse(path);
        return parse.getJsonInternal(obj, path, false, false);
      }
    } else if (eval != null && String.class.isAssignableFrom(eval.getClass()) && ((String)eval).toUpperCase().startsWith("EVAL(")) {
      String ref = (String)eval;
      // For "eval(a+b)" s is 4 and e is 8, so expStr is "a+b". Malformed parentheses return the
      // text unchanged.
      int s = ref.indexOf('(');
      int e = Utils.lastIndexOf(ref, ')');
      if (s == -1 || e == -1 || e <= s) {
        return ref;
      }
      String expStr = ref.substring(s+1, e);
      Object rootObj = AsonUtils.getRootObj();
      if (rootObj != null) {
        Expression parseExp = AsonUtils.parseExp(expStr, ExpressionType.TKN);
        return parseExp.eval(rootObj);
      } else {
        return ref;
      }
    }
    return eval;
  }

  Object internalEval(Object obj) {
    if (right == null) {
      return type.eval(this, obj);
    } else if (left != null) {
      return join.eval(left, right, obj).exp;
    }
    // Chain fold: each following node's join combines the running result with that node, so a,
    // b(SUB), c(ADD) gives (a - b) + c.
    Expression e = this;
    Expression v = e;
    while (e.right != null) {
      v = e.right.join.eval(v, e.right, obj);
      e = e.right;
    }
    return v.exp;
  }


  /**
   * Replaces any existing right and returns the new node, so calls can be chained.
   */
  Expression setNext(Expression e) {
    this.right = e;
    return right;
  }

  @Override
  public String toString() {
    if (left == null) {
      if (type == ExpressionType.VAL) {
        return "'" + exp + "'";
      }
      return "" + exp;
    }

    return "(" + left.toString() + join.opr + right.toString() + ")";
  }

  // per-thread list of expressions being parsed, guards against re-parsing the same text recursively
  private final static Threadlocal<List<Object>> PARSEEXP_STACK = new Threadlocal<List<Object>>(new Threadlocal.Factory<List<Object>>() {
	@Override
	public List<Object> create(Map<String, Object> params) {
		 return Utils.newLinkedList();
	}
  });
  
  /**
   * A text already on this thread's stack is a recursive re-parse. The stack is cleared and the
   * raw text returned as a leaf, which ends the loop.
   */
  static Expression parse(String v, ExpressionType eType, boolean recurse) {
    List<Object> stack = PARSEEXP_STACK.get(null); 
    if (stack.contains(v)) {
      stack.clear();
      return new Expression(v, eType);
    }
    stack.add(v);
    try {
      // v must be non-empty, or charAt(0) throws. Quotes of either kind mark a literal.
      if (v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\'' || v.charAt(0) == '\"'
          && v.charAt(v.length() - 1) == '\"') {
        return new Expression(v.substring(1, v.length() - 1), ExpressionType.VAL);
      } else if (v.equalsIgnoreCase("this")) {
        return new Expression(AsonUtils.getThisObj(), ExpressionType.VAL);
      } else {
        String upperCase = v.toUpperCase();
        if (upperCase.startsWith("@.KEY(") && v.endsWith(")")) {
          // The offsets skip the quotes too: "@.key('id')" yields id.
          return new Expression(v.substring(7, v.length() - 2), ExpressionType.TKN);
        } else if (upperCase.startsWith("@.VALUE(") && v.endsWith(")")) {
          return new Expression(v.substring(9, v.length() - 2), ExpressionType.FNC);
        } else if (upperCase.startsWith("@.")) {
          return AsonUtils.parseExp(v, ExpressionType.TKN);
        } else if (upperCase.startsWith("THIS.")) {
          // The path is resolved once, here, and stored as a constant.
          JsonPath parse = JsonPath.parse(v.substring(5));
          return new Expression(parse.getJsonInternal(AsonUtils.getThisObj(), null, false, false), ExpressionType.VAL);
        }
      }
      try {
        return new Expression(Utils.getNum(v, (v.indexOf(".") != -1)), ExpressionType.VAL);
      } catch(NumberFormatException e) {
        // Text that is not a number goes to AsonUtils.parseExp only when recurse is set.
        if (recurse) {
          return AsonUtils.parseExp(v, eType);
        } else {
          return new Expression(v, eType);
        }
      }
    } finally {
      // Popping in finally keeps the stack balanced on every return or exception.
      stack.remove(v);
    }
  }
}
