/*
 * Each overload answers true when its argument is null or has no elements or characters, so
 * callers can test both cases with one call.
 */
package org.brivefen.utils;

import java.util.Collection;
import java.util.Map;

/**
 * True for null or empty.
 */
public final class NullCheck {

	private NullCheck() { }

	public static boolean isNullOrEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNullOrEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isNullOrEmpty(Object[] a) {
		return a == null || a.length == 0;
	}
}
