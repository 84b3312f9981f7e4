/*
 * Evaluates a linked list of ConditionExpressions left to right; each node's join says how its
 * result combines with the next node's.
 */
package org.brivefen.ason;

final class ConditionChain {
  final ConditionExpression c;
  final ConditionOperators join;
  ConditionChain next = null;

  ConditionChain(ConditionExpression c, ConditionOperators join) {
    this.c = c;
    this.join = join;
  }

  boolean apply(Object obj) {
    if (next == null) {
      return c.eval(obj);
    }
    ConditionChain cr = this;
    ConditionOperators j = cr.join;
    boolean r = cr.c.eval(obj);
    // A true result before OR, or a false one before AND, ends the walk early.
    while ((cr = cr.next) != null) {
      if (r && j == ConditionOperators.OR) {
        return true;
      } else if (!r && j == ConditionOperators.AND) {
        return false;
      }
      r = cr.c.eval(obj);
      j = cr.join;
    }
    return r;
  }

  @Override
  public String toString() {
    return c + " " + join;
  }

}
