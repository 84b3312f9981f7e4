/*
 * Wraps a parsed JSON object graph in dynamic proxies so values read through get, getValue,
 * iteration and toArray are resolved as they are read. Strings starting with the reference prefix
 * are looked up as JSON paths in the root document, EVAL(...) strings are evaluated as expressions
 * against AsonUtils.getRootObj(), and AsonConstant wrappers are unwrapped. Containers returned by
 * entrySet, iterator and next are wrapped again with the same root, so resolution follows a chain
 * such as entrySet().iterator().next().getValue(). Each resolved path is logged in a per-thread
 * list to detect reference cycles.
 */
package org.brivefen.ason;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.brivefen.utils.AsonConstant;
import org.brivefen.utils.Env;
import org.brivefen.utils.Threadlocal;
import org.brivefen.utils.Utils;

final class ProxyAsonInvoker implements InvocationHandler {

	static final String JSON_EVAL_PREFIX = "EVAL(";

	/**
	 * Defaults to "$."; any other configured prefix is swapped for "$." before the path is parsed.
	 */
	static final String JSON_REF_PREFIX = Env.getEnv("ason.ref.prefix", "$.");

	/**
	 * Read once at class load; a non-numeric setting makes Integer.parseInt throw and the class
	 * fail to initialise.
	 */
	static final int THRESHOLD_STACK_SIZE = Integer.parseInt(Env.getEnv("ason.cyclic.stack", "100"));

	/**
	 * Boolean.parseBoolean yields false for anything but "true" in any letter case, so only that
	 * value keeps the check on.
	 */
	static final Boolean CYCLIC_CHECK = Boolean.parseBoolean(Env.getEnv("ason.cyclic.check", "true"));

	/**
	 * One list per thread, made by the factory on first use; it grows with every reference
	 * resolved, and in this class it is emptied only when a cycle is reported.
	 */
	final static Threadlocal<List<String>> RESOLVED_PATHS = new Threadlocal<List<String>>(new Threadlocal.Factory<List<String>>() {
		@Override
		public List<String> create(Map<String, Object> params) {
			return Utils.newLinkedList();
		}
	});

	/**
	 * The wrapped target that every intercepted call is forwarded to by reflection.
	 */
	final Object obj;
	/**
	 * References are resolved against root.get() when a value is read, not when the proxy is
	 * built.
	 */
	final JsonRef root;

	ProxyAsonInvoker(Object obj, JsonRef root) {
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
			// Wrapping the returned set, and below it its iterator and entries, with the same root
			// keeps references resolved however deep the caller walks.
			return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_SETS, new ProxyAsonInvoker(method.invoke(obj, args), root));
		} else if ("iterator".equals(methodName)) { // iterator
			return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_ITERATORS, new ProxyAsonInvoker(method.invoke(obj, args), root));
		} else if ("toArray".equals(methodName)) { // array
			// Only AsonConstant elements are replaced in place by their value(); reference strings
			// in the array are left unresolved here.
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
			// Map entries are wrapped so their getValue resolves too; any other iterator element
			// is resolved directly.
			if (result != null && Map.Entry.class.isAssignableFrom(result.getClass())) {
				return Proxy.newProxyInstance(AsonUtils.CLASS_LOADER, AsonUtils.INTERFACES_MAP_ENTRIES, new ProxyAsonInvoker(result, root));
			}
			return getValue(result);
		}
		// Every other method, such as size or containsKey, is forwarded unchanged.
		return method.invoke(obj, args);
	}

	Object getValue(Object value) {
		if (value == null) {
			return null;
		} else if (String.class.isAssignableFrom(value.getClass()) && ((String) value).startsWith(JSON_REF_PREFIX)) {
			String path = (String) value;
			if (JSON_REF_PREFIX.equals("$.")) {
				// The path is logged before the lookup, so a detected cycle throws before any
				// value is fetched.
				addResolvedPath(path);
				return JsonPath.parse(path).getJsonInternal(root.get(), path, false, false);
			}
			// Example: with prefix "@." the value "@.a.b" becomes "$.a.b".
			String resolved = Utils.replaceAll(path, JSON_REF_PREFIX, "$.");
			addResolvedPath(resolved);
			return JsonPath.parse(resolved).getJsonInternal(root.get(), resolved, false, false);
		} else if (String.class.isAssignableFrom(value.getClass()) && ((String) value).toUpperCase().startsWith(JSON_EVAL_PREFIX)) {
			String path = (String) value;
			// The expression is the text between the first '(' and the ')' found by
			// Utils.lastIndexOf; if that pair is missing or out of order the string is returned as
			// is.
			int start = path.indexOf('(');
			int end = Utils.lastIndexOf(path, ')');
			if (start == -1 || end == -1 || end <= start)
				return path;
			String expStr = path.substring(start + 1, end);
			Object rootObj = AsonUtils.getRootObj();
			// Without a root object from AsonUtils the EVAL string is returned unevaluated.
			if (rootObj != null) {
				Expression parseExp = AsonUtils.parseExp(expStr, ExpressionType.TKN);
				return parseExp.eval(rootObj);
			}
			return path;
		} else if (AsonConstant.class.isAssignableFrom(value.getClass())) {
			// During JSON output (isToJson) the AsonConstant passes through unchanged; any other
			// read gets value().
			if (AsonUtils.isToJson())
				return value;
			return ((AsonConstant) value).value();
		}
		return value;
	}

	// Records resolved references per thread; many repeats of few paths means a reference cycle.
	void addResolvedPath(String jPath) {
		List<String> list = RESOLVED_PATHS.get(null);
		list.add(jPath);
		int size = list.size();
		// With the default threshold 100, once the list holds 101 paths it throws if fewer than 50
		// are distinct (101 / 2 = 50), that is, when most entries are repeats.
		if (CYCLIC_CHECK && size > THRESHOLD_STACK_SIZE) {
			Set<String> newSet = Utils.newSet(list);
			int distinctCount = newSet.size();
			if (distinctCount < size / 2) {
				// The message names the last two paths logged; the list is cleared before throwing
				// so the next read on this thread starts fresh.
				String msg = "CyclicReference Detected between " + list.toArray()[size - 1] + " -> " + list.toArray()[size - 2];
				list.clear();
				throw new JsonParseException(msg);
			}
		}
	}
}
