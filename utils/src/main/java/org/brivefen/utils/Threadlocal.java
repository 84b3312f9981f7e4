package org.brivefen.utils;

import java.util.Map;

/**
 * A per-thread value that the factory makes on the thread's first get(params).
 */
public final class Threadlocal<T> {

	public interface Factory<T> {
		T create(Map<String, Object> params);
	}

	private final ThreadLocal<T> local = new ThreadLocal<>();
	private final Factory<T> factory;

	public Threadlocal(Factory<T> factory) {
		this.factory = factory;
	}

	public T get(Map<String, Object> params) {
		T value = local.get();
		if (value == null) {
			value = factory.create(params);
			local.set(value);
		}
		return value;
	}

	/**
	 * Null when this thread has made no value yet.
	 */
	public T get() {
		return local.get();
	}
}
