package org.brivefen.utils;

import java.util.concurrent.locks.Lock;

/**
 * A lock held for the span of a try-with-resources: open() locks, close() unlocks.
 */
public interface ALock extends Lock, AutoCloseable {

	default ALock open() {
		lock();
		return this;
	}

	@Override
	default void close() {
		unlock();
	}
}
