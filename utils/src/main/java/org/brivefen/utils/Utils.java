package org.brivefen.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Number reading, type tests, reflection and collection helpers shared by the JSON code.
 */
public final class Utils {

	private Utils() { }

	/**
	 * Start precisions for numbers read with no precision given, from "ason.num" and
	 * "ason.decimal".
	 */
	private static final Numeric NUMERIC = Numeric.get(Env.getEnv("ason.num", "short"));
	private static final Fraction FRACTION = Fraction.get(Env.getEnv("ason.decimal", "float"));

	/**
	 * Text with a '.' or an exponent is a fraction, other text an integer; text that is no number
	 * throws NumberFormatException.
	 */
	public static Number getNum(String text, boolean dot, Numeric n, Fraction f) {
		if (dot || text.indexOf('e') != -1 || text.indexOf('E') != -1) {
			return f.value(new BigDecimal(text));
		}
		return n.value(new BigInteger(text));
	}

	public static Number getNum(String text, boolean dot) {
		return getNum(text, dot, NUMERIC, FRACTION);
	}

	/**
	 * The integer precision that a target type asks for; any other type gets the start precision.
	 */
	public static Numeric getNPrecision(Class<?> type) {
		if (type == Short.class || type == short.class) {
			return Numeric.SHORT;
		} else if (type == Integer.class || type == int.class) {
			return Numeric.INT;
		} else if (type == Long.class || type == long.class) {
			return Numeric.LONG;
		} else if (type == BigInteger.class) {
			return Numeric.BIG;
		}
		return NUMERIC;
	}

	/**
	 * The fraction precision that a target type asks for; any other type gets the start precision.
	 */
	public static Fraction getFPrecision(Class<?> type) {
		if (type == Float.class || type == float.class) {
			return Fraction.FLOAT;
		} else if (type == Double.class || type == double.class) {
			return Fraction.DOUBLE;
		} else if (type == BigDecimal.class) {
			return Fraction.BIG;
		}
		return FRACTION;
	}

	/**
	 * Long for two integral values, double when either is a fraction, and BigInteger or
	 * BigDecimal when either is big.
	 */
	public static Arithmetics getPrecision(Object a, Object b) {
		Number x = toNumber(a);
		Number y = toNumber(b);
		boolean big = x instanceof BigInteger || x instanceof BigDecimal || y instanceof BigInteger || y instanceof BigDecimal;
		boolean integral = isIntegral(x) && isIntegral(y);
		if (big) {
			return integral ? Arithmetics.BIG_INTEGER : Arithmetics.BIG_DECIMAL;
		}
		return integral ? Arithmetics.LONG : Arithmetics.DOUBLE;
	}

	static Number toNumber(Object o) {
		if (o instanceof Number) {
			return (Number) o;
		}
		String text = o.toString();
		return getNum(text, text.indexOf('.') != -1);
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Short || n instanceof Integer || n instanceof Long || n instanceof Byte || n instanceof BigInteger;
	}

	private static final Set<Class<?>> ARRAY_ELEMENTS = Set.of(boolean.class, Boolean.class, char.class, Character.class,
			byte.class, Byte.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class,
			float.class, Float.class, double.class, Double.class, BigInteger.class, BigDecimal.class, String.class);

	/**
	 * Primitives, their wrappers, Number types, text, enums and dates.
	 */
	public static boolean isPrimitiveType(Class<?> type) {
		return isPrimitiveOrNumberOrDate(type) || CharSequence.class.isAssignableFrom(type) || type.isEnum();
	}

	/**
	 * Arrays of primitives, their wrappers, BigInteger, BigDecimal or String.
	 */
	public static boolean isPrimitiveArray(Class<?> type) {
		return type.isArray() && ARRAY_ELEMENTS.contains(type.getComponentType());
	}

	public static boolean isPrimitiveOrNumberOrDate(Class<?> type) {
		Class<?> wrapped = wrap(type);
		return wrapped == Boolean.class || wrapped == Character.class || Number.class.isAssignableFrom(wrapped)
				|| Date.class.isAssignableFrom(type);
	}

	private static Class<?> wrap(Class<?> type) {
		return MethodType.methodType(type).wrap().returnType();
	}

	/**
	 * Reads a Date as is, a Number as epoch milliseconds, and text in the form that Date.toString()
	 * writes.
	 */
	public static final DateParser DATE_PARSER = new DateParser();

	public static final class DateParser {
		private DateParser() { }

		public Date parse(Object o) {
			if (o instanceof Date) {
				return (Date) o;
			} else if (o instanceof Number) {
				return new Date(((Number) o).longValue());
			}
			return parseDate(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), o.toString());
		}
	}

	private static Date parseDate(DateFormat format, String text) {
		try {
			return format.parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * An object keyed by integers becomes the list with each value at its key's index.
	 */
	public static List<Object> convertMapToList(Map<Object, Object> map) {
		int size = 0;
		for (Object key : map.keySet()) {
			size = Math.max(size, (Integer) key + 1);
		}
		List<Object> list = new ArrayList<>(Collections.nCopies(size, null));
		for (Map.Entry<Object, Object> e : map.entrySet()) {
			list.set((Integer) e.getKey(), e.getValue());
		}
		return list;
	}

	/**
	 * The properties of a POJO from its public getters, getX and isX, by property name.
	 */
	public static Map<String, Object> getReflectionValues(Object obj) throws IllegalAccessException, InvocationTargetException {
		Map<String, Object> values = new TreeMap<>();
		for (Method m : obj.getClass().getMethods()) {
			String name = m.getName();
			int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
			if (prefix > 0 && name.length() > prefix && m.getParameterCount() == 0 && m.getReturnType() != void.class
					&& !Modifier.isStatic(m.getModifiers()) && !"getClass".equals(name)) {
				values.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), m.invoke(obj));
			}
		}
		return values;
	}

	/**
	 * A new T from its no-arg constructor, each entry set through the public setter of that name
	 * with the value converted to the setter's type. A key with no setter is skipped, or, when
	 * strict, fails.
	 */
	public static <T> T setReflectionValues(Class<T> type, Map<?, ?> map, boolean strict, DateFormat dateFormat) throws ReflectiveOperationException {
		T obj = type.getDeclaredConstructor().newInstance();
		for (Map.Entry<?, ?> e : map.entrySet()) {
			Method setter = null;
			for (Method m : type.getMethods()) {
				if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + e.getKey())) {
					setter = m;
				}
			}
			if (setter != null) {
				setter.invoke(obj, convert(setter.getParameterTypes()[0], setter.getGenericParameterTypes()[0], e.getValue(), strict, dateFormat));
			} else if (strict) {
				throw new NoSuchMethodException(type.getName() + ".set" + e.getKey());
			}
		}
		return obj;
	}

	private static Object convert(Class<?> type, Type generic, Object value, boolean strict, DateFormat dateFormat) throws ReflectiveOperationException {
		if (value == null) {
			return null;
		}
		if (value instanceof Collection) {
			Collection<?> values = (Collection<?>) value;
			if (type.isArray()) {
				Class<?> itemType = type.getComponentType();
				Object array = Array.newInstance(itemType, values.size());
				int i = 0;
				for (Object o : values) {
					Array.set(array, i++, convert(itemType, itemType, o, strict, dateFormat));
				}
				return array;
			}
			Type itemType = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class;
			Class<?> itemClass = itemType instanceof Class ? (Class<?>) itemType : Object.class;
			Collection<Object> items = Set.class.isAssignableFrom(type) ? newSet() : newArrList();
			for (Object o : values) {
				items.add(convert(itemClass, itemClass, o, strict, dateFormat));
			}
			return items;
		}
		Class<?> wrapped = wrap(type);
		if (wrapped.isInstance(value)) {
			return value;
		} else if (value instanceof Map) {
			return setReflectionValues(type, (Map<?, ?>) value, strict, dateFormat);
		}
		String text = value.toString();
		if (wrapped == Character.class) {
			return text.charAt(0);
		} else if (wrapped.isAssignableFrom(String.class)) {
			return text;
		} else if (Date.class.isAssignableFrom(wrapped)) {
			return dateFormat == null ? DATE_PARSER.parse(value) : parseDate(dateFormat, text);
		}
		// Wrappers and enums read their text through valueOf(String); BigInteger and BigDecimal
		// through their String constructor.
		try {
			return wrapped.getMethod("valueOf", String.class).invoke(null, text);
		} catch (NoSuchMethodException e) {
			return wrapped.getConstructor(String.class).newInstance(text);
		}
	}

	public static <T> List<T> newArrList() {
		return new ArrayList<>();
	}

	public static <T> List<T> newArrList(int size) {
		return new ArrayList<>(size);
	}

	public static <T> List<T> newArrList(T[] arr) {
		return new ArrayList<>(Arrays.asList(arr));
	}

	public static <T> List<T> newLinkedList() {
		return new LinkedList<>();
	}

	public static <T> List<T> newLinkedList(T[] arr) {
		return new LinkedList<>(Arrays.asList(arr));
	}

	public static <T> Deque<T> newDeque() {
		return new ArrayDeque<>();
	}

	public static <K, V> Map<K, V> newMap() {
		return new HashMap<>();
	}

	/**
	 * Keeps the key order, as JSON objects do.
	 */
	public static <K, V> Map<K, V> newLinkedMap() {
		return new LinkedHashMap<>();
	}

	/**
	 * Keeps the order of insertion.
	 */
	public static <T> Set<T> newSet() {
		return new LinkedHashSet<>();
	}

	public static <T> Set<T> newSet(Collection<? extends T> c) {
		return new LinkedHashSet<>(c);
	}

	public static <T> ThreadLocal<T> newThreadLocal() {
		return new ThreadLocal<>();
	}

	public static <T> Collection<T> unmodifiableCollection(Collection<? extends T> c) {
		return Collections.unmodifiableCollection(c);
	}

	public static <T> List<T> unmodifiableList(List<? extends T> l) {
		return Collections.unmodifiableList(l);
	}

	public static <K, V> Map<K, V> unmodifiableMap(Map<? extends K, ? extends V> m) {
		return Collections.unmodifiableMap(m);
	}

	public static <T> Set<T> unmodifiableSet(Set<? extends T> s) {
		return Collections.unmodifiableSet(s);
	}

	/**
	 * Replaces every literal occurrence of target; no regular expression.
	 */
	public static String replaceAll(String text, String target, String replacement) {
		return text.replace(target, replacement);
	}

	public static int lastIndexOf(String text, char c) {
		return text.lastIndexOf(c);
	}

	public static String stackTraceToString(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
