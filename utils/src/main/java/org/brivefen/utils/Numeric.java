package org.brivefen.utils;

import java.math.BigInteger;

/**
 * Integer precisions in widening order. A value takes the narrowest type, from the start
 * precision upwards, that holds it.
 */
public enum Numeric {
	SHORT(Short.SIZE), INT(Integer.SIZE), LONG(Long.SIZE), BIG(Integer.MAX_VALUE);

	private final int bits;

	Numeric(int bits) {
		this.bits = bits;
	}

	/**
	 * The precision by its name in any case, such as "short" or "long".
	 */
	public static Numeric get(String name) {
		return valueOf(name.toUpperCase());
	}

	public Number value(BigInteger v) {
		Numeric n = this;
		// bitLength leaves out the sign bit.
		while (v.bitLength() >= n.bits) {
			n = values()[n.ordinal() + 1];
		}
		switch (n) {
		case SHORT:
			return v.shortValue();
		case INT:
			return v.intValue();
		case LONG:
			return v.longValue();
		default:
			return v;
		}
	}

	public Number valueObj(Object o) {
		return value(new BigInteger(o.toString()));
	}
}
