/*
 * Turns a tokenizer's current result into the value handed back to callers. OBJ and ARR wrap the
 * tokenizer's map or list in a dynamic proxy backed by ProxyAsonInvoker and the given ref; when
 * Ason.JSON_UNMOD is set they add an unmodifiable wrapper.
 */
package org.brivefen.ason;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.brivefen.utils.Utils;

enum JsonObjectType {
	OBJ {
		public Object get(JsonTokenizer tokeniser, JsonRef ref) {
			if (Ason.JSON_UNMOD) {
				return Utils.unmodifiableMap((Map<?, ?>) Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_MAPS, new ProxyAsonInvoker(tokeniser.map, ref)));
			} else
				return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_MAPS, new ProxyAsonInvoker(tokeniser.map, ref));
		}
	},
	ARR {
		public Object get(JsonTokenizer tokeniser, JsonRef ref) {
			if (Ason.JSON_UNMOD) {
				return Utils.unmodifiableList((List<?>) Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_LISTS, new ProxyAsonInvoker(tokeniser.list, ref)));
			} else
				return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_LISTS, new ProxyAsonInvoker(tokeniser.list, ref));
		}
	},
	VAL;

	/**
	 * Used by VAL, which does not override it, to return the tokenizer's scalar unwrapped.
	 */
	public Object get(JsonTokenizer tokeniser, JsonRef ref) {
		return tokeniser.obj;
	}
}
