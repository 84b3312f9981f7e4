/*
 * Represents a parsed path as a doubly linked chain of segments. Each node's interpreter evaluates
 * it against the root and stores the result in ref, and later nodes can read the previous node's
 * result through getPrevArr. parse caches chains per thread, so getJson and setJson run on a deep
 * copy, because evaluation resets and may unlink the chain it walks. Both then clear the
 * thread-local RESOLVED_PATHS list.
 */
package org.brivefen.ason;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.brivefen.utils.AsonConstant;
import org.brivefen.utils.Utils;

public final class JsonPath {
	// template
	// .Metadata.Resources[?(valuesof(@.ResourceType, 'Microsoft.Storage/storageAccounts') = 'Microsoft.Storage/storageAccounts').Properties]
	// .Metadata.Resources[?(@.ResourceType ==
	// 'Microsoft.Storage/storageAccounts').Properties]

	JsonPath next;
	JsonPath prev;
	String token;
	String metadata;
	boolean isArr = false;
	boolean isListOpr = false;
	boolean isPureToken = false;
	Object ref = null;
	AsonCustomFunction acf = null;
	ConditionChain cc = null;
	JsonArrayFunctions fc = null;
	JPathInterpreter intr = JPathInterpreter.TOKEN;

	JsonPath() {
		// default constructor
	}

	/**
	 * Strips a bracket-quoted wrapper, so "['a.b']" gives the token "a.b".
	 */
	JsonPath(String token, String metadata) {
		this.metadata = metadata;
		boolean startsWith = token.startsWith("['");
		boolean endsWith = token.endsWith("']");
		if (startsWith && endsWith) {
			this.token = token.substring(2, token.length() - 2);
		} else {
			this.token = token;
		}
	}

	JsonPath(String token, String metadata, JsonPath prev) {
		this(token, metadata);
		this.prev = prev;
	}

	/**
	 * Replaces any existing successor and links it back to this node.
	 */
	JsonPath addNext(String ntoken, String nmetadata) {
		this.next = new JsonPath(ntoken, nmetadata, this);
		return this.next;
	}

	boolean isPureToken() {
		return isPureToken;
	}

	boolean isHead() {
		return prev == null;
	}

	boolean isTail() {
		return next == null;
	}

	JsonPath getHead() {
		JsonPath c = this;
		while (!c.isHead()) {
			c = c.prev;
		}
		return c;
	}

	JsonPath getTail() {
		JsonPath c = this;
		while (!c.isTail()) {
			c = c.next;
		}
		return c;
	}

	/**
	 * Starts at this node, not the head. Nodes are set in order because each may read the ref of
	 * the one before. The result is the last node's ref, read before reset clears it.
	 */
	Object get(Object root, boolean reset, boolean resetAll) {
		JsonPath c = this;
		JsonPath c1 = c;
		for (;;) {
			c.set(root);
			c1 = c;
			if ((c = c.next) == null)
				break;
		}
		Object o = c1.ref;
		if (reset) {
			reset(resetAll);
		}
		return o;
	}

	/**
	 * With all set, this also unlinks each node. c is advanced before saved.next is cleared so
	 * that the loop can continue.
	 */
	void reset(boolean all) {
		JsonPath c = this;
		for (;;) {
			c.ref = null;
			JsonPath saved = c;
			if (all) {
				c.token = null;
				c.metadata = null;
				c.acf = null;
				c.cc = null;
				c.fc = null;
				c.intr = null;
				c.prev = null;
			}
			c = c.next;
			if (all)
				saved.next = null;
			if (c == null)
				break;
		}
	}

	/**
	 * A Collection is copied to an array, and an Object[] is returned as is. A lone Map is wrapped
	 * only when the previous node is marked isArr; anything else gives null.
	 */
	Object[] getPrevArr() {
		if (prev == null)
			return null;
		if (prev.ref == null)
			return null;

		if (Collection.class.isAssignableFrom(prev.ref.getClass()))
			return ((Collection<?>) prev.ref).toArray();
		if (prev.ref.getClass().isArray())
			return ((Object[]) prev.ref);

		if (prev.isArr && Map.class.isAssignableFrom(prev.ref.getClass())) {
			return new Object[] { prev.ref };
		}
		return null;
	}

	void set(Object root) {
		this.intr.set(root, this);
	}

	public Object setJson(Object json, Object deflt, boolean overwrite) {
		Object setJsonInternal = deepCopy().setJsonInternal(json, deflt, overwrite, true);
		// cleanup threadlocals
		List<String> list = ProxyAsonInvoker.RESOLVED_PATHS.get();
		if (list != null) {
			list.clear();
		}
		return setJsonInternal;
	}

	/**
	 * Evaluates without resetting so that the tail's ref is still there for overwrite. When
	 * nothing is found, the default is written and returned; with overwrite, the default replaces
	 * an existing value but the old value is returned.
	 */
	Object setJsonInternal(Object json, Object deflt, boolean overwrite, boolean resetAll) {
		Object object = get(json, false, resetAll);
		if (object == null) {
			AsonUtils.overwrite(getTail(), deflt);
			reset(resetAll);
			return deflt;
		} else if (overwrite) {
			AsonUtils.overwrite(getTail(), deflt);
		}
		reset(resetAll);
		return object;
	}

	public Object getJson(Object json, Object deflt) {
		Object jsonInternal = deepCopy().getJsonInternal(json, deflt, false, true);
		// cleanup threadlocals
		List<String> list = ProxyAsonInvoker.RESOLVED_PATHS.get();
		if (list != null) {
			list.clear();
		}
		return jsonInternal;
	}

	Object getJsonInternal(Object json, Object deflt, boolean fromExp, boolean resetAll) {
		try (PushWrap w = AsonUtils.pushWrap(json, true)) {
			Object object = get(json, true, resetAll);
			if (object == null) {
				return deflt;
			} else if (fromExp && AsonConstant.class.isAssignableFrom(object.getClass())) {
				return ((AsonConstant) object).value();
			} else if (AsonConstant.class.isAssignableFrom(object.getClass()) && Number.class.isAssignableFrom(((AsonConstant) object).value().getClass())) {
				if (!AsonUtils.isToJson())
					return ((AsonConstant) object).value();
			}
			return object;
		}
	}

	/**
	 * Copies from this node to the tail, not from the head. The copies start with a null ref but
	 * share acf, cc, fc and intr with the original.
	 */
	JsonPath deepCopy() {
		JsonPath c = this;
		JsonPath dc = c.copy();
		JsonPath p = dc;
		for (;;) {
			if (c.isTail())
				break;
			c = c.next;
			p.next = c.copy();
			p.next.prev = p;
			p = p.next;
		}
		return dc;
	}

	JsonPath copy() {
		JsonPath p = new JsonPath();
		p.token = this.token;
		p.metadata = this.metadata;
		p.isArr = this.isArr;
		p.isListOpr = this.isListOpr;
		p.isPureToken = this.isPureToken;
		p.acf = this.acf;
		p.cc = this.cc;
		p.fc = this.fc;
		p.intr = this.intr;
		return p;
	}

	/**
	 * Per-thread map from path text to its parsed head. The same chain is returned on every hit,
	 * so callers must not mutate it.
	 */
	static final ThreadLocal<Map<String, JsonPath>> cache = Utils.newThreadLocal();

	public static JsonPath parse(String path) {
		Map<String, JsonPath> map = cache.get();
		if (map == null) {
			map = Utils.newMap();
			cache.set(map);
		}
		JsonPath jsonPath = map.get(path);
		if (jsonPath != null)
			return jsonPath;
		char[] charArray = path.toCharArray();
		JsonPathParser h = new JsonPathParser(); // handle the root

		// The parser gets the previous, current and next characters, with a space as padding at
		// both ends. For "a..b", the pair of dots is sent once as ('a','.','.') and i++ skips the
		// second dot, so 'b' arrives as ('.','b',' ').
		for (int i = 0; i < charArray.length; i++) {
			if (i == 0) {
				if (charArray.length == 1)
					h.next(' ', charArray[i], ' ');
				else
					h.next(' ', charArray[i], charArray[i + 1]);
			} else {
				if ((i == charArray.length - 1)) {
					h.next(charArray[i - 1], charArray[i], ' ');
				} else {
					if (charArray[i] == '.' && charArray[i + 1] == '.') {
						h.next(charArray[i - 1], charArray[i], charArray[i + 1]);
						i++;
					} else {
						h.next(charArray[i - 1], charArray[i], charArray[i + 1]);
					}
				}
			}
		}
		// close lets the parser finish the last segment before its head is cached and returned.
		h.close();
		map.put(path, h.head);
		return h.head;
	}

}
