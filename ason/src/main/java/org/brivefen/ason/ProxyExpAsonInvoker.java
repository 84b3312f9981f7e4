/*
 * Does the same proxy wrapping as ProxyAsonInvoker for maps, sets, iterators, entries and arrays,
 * but a string starting with the reference prefix is parsed as a whole expression by
 * ExpressionParser and evaluated against root.get(). Parsed expressions are cached by their text
 * in one static map shared by every instance, so a given string is parsed once and reused. No EVAL
 * handling or cycle tracking is done here, and the prefix is not rewritten to "$.".
 */
package org.brivefen.ason;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.brivefen.utils.AsonConstant;
import org.brivefen.utils.Utils;

final class ProxyExpAsonInvoker implements InvocationHandler {

	/**
	 * Keyed by the exact reference string; this class never removes entries.
	 */
	final static Map<String, Expression> expmap = Utils.newMap();
	final Object obj;
	final JsonRef root;

	ProxyExpAsonInvoker(Object obj, JsonRef root) {
		this.obj = obj;
		this.root = root;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String methodName = method.getName();
		if ("get".equals(methodName) || "getValue".equals(methodName)) { // get
			Object result = method.invoke(obj, args);
			return getValue(result);
		} else if ("entrySet".equals(methodName)) { // set
			// Nested results are wrapped with this same class, so expression evaluation carries
			// through the whole iteration chain.
			return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_SETS, new ProxyExpAsonInvoker(method.invoke(obj, args), root));
		} else if ("iterator".equals(methodName)) { // iterator
			return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_ITERATORS, new ProxyExpAsonInvoker(method.invoke(obj, args), root));
		} else if ("toArray".equals(methodName)) { // array
			// As in ProxyAsonInvoker, only AsonConstant elements are unwrapped; reference strings
			// in the array stay unevaluated.
			Object result = method.invoke(obj, args);
			if (result == null) {
				return result;
			} else if (result.getClass().isArray()) {
				int len = Array.getLength(result);
				if (len == 0)
					return result;
				for (int i = 0; i < len; i++) {
					Object element = Array.get(result, i);
					if (element == null)
						continue;
					if (AsonConstant.class.isAssignableFrom(element.getClass())) {
						element = ((AsonConstant) element).value();
						Array.set(result, i, element);
					}
				}
			}
			return result;
		} else if ("next".equals(methodName)) { // map entry
			Object result = method.invoke(obj, args);
			if (result != null && Map.Entry.class.isAssignableFrom(result.getClass())) {
				return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_MAP_ENTRIES, new ProxyExpAsonInvoker(result, root));
			}
			return getValue(result);
		}
		return method.invoke(obj, args);
	}

	Object getValue(Object value) {
		if (value == null) {
			return null;
		} else if (String.class.isAssignableFrom(value.getClass()) && ((String) value).startsWith(ProxyAsonInvoker.JSON_REF_PREFIX)) {
			// On a cache miss the string is parsed and the result stored under the same key for
			// later reads.
			Expression exp = expmap.get(value);
			if (exp == null) {
				exp = ExpressionParser.parse((String) value);
				expmap.put(((String) value), exp);
			}
			// The cached expression is evaluated afresh on each call, so it sees the current
			// content of root.get().
			return exp.eval(root.get());
		} else if (AsonConstant.class.isAssignableFrom(value.getClass())) {
			// As in ProxyAsonInvoker, the wrapper itself is returned only while writing JSON.
			if (AsonUtils.isToJson())
				return value;
			return ((AsonConstant) value).value();
		}
		return value;
	}
}
