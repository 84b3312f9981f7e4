package org.brivefen.utils;

/**
 * A value read from JSON text together with the text as written, so that 0x1F, 1.50 or NaN are
 * written back as they were read.
 */
public final class AsonConstant {

	private final String text;
	private final Object value;

	private AsonConstant(String text, Object value) {
		this.text = text;
		this.value = value;
	}

	public static AsonConstant constant(String text) {
		return new AsonConstant(text, text);
	}

	public static AsonConstant constant(String text, Object value) {
		return new AsonConstant(text, value);
	}

	public Object value() {
		return value;
	}

	@Override
	public String toString() {
		return text;
	}
}
