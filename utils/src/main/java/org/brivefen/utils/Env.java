package org.brivefen.utils;

/**
 * Settings read from system properties, then from environment variables.
 */
public final class Env {

	private Env() { }

	public static String getEnv(String key, String deflt) {
		String value = System.getProperty(key);
		if (value == null) {
			value = System.getenv(key);
		}
		return value == null ? deflt : value;
	}
}
