/*
 * Each constant converts both operands into its own type through Utils.toNumber and then applies
 * one operation. The public comparison methods all reduce to compare, and the arithmetic ones
 * reduce to calc with an operator character.
 */
package org.brivefen.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * The operations on two numbers, computed in one type that Utils.getPrecision chooses for the
 * pair. Comparisons are by value, so 1 equals 1.0. An operand that is no Number is read from its
 * text.
 */
public enum Arithmetics {
	/**
	 * Overflow wraps around, and '/' or '%' by zero throws ArithmeticException. longValue drops
	 * any fraction, so 2.7 counts as 2.
	 */
	LONG {
		@Override
		int compare(Object a, Object b) {
			return Long.compare(Utils.toNumber(a).longValue(), Utils.toNumber(b).longValue());
		}

		@Override
		Object calc(char op, Object a, Object b) {
			long x = Utils.toNumber(a).longValue();
			long y = Utils.toNumber(b).longValue();
			switch (op) {
			case '+': return x + y;
			case '-': return x - y;
			case '*': return x * y;
			case '/': return x / y;
			case '%': return x % y;
			// Any other operator is a power, computed in double and cast back, so a result beyond
			// the long range becomes Long.MAX_VALUE or Long.MIN_VALUE.
			default: return (long) Math.pow(x, y);
			}
		}
	},
	DOUBLE {
		@Override
		int compare(Object a, Object b) {
			return Double.compare(dbl(a), dbl(b));
		}

		@Override
		Object calc(char op, Object a, Object b) {
			double x = dbl(a);
			double y = dbl(b);
			switch (op) {
			case '+': return x + y;
			case '-': return x - y;
			case '*': return x * y;
			// Division by zero gives Infinity or NaN instead of throwing.
			case '/': return x / y;
			case '%': return x % y;
			default: return Math.pow(x, y);
			}
		}

		// Through the text, so a Float 0.1 counts as 0.1 and not as its binary neighbour.
		double dbl(Object o) {
			return Double.parseDouble(Utils.toNumber(o).toString());
		}
	},
	BIG_INTEGER {
		@Override
		int compare(Object a, Object b) {
			return big(a).compareTo(big(b));
		}

		@Override
		Object calc(char op, Object a, Object b) {
			BigInteger x = big(a);
			BigInteger y = big(b);
			switch (op) {
			case '+': return x.add(y);
			case '-': return x.subtract(y);
			case '*': return x.multiply(y);
			case '/': return x.divide(y);
			case '%': return x.remainder(y);
			// intValueExact and pow throw ArithmeticException for an exponent outside the int
			// range or below zero.
			default: return x.pow(y.intValueExact());
			}
		}

		// The operand's text must be an integer, so 1.5 throws NumberFormatException.
		BigInteger big(Object o) {
			return new BigInteger(Utils.toNumber(o).toString());
		}
	},
	BIG_DECIMAL {
		@Override
		int compare(Object a, Object b) {
			// compareTo ignores scale, so 1.50 equals 1.5.
			return dec(a).compareTo(dec(b));
		}

		@Override
		Object calc(char op, Object a, Object b) {
			BigDecimal x = dec(a);
			BigDecimal y = dec(b);
			switch (op) {
			case '+': return x.add(y);
			case '-': return x.subtract(y);
			case '*': return x.multiply(y);
			// DECIMAL128 rounds to 34 digits, so 1/3 yields 0.333… instead of throwing for a
			// quotient that never terminates.
			case '/': return x.divide(y, MathContext.DECIMAL128);
			case '%': return x.remainder(y);
			default: return x.pow(y.intValueExact(), MathContext.DECIMAL128);
			}
		}

		// Text such as NaN or Infinity, from a Double operand, throws NumberFormatException.
		BigDecimal dec(Object o) {
			return new BigDecimal(Utils.toNumber(o).toString());
		}
	};

	abstract int compare(Object a, Object b);

	/**
	 * op is one of + - * / %, and every other character is taken as a power.
	 */
	abstract Object calc(char op, Object a, Object b);

	public boolean eq(Object a, Object b) {
		return compare(a, b) == 0;
	}

	public boolean lth(Object a, Object b) {
		return compare(a, b) < 0;
	}

	public boolean lthe(Object a, Object b) {
		return compare(a, b) <= 0;
	}

	public boolean gth(Object a, Object b) {
		return compare(a, b) > 0;
	}

	public boolean gthe(Object a, Object b) {
		return compare(a, b) >= 0;
	}

	public Object add(Object a, Object b) {
		return calc('+', a, b);
	}

	public Object sub(Object a, Object b) {
		return calc('-', a, b);
	}

	public Object mlt(Object a, Object b) {
		return calc('*', a, b);
	}

	public Object div(Object a, Object b) {
		return calc('/', a, b);
	}

	public Object mod(Object a, Object b) {
		return calc('%', a, b);
	}

	public Object pow(Object a, Object b) {
		return calc('^', a, b);
	}
}
