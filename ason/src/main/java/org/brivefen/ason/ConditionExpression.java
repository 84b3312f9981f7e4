/*
 * Pairs a Condition with two Expressions and compares both sides after resolving them against the
 * same object.
 */
package org.brivefen.ason;

final class ConditionExpression {
  final Condition opr;
  final Expression le;
  final Expression re;

  ConditionExpression(Expression le, Condition opr, Expression re){
    this.le = le;
    this.re = re;
    this.opr = opr;
  }

  boolean eval(Object obj) {
    return opr.eval(le.eval(obj), re.eval(obj));
  }

  @Override
  public String toString() {
    return le + " " + opr + " " + re;
  }
}
