/*
 * Evaluates expressions through ExpressionParser directly and through filter paths, covering
 * arithmetic, precedence, the number type of each result, comparison across number types, and the
 * errors that bad expressions raise. The eval helper parses and then evaluates against a document.
 * ExpressionParser.eval of a map is checked separately: its string entries come back computed.
 */
package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.brivefen.utils.AsonConstant;
import org.brivefen.utils.Fraction;
import org.brivefen.utils.Numeric;
import org.junit.jupiter.api.Test;

class ExpressionTest {

	/**
	 * obj is the document that @ paths read; null is enough when the expression holds only
	 * literals.
	 */
	private static Object eval(String expression, Object obj) {
		return ExpressionParser.parse(expression).eval(obj);
	}

	@Test
	void evaluatesArithmeticOverNumbersTextAndPaths() {
		// Integer operands give a Long, and * binds before +, so 2+3*4 is 14L.
		assertEquals(14L, eval("2+3*4", null));
		assertEquals(10L, eval("@.a*2", new Ason().fromJson("{\"a\":5}")));
		assertEquals(7.5, eval("@.a+@.b.c", new Ason().fromJson("{\"a\":5,\"b\":{\"c\":2.5}}")));
		assertEquals("abcd", eval("'ab'+'cd'", null));

		Map<String, Object> map = new LinkedHashMap<>();
		map.put("x", 4);
		// The string is an expression: y = $.x+1 reads x = 4 and gives 5L.
		map.put("y", "$.x+1");
		Map<String, Object> evaluated = ExpressionParser.eval(map);
		assertEquals(5L, evaluated.get("y"));
		assertEquals(4, evaluated.get("x"));
		// The put comes after eval, yet the evaluated map shows h, so it reflects later changes to
		// its source; a constant gives its value 31, not its text.
		map.put("h", AsonConstant.constant("0x1F", 31));
		assertEquals(31, evaluated.get("h"));
		// The evaluated map is read-only.
		assertThrows(UnsupportedOperationException.class, () -> evaluated.put("z", 1));
	}

	@Test
	void operatorsKeepPrecedenceParenthesesAndSigns() {
		assertEquals(20L, eval("(2+3)*4", null));
		// A number right before a parenthesis multiplies it: 2(3+4) = 14.
		assertEquals(14L, eval("2(3+4)", null));
		// Subtraction groups from the left: (10-4)-3 = 3, where 10-(4-3) would be 9.
		assertEquals(3L, eval("10-4-3", null));
		assertEquals(-6L, eval("-2*3", null));
		assertEquals(-6L, eval("2*-3", null));
		assertEquals(-5L, eval("-(2+3)", null));
		assertEquals(8L, eval("2^3", null));
		assertEquals(18L, eval("2*3^2", null));
		assertEquals(3L, eval("7%4", null));
		assertEquals(12L, eval("2*(3+(4-1))", null));
		assertEquals(1.0, eval("1e-2*100", null));
		assertEquals(3L, eval("@.a-@.b-@.c", new Ason().fromJson("{\"a\":10,\"b\":4,\"c\":3}")));
		// Division also groups from the left: (8/4)/2 = 1.
		assertEquals(1L, eval("8/4/2", null));
		// Power groups from the right: 2^(3^2) = 2^9 = 512, where (2^3)^2 would be 64.
		assertEquals(512L, eval("2^3^2", null));
		assertEquals(1.0, eval("2*.5", null));
		assertEquals("xy", eval("@['k']+'y'", new Ason().fromJson("{\"k\":\"x\"}")));
	}

	@Test
	void resultTypesFollowTheOperands() {
		// Integer division truncates to 3L; one fractional operand gives 3.5.
		assertEquals(3L, eval("7/2", null));
		assertEquals(3.5, eval("7.0/2", null));
		assertEquals(3.0, eval("1.5*2", null));
		// Doubles add as doubles, so the result is Java's 0.1+0.2, not exactly 0.3.
		assertEquals(0.1 + 0.2, eval("0.1+0.2", null));
		// A product past the long range becomes a BigInteger.
		assertEquals(new BigInteger("123456789012345678900"), eval("12345678901234567890*10", null));
		// b keeps all its digits, so @.b-1 later gives exactly 1E-21 as a BigDecimal.
		Object doc = new Ason().fromJsonNative("{\"s\":1,\"i\":70000,\"d\":2.5,\"b\":1.000000000000000000001}", '"', false,
				Numeric.SHORT, Fraction.DOUBLE);
		assertEquals(70001L, eval("@.s+@.i", doc));
		assertEquals(2.5, eval("@.s*@.d", doc));
		assertEquals(new BigDecimal("1E-21"), eval("@.b-1", doc));
		// Integer division by zero throws instead of giving infinity.
		assertThrows(ArithmeticException.class, () -> eval("8/0", null));
	}

	@Test
	void comparesNumbersByValueAcrossTypes() {
		// 1 and 1.0 are equal by value, and 1.000000000000000000001 lies above 1 and below 1.5.
		Object list = new Ason().fromJson("[{\"v\":1},{\"v\":1.0},{\"v\":70000},{\"v\":1.5},{\"v\":1.000000000000000000001}]");
		assertEquals("[{\"v\":1},{\"v\":1.0}]", new Ason().toJson(Ason.getJson(list, "$[?(@.v == 1)]", null)));
		assertEquals("[{\"v\":70000},{\"v\":1.5}]", new Ason().toJson(Ason.getJson(list, "$[?(@.v >= 1.5)]", null)));
		// Three values are under 1.5: 1, 1.0 and the long decimal.
		assertEquals(3, ((Collection<?>) Ason.getJson(list, "$[?(@.v < 1.5)]", null)).size());
		assertEquals(2, ((Collection<?>) Ason.getJson(list, "$[?(@.v <= 1)]", null)).size());
		// Three values are over 1: 70000, 1.5 and the long decimal; != 1 drops both 1 and 1.0.
		assertEquals(3, ((Collection<?>) Ason.getJson(list, "$[?(@.v > 1)]", null)).size());
		assertEquals(3, ((Collection<?>) Ason.getJson(list, "$[?(@.v != 1)]", null)).size());
	}

	@Test
	void badExpressionsThrow() {
		// Each case fails at parse time: an unbalanced parenthesis on either side, two signs in a
		// row, or an unclosed quote.
		assertThrows(InvalidJsonPathException.class, () -> eval("(1+2", null));
		assertThrows(InvalidJsonPathException.class, () -> eval("1+2)", null));
		assertThrows(InvalidJsonPathException.class, () -> eval("1+-2", null));
		assertThrows(InvalidJsonPathException.class, () -> eval("'ab", null));
	}
}
