package org.brivefen.utils;

import java.math.BigDecimal;

/**
 * Fraction precisions in widening order. A value takes the narrowest type, from the start
 * precision upwards, that keeps every digit of it.
 */
public enum Fraction {
	FLOAT, DOUBLE, BIG;

	/**
	 * The precision by its name in any case, such as "float" or "double".
	 */
	public static Fraction get(String name) {
		return valueOf(name.toUpperCase());
	}

	public Number value(BigDecimal v) {
		float f = v.floatValue();
		if (this == FLOAT && Float.isFinite(f) && new BigDecimal(Float.toString(f)).compareTo(v) == 0) {
			return f;
		}
		double d = v.doubleValue();
		if (this != BIG && Double.isFinite(d) && new BigDecimal(Double.toString(d)).compareTo(v) == 0) {
			return d;
		}
		return v;
	}

	public Number valueObj(Object o) {
		return value(new BigDecimal(o.toString()));
	}
}
