/*
 * An AutoCloseable whose close() throws no checked exception, so try-with-resources needs no
 * catch.
 */
package org.brivefen.ason;

interface PushWrap extends AutoCloseable {
    @Override
    void close();
}
