/*
 * Implements the named functions a path can apply to an array of JSON objects: sorting, slicing,
 * and numeric aggregates. The constructor resolves the function name once to a
 * FunctionInterpreter, and func simply forwards to it. call strips the name and parentheses from a
 * path substring, splits the arguments on commas and passes them with the array to the
 * FunctionType, which is given this instance. The aggregate and sort functions read the field
 * named by token from each Map element; first and last ignore the field and slice by position.
 */
package org.brivefen.ason;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;

final class JsonArrayFunctions {

	/**
	 * Each implementation uses only the arguments its function needs and ignores the others.
	 */
	static interface FunctionInterpreter {
		Object func(Object[] arr, String token, int limit, String delimiter);
	}

	final String functionName;
	final FunctionType fType;
	final FunctionInterpreter fi;

	JsonArrayFunctions(String functionName, FunctionType fType) {
		this.functionName = functionName;
		this.fType = fType;
		this.fi = this.getFunctionInterpreter(functionName);

	}

	/**
	 * The switch is on the lowercased name, so lookup ignores case, and several aliases map to one
	 * function (for example "max", "highest" and "top"). Any unknown name gets an interpreter that
	 * always returns null, not an error.
	 */
	FunctionInterpreter getFunctionInterpreter(String functionName) {
		switch (functionName.toLowerCase()) {
		case "rsrt":
			return new FunctionInterpreter() {
				public Object func(Object[] arr, String token, int limit, String delimiter) {
					return revsort(arr, token);
				}
			};
		case "sort":
			return new FunctionInterpreter() {
				public Object func(Object[] arr, String token, int limit, String delimiter) {
					return sort(arr, token);
				}
			};
		case "top":
		case "highest":
		case "max":
			return new FunctionInterpreter() {
				public Object func(Object[] arr, String token, int limit, String delimiter) {
					return top(arr, token, limit);
				}
			};
		case "bottom":
		case "lowest":
		case "min":
			return new FunctionInterpreter() {
				public Object func(Object[] arr, String token, int limit, String delimiter) {
					return bottom(arr, token, limit);
				}
			};
		case "first":
			return new FunctionInterpreter() {
				public Object func(Object[] arr, String token, int limit, String delimiter) {
					return first(arr, limit);
				}
			};
		case "last":
			return new FunctionInterpreter() {
				public Object func(Object[] arr, String token, int limit, String delimiter) {
					return last(arr, limit);
				}
			};
		case "median":
			return new FunctionInterpreter() {
				public Object func(Object[] arr, String token, int limit, String delimiter) {
					return median(arr, token);
				}
			};
		case "stddev":
			return new FunctionInterpreter() {
				public Object func(Object[] arr, String token, int limit, String delimiter) {
					return stddev(arr, token);
				}
			};
		case "range":
			return new FunctionInterpreter() {
				public Object func(Object[] arr, String token, int limit, String delimiter) {
					return range(arr, token);
				}
			};
		case "mean":
		case "avg":
			return new FunctionInterpreter() {
				public Object func(Object[] arr, String token, int limit, String delimiter) {
					return average(arr, token);
				}
			};
		case "sum":
			return new FunctionInterpreter() {
				public Object func(Object[] arr, String token, int limit, String delimiter) {
					return sum(arr, token, delimiter);
				}
			};
		default:
			return new FunctionInterpreter() {
				public Object func(Object[] arr, String token, int limit, String delimiter) {
					return null;
				}
			};
		}
	}

	/**
	 * Defaults the function type to FunctionType.BOTH.
	 */
	JsonArrayFunctions(String functionName) {
		this(functionName, FunctionType.BOTH);
	}

	/**
	 * Strips every "name(" and ")" from the substring and trims it, so "top(price,3)" becomes
	 * "price,3", then splits on commas. Always returns true.
	 */
	boolean call(String substring, Object[] arr, JsonPath p) {
		fType.setRef(arr, p,
				(AsonUtils.splitStr(Utils.replaceAll(Utils.replaceAll(substring, functionName + "(", ""), ")", "").trim(), ",")), this);
		return true;
	}

	/**
	 * Matches the name exactly as stored. Unlike the interpreter lookup, this check is case
	 * sensitive.
	 */
	boolean contains(JsonPath path) {
		return (path.metadata.indexOf(functionName + "(") != -1);
	}

	Object func(Object[] arr, String token, int limit, String delimiter) {
		return fi.func(arr, token, limit, delimiter);
	}

	// STDDEV ATTR
	static Object stddev(Object[] arr, String token) {
		// Works on the ascending numeric list from sortNumbers and returns the integer 0 when it
		// is empty. It computes the sample deviation with a count-1 divisor: for 2,4,4,4,5,5,7,9
		// the mean is 5, the squares sum to 32, and sqrt(32/7) is about 2.14.
		List<Number> list = sortNumbers(arr, token);
		if (NullCheck.isNullOrEmpty(list))
			return 0;
		double sum = 0D;
		int count = 0;
		for (Number o : list) {
			if (o != null) {
				count++;
				sum += o.doubleValue();
			}
		}
		double m = sum / count;

		double sumSqrs = 0D;

		for (Number o : list) {
			if (o != null) {
				double doubleValue = o.doubleValue() - m;
				sumSqrs += doubleValue * doubleValue;
			}
		}
		double variance = sumSqrs / (count - 1);

		return Math.sqrt(variance);
	}

	// RANGE
	static Object range(Object[] arr, String token) {
		List<Number> list = sortNumbers(arr, token);
		if (NullCheck.isNullOrEmpty(list))
			return 0;

		// The list is ascending, so this is max minus min: for values 3, 7, 5 it sorts to 3, 5, 7
		// and gives 4.0.
		return Math.abs(list.get(0).doubleValue() - list.get(list.size() - 1).doubleValue());
	}

	// MEDIAN
	static Object median(Object[] arr, String token) {
		List<Number> list = sortNumbers(arr, token);
		if (NullCheck.isNullOrEmpty(list))
			return 0;
		int size = list.size();
		int m = size / 2;

		// With an even size it averages the two middle items: [1,2,3,4] gives m=2 and (3+2)/2 =
		// 2.5. With an odd size it returns the middle Number itself, not a double.
		if (size % 2 == 0) {
			return (list.get(m).doubleValue() + list.get(m - 1).doubleValue()) / 2D;
		} else {
			return list.get(m);
		}
	}

	/**
	 * Skips elements that are not Maps, and skips missing fields. Non-numeric values are converted
	 * through START_FRACTION.valueObj and dropped if that throws NumberFormatException. The result
	 * is sorted ascending by double value.
	 */
	private static List<Number> sortNumbers(Object[] arr, String token) {
		List<Number> list = Utils.newArrList();
		for (Object o : arr) {
			if (Map.class.isAssignableFrom(o.getClass())) {
				Object object = ((Map<?, ?>) o).get(token);
				if (object != null) {
					if (Number.class.isAssignableFrom(object.getClass())) {
						list.add((Number) object);
					} else {
						try {
							list.add(AsonUtils.START_FRACTION.valueObj(object));
						} catch (NumberFormatException e) {
							// do nothing
						}
					}
				}
			}
		}
		Collections.sort(list, new Comparator<Number>() {
			// -1 - less than, 1 - greater than, 0 - equal, all inverse for descending
			@Override
			public int compare(final Number rec1, Number rec2) {
				return Double.compare(rec1.doubleValue(), rec2.doubleValue());
			}
		});
		return list;
	}

	// AVERAGE
	static Object average(Object[] arr, String token) {
		double sum = 0D;
		int count = 0;
		for (Object o : arr) {
			if (Map.class.isAssignableFrom(o.getClass())) {
				Object object = ((Map<?, ?>) o).get(token);
				if (object != null) {
					if (Number.class.isAssignableFrom(object.getClass())) {
						count++;
						sum += ((Number) object).doubleValue();
					} else {
						// count is incremented only after parseDouble succeeds, so text that fails
						// to parse does not lower the mean.
						try {
							sum += Double.parseDouble(object.toString());
							count++;
						} catch (NumberFormatException e) {
							// do nothing
						}
					}
				}
			}
		}
		return sum / count;
	}

	// SUM
	static Object sum(Object[] arr, String token, String delimiter) {
		// If any field value is a Number, the values are summed; otherwise they are joined as
		// text.
		boolean isNum = false;
		List<Object> list = Utils.newArrList();
		for (Object o : arr) {
			if (Map.class.isAssignableFrom(o.getClass())) {
				Object object = ((Map<?, ?>) o).get(token);
				if (object != null) {
					if (Number.class.isAssignableFrom(object.getClass())) {
						list.add((Number) object);
						if (!isNum)
							isNum = true;
					} else {
						try {
							list.add(object);
						} catch (NumberFormatException e) {
							// do nothing
						}
					}
				}
			}
		}
		// In numeric mode, string values are parsed and unparseable ones skipped, so 2 and "3"
		// give 5.0.
		if (isNum) {
			double sum = 0D;
			for (Object o : list) {
				if (Number.class.isAssignableFrom(o.getClass())) {
					sum += ((Number) o).doubleValue();
				} else {
					try {
						sum += Double.parseDouble(o.toString());
					} catch (NumberFormatException e) {
						// do nothing
					}
				}
			}
			return sum;
		} else {
			// Joins values with the delimiter between them, or with nothing between them if the
			// delimiter is null or empty: "a", "b" with "," gives "a,b".
			StringBuilder s = new StringBuilder();
			for (Object o : list) {
				if (s.length() > 0) {
					if (!NullCheck.isNullOrEmpty(delimiter)) {
						s.append(delimiter);
					}
				}
				s.append(o);
			}
			return s.toString();
		}
	}

	// FIRST attr limit
	static Object[] first(Object[] arr, int limit) {
		// A limit larger than the array returns every element in order.
		int s = Math.min(limit, arr.length);
		Object[] rarr = new Object[s];
		for (int i = 0; i < s; i++) {
			rarr[i] = arr[i];
		}
		return rarr;
	}

	// LAST attr limit
	static Object[] last(Object[] arr, int limit) {
		int s = Math.min(limit, arr.length);
		Object[] rarr = new Object[s];
		// Fills from the end so order is kept. For length 5 and limit 2 it gives [arr[3], arr[4]].
		for (int i = 1; i <= s; i++) {
			rarr[s - i] = arr[arr.length - i];
		}
		return rarr;
	}

	// BOTTOM attr limit
	static Object[] bottom(Object[] arr, String token, int limit) {
		// sort orders by Ason.sortDesc, so taking the last items of it yields the lowest values.
		return last(sort(arr, token), limit);
	}

	// TOP ATTR limit
	static Object[] top(Object[] arr, String token, int limit) {
		// Taking the first items of the sortDesc order yields the highest values.
		return first(sort(arr, token), limit);
	}

	// SORT ATTR
	static Object[] sort(Object[] arr, String token) {
		List<Object> list = Utils.newArrList(arr);
		Ason.sortDesc(list, token);
		return list.toArray();
	}

	// RSRT ATTR
	static Object[] revsort(Object[] arr, String token) {
		List<Object> list = Utils.newArrList(arr);
		Ason.sortAsc(list, token);
		return list.toArray();
	}

}
