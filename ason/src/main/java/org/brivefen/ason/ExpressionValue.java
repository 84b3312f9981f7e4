/*
 * Operand fed one character at a time by ExpressionParser, then turned into an Expression.
 */
package org.brivefen.ason;

interface ExpressionValue {
		void nextChar(final char nc,final ExpressionType eType); 
		boolean isConstant();
		boolean isNumber();
		boolean isExpoNumber();
		Expression getExp(final ExpressionType eType);
	}
