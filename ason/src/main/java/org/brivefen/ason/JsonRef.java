package org.brivefen.ason;

/**
 * The root of a parsed document, shared by every proxy of that document so that references
 * resolve against the whole of it. The root is set once parsing has finished.
 */
final class JsonRef {
	Object root;

	JsonRef() { }

	JsonRef(Object root) {
		this.root = root;
	}

	Object get() {
		return root;
	}
}
