/*
 * Evaluates one segment of a parsed JSON path. setIntr picks an enum constant for a JsonPath node
 * from its token text and the parser's counters. Each constant's set then computes path.ref,
 * mostly from the previous node's ref, or from the root at the head. Nodes are linked through prev
 * and next, so a node's set has to run after its prev already holds a ref; most constants leave
 * ref untouched when the previous ref is null. Bracketed forms use the token body with its first
 * and last characters removed, and list results pass through AsonUtils.convert.
 */
package org.brivefen.ason;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;

/**
 * Every constant except HEAD overrides set. HEAD falls back to the enum-level set, which binds "$"
 * and "@" to the root.
 */
enum JPathInterpreter {
	/**
	 * Hands the raw token and the previous result to the custom function that setIntr stored in
	 * path.acf; the function's return value becomes this node's ref.
	 */
	CUSTOMFNS {
		@Override
		void set(Object root, JsonPath path) {
			if (path.prev != null && path.prev.ref != null) {
				path.ref = path.acf.apply(path.token, path.prev.ref);
			}
		}
	},
	/**
	 * Builds objects whose keys come from the comma list inside the token's brackets. A map turns
	 * into one new map. An array turns each element into a new map. A plain value is wrapped under
	 * a single key.
	 */
	TRANSFORM {
		@SuppressWarnings("unchecked")
		@Override
		void set(Object root, JsonPath path) {
			if (path.prev != null && path.prev.ref != null) {
				if (Map.class.isAssignableFrom(path.prev.ref.getClass())) {
					final Object[] newFieldArr = transformKeys(path.token);

					// An empty key list yields null here rather than an empty map.
					if (!NullCheck.isNullOrEmpty(newFieldArr))
						path.ref = transform(path.prev.ref, newFieldArr);
					else
						path.ref = null;
				} else {
					final Object[] prevArr = path.getPrevArr();

					if (prevArr != null) {
						final Collection<Object> newList = Utils.newArrList();
						final Object[] newFieldArr = transformKeys(path.token);
						Map<String, Object> transformed = null;
						// With no keys the loop is skipped, so an array input converts an empty
						// list.
						if (!NullCheck.isNullOrEmpty(newFieldArr))
							for (Object o : prevArr) {
								transformed = transform(o, newFieldArr);
								// Elements whose transform finds none of the keys are dropped, so
								// the output can be shorter than prevArr.
								if (!NullCheck.isNullOrEmpty(transformed))
									newList.add(transformed);
							}

						path.ref = AsonUtils.convert(newList);
					} else {
						final Map<String, Object> obj = Utils.newMap();
						final Object[] newFieldArr = transformKeys(path.token);
						// A plain value can only be placed under exactly one key; with zero or
						// several keys ref keeps whatever it held before.
						if (newFieldArr != null && newFieldArr.length == 1) {
							obj.put(newFieldArr[0].toString(), path.prev.ref);
							// Ason.JSON_UNMOD decides whether the new map is handed out wrapped as
							// unmodifiable.
							if (Ason.JSON_UNMOD) {
								path.ref = Utils.unmodifiableMap(obj);
							} else {
								path.ref = obj;
							}
						}
					}
				}
			}
		}

		// Drops the bracket pair and splits the body on commas. For example, a body of
		// name,age->years gives the two keys "name" and "age->years".
		String[] transformKeys(String tkn) {
			return AsonUtils.splitStr(tkn.substring(1, tkn.length() - 1), ",");
		}

		// Each key is a sub-path evaluated against oldObj. "a" stores the result under "a", while
		// "a->b" reads path a and stores the result under "b". A key with more than one "->" is
		// skipped, and so is a path that yields null. Tracing "age->years" against {age:5} gives
		// {years:5}.
		Map<String, Object> transform(Object oldObj, Object[] newFieldArr) {
			final Map<String, Object> newObj = Utils.newMap();
			JsonPath parse;
			for (final Object key : newFieldArr) {
				final String[] keyStr = key.toString().split("->");
				if (keyStr.length == 1) {
					parse = JsonPath.parse(keyStr[0]);
					Object o = parse.getJsonInternal(oldObj, null, false, false);
					if (o != null)
						newObj.put(keyStr[0], o);
				} else if (keyStr.length == 2) {
					parse = JsonPath.parse(keyStr[0]);
					Object o = parse.getJsonInternal(oldObj, null, false, false);
					if (o != null)

						newObj.put(keyStr[1], o);
				}
			}
			if (Ason.JSON_UNMOD) {
				return Utils.unmodifiableMap(newObj);
			} else {
				return newObj;
			}
		}
	},
	/**
	 * Keeps the elements of the previous array for which the ConditionChain in path.cc returns
	 * true, in their original order.
	 */
	CONDITION {
		@Override
		void set(Object root, JsonPath path) {
			final Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				final ConditionChain condition = path.cc;
				final Collection<Object> list = Utils.newArrList();
				for (Object obj : prevArr) {
					if (condition.apply(obj)) {
						list.add(obj);
					}
				}
				path.ref = AsonUtils.convert(list);
			}
		}
	},
	/**
	 * Treats the bracket body as an expression that picks a single element.
	 */
	PARSEEXP {
		@Override
		void set(Object root, JsonPath path) {
			final Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				final String substring = path.token.substring(1, path.token.length() - 1);
				// After the outer brackets, the body's own first and last characters are also
				// removed before parseExp evaluates it against the array. The resulting int is
				// used directly as the index.
				path.ref = prevArr[AsonUtils.parseExp(substring.substring(1, substring.length() - 1), prevArr)];
			}
		}
	},
	/**
	 * Unlike the other constants, this one does not assign path.ref itself; the function call
	 * receives the path and is left to store any result.
	 */
	FUNCTION {
		@Override
		void set(Object root, JsonPath path) {
			final Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				final String substring = path.token.substring(1, path.token.length() - 1);
				path.fc.call(substring, prevArr, path);
			}
		}
	},
	/**
	 * Selects elements by a comma-separated list of indexes.
	 */
	COMMARANGE {
		@Override
		void set(Object root, JsonPath path) {
			final Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				final String substring = path.token.substring(1, path.token.length() - 1);
				path.ref = commaSet(substring, prevArr);
			}
		}

		// Each part goes through Integer.parseInt and is used as-is, so negative parts are not
		// counted from the end the way RANGE and LISTIDX count them. Order and repeats follow the
		// list: "2,0,2" on [a,b,c] gives [c,a,c].
		Object commaSet(String substring, Object[] arr) {
			final Collection<Object> list = Utils.newArrList();
			final String[] split = substring.split(",");
			for (String s : split) {
				final int idx = Integer.parseInt(s);
				list.add(arr[idx]);
			}
			return AsonUtils.convert(list);
		}
	},
	RANGE {
		@Override
		void set(Object root, JsonPath path) {

			final Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				final String substring = path.token.substring(1, path.token.length() - 1);
				path.ref = rangeSet(substring, prevArr);
			}
		}

		// Slices the array using start:end:step, where the end is exclusive. For example, on five
		// elements "-2:" gives start 3 and end 5, which is the last two elements. "0:5:2" gives
		// indexes 0, 2 and 4.
		Object rangeSet(String substring, Object[] arr) {
			int start = 0;
			int end = 0;
			int step = 1;

			final String[] split = substring.split(":");

			// String.split drops trailing empty strings. A body of ":" therefore has no parts and
			// means the whole array, and "2:" arrives as the single part "2", handled in the
			// branch below.
			if (split.length == 0) {
				end = arr.length;
			} else if (split.length == 3) {
				start = AsonUtils.parseExp(split[0], arr);
				end = AsonUtils.parseExp(split[1], arr);
				step = AsonUtils.parseExp(split[2], arr);
				if (start < 0) {
					start = arr.length + start;
				}
			} else if (split.length == 2) {
				// ":3" splits into "" and "3", so start stays 0 and end becomes 3.
				if (NullCheck.isNullOrEmpty(split[0]) && !NullCheck.isNullOrEmpty(split[1])) {
					end = AsonUtils.parseExp(split[1], arr);
				} else if (!NullCheck.isNullOrEmpty(split[0]) && NullCheck.isNullOrEmpty(split[1])) {
					end = arr.length - 1;
					start = AsonUtils.parseExp(split[0], arr);
					if (start < 0) {
						start = end + start;
					}

				} else {
					// Both bounds are given, as in "1:3". Only start is shifted here; a negative
					// end is shifted after the branches.
					start = AsonUtils.parseExp(split[0], arr);
					end = AsonUtils.parseExp(split[1], arr);
					if (start < 0) {
						start = arr.length + start;
					}
				}
			} else if (split.length == 1) {
				// A single part means from start to the end of the array. With five elements, "-2"
				// becomes start 3.
				end = arr.length;
				start = AsonUtils.parseExp(split[0], arr);
				if (start < 0) {
					start = end + start;
				}
			}

			// A negative end counts from the end too, and both bounds are kept within the array.
			if (end < 0) {
				end = arr.length + end;
			}
			// The clamping keeps the loop inside the array. For example, "1:99" on five elements
			// walks indexes 1 to 4.
			start = Math.max(start, 0);
			end = Math.min(end, arr.length);
			final Collection<Object> list = Utils.newArrList();
			for (int i = start; i < end; i = i + step) {
				list.add(arr[i]);
			}

			return AsonUtils.convert(list);
		}
	},
	LISTIDX {
		@Override
		void set(Object root, JsonPath path) {
			final Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				final String substring = path.token.substring(1, path.token.length() - 1);
				path.ref = indexSet(substring, prevArr);
			}
		}

		Object indexSet(String substring, Object[] arr) {
			// "*" returns every element as a list. A negative index counts from the end, so -1 is
			// the last element. An index outside the array gives null rather than throwing.
			if ("*".equals(substring)) {
				return Utils.newLinkedList(arr);
			}
			try {
				int index = Integer.parseInt(substring);
				if (index < 0) {
					index = arr.length + index;
				}
				if (index >= arr.length || index < 0) {
					return null;
				} else {
					return arr[index];
				}
			} catch (NumberFormatException e) {
				// A body that is not a number but contains both chain brackets is matched as a map
				// condition. Any other text rethrows the NumberFormatException.
				if (substring.indexOf(AsonUtils.OPEN_CHAIN_BRKT) != -1
						&& substring.indexOf(AsonUtils.CLOSE_CHAIN_BRKT) != -1)
					return AsonUtils.mapMatchCondition(substring, arr);
				else
					throw e;
			}
		}
	},
	/**
	 * Filters the previous array with the map-match condition held in the bracket body.
	 */
	MAPMATCH {
		@Override
		void set(Object root, JsonPath path) {
			final Object[] prevArr = path.getPrevArr();
			if (prevArr != null) {
				final String substring = path.token.substring(1, path.token.length() - 1);
				path.ref = AsonUtils.mapMatchCondition(substring, prevArr);
			}
		}
	},
	/**
	 * The token text itself, quotes included, becomes the value; a numeric head token is stored as
	 * its string too. TOSTR and TONUM later strip the quotes.
	 */
	CONSTANT_VAL {
		@Override
		void set(Object root, JsonPath path) {
			path.ref = path.token;
		}
	},
	/**
	 * Looks up a key by name. On a map it reads one field; on an array it gathers that field from
	 * each map element.
	 */
	TOKEN {
		@Override
		void set(Object root, JsonPath path) {
			Object ref = null;
			if (path.isHead()) {
				ref = root;
			} else {
				ref = path.prev.ref;
			}
			if (ref != null) {
				if (Map.class.isAssignableFrom(ref.getClass())) {
					final Object obj = ((Map<?, ?>) ref).get(path.token);
					// isArr records whether the looked-up value is a collection or Java array
					// before convert sees it.
					path.isArr = obj != null
							&& (Collection.class.isAssignableFrom(obj.getClass()) || (obj.getClass().isArray()));
					path.ref = AsonUtils.convert(obj);
				} else {
					Object[] prevArr = path.getPrevArr();
					if (prevArr != null) {
						Map<?, ?> map;
						Object e;
						Collection<Object> list = Utils.newArrList();
						// Nulls and non-map elements are skipped, and collection or array values
						// are flattened one level. For example, [{a:1},{a:[2,3]},5] with token a
						// gives [1,2,3].
						for (Object obj : prevArr) {
							if (obj != null && Map.class.isAssignableFrom(obj.getClass())) {
								map = (Map<?, ?>) obj;
								e = map.get(path.token);
								if (e != null) {
									if (Collection.class.isAssignableFrom(e.getClass())) {
										list.addAll((Collection<?>) e);
									} else {
										if (e.getClass().isArray()) {
											list.addAll(Utils.newLinkedList((Object[]) e));
										} else {
											list.add(e);
										}
									}
								}
							} // else is not a Map so ignore;
						}
						path.ref = AsonUtils.convert(list);
					} // else ignore
				}
			}
		}
	},
	/**
	 * Recursive descent. When the next node is a pure token, its name becomes the filter, so only
	 * maps that hold that key are collected for the next node to read from. Without a filter, the
	 * maps that yield nothing deeper are collected.
	 */
	ALLDECENDANTS {
		@SuppressWarnings("unchecked")
		@Override
		void set(Object root, JsonPath path) {
			if (path.prev != null && path.prev.ref != null) {
				if (Map.class.isAssignableFrom(path.prev.ref.getClass())) {
					if (path.next != null && path.next.isPureToken()) {
						path.ref = AsonUtils.convert(getDescendants((Map<String, Object>) path.prev.ref, path.next.token));
					} else {
						path.ref = AsonUtils.convert(getDescendants((Map<String, Object>) path.prev.ref, null));
					}
				} else {
					Object[] prevArr = path.getPrevArr();
					if (prevArr != null) {
						if (path.next != null && path.next.isPureToken()) {
							path.ref = AsonUtils.convert(getDescendants(prevArr, path.next.token));
						} else {
							path.ref = AsonUtils.convert(getDescendants(prevArr, null));
						}
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		Object getDescendants(Map<String, Object> map, String filter) {
			final Collection<Object> list = Utils.newArrList();
			// A map that holds the key is kept, and the search goes on below it.
			if (filter != null) {
				Object value = map.get(filter);
				if (value != null)
					list.add(map);
			}

			// Nested maps, collections and arrays are searched recursively, and their results are
			// merged into one flat list.
			final Set<Map.Entry<String, Object>> entrySet = map.entrySet();
			Object value;
			Object descendants;
			for (final Map.Entry<String, Object> e : entrySet) {
				value = e.getValue();
				if (value != null) {
					if (Collection.class.isAssignableFrom(value.getClass())) {
						descendants = getDescendants((Collection<Object>) value, filter);
						if (Collection.class.isAssignableFrom(descendants.getClass())) {
							list.addAll((Collection<?>) descendants);
						} else {
							list.add(descendants);
						}
					} else {
						if (value.getClass().isArray()) {
							descendants = getDescendants((Object[]) value, filter);
							if (Collection.class.isAssignableFrom(descendants.getClass())) {
								list.addAll((Collection<?>) descendants);
							} else {
								list.add(descendants);
							}
						} else {
							if (Map.class.isAssignableFrom(value.getClass())) {
								descendants = getDescendants((Map<String, Object>) value, filter);
								if (Collection.class.isAssignableFrom(descendants.getClass())) {
									list.addAll((Collection<?>) descendants);
								} else {
									list.add(descendants);
								}
							}
						}
					}
				}
			}
			// In unfiltered mode, a map that produced nothing deeper stands for itself. A map that
			// does contain deeper results is not added, only what lies below it.
			if (NullCheck.isNullOrEmpty(list) && filter == null) {
				list.add(map);
			}
			return list;
		}

		// A collection is copied to an array so that the array overload does the walking.
		Object getDescendants(Collection<Object> col, String filter) {
			return getDescendants(col.toArray(), filter);
		}

		@SuppressWarnings("unchecked")
		Object getDescendants(Object[] arr, String filter) {
			final Collection<Object> list = Utils.newArrList();
			Object descendants;
			for (Object value : arr) {
				if (value != null) {
					if (Collection.class.isAssignableFrom(value.getClass())) {
						descendants = getDescendants((Collection<Object>) value, filter);
						if (!Collection.class.isAssignableFrom(descendants.getClass())) {
							return descendants;
						} else {
							list.addAll((Collection<?>) descendants);
						}
					} else {
						if (value.getClass().isArray()) {
							descendants = getDescendants((Object[]) value, filter);
							if (!Collection.class.isAssignableFrom(descendants.getClass())) {
								return descendants;
							} else {
								list.addAll((Collection<?>) descendants);
							}
						} else {
							if (Map.class.isAssignableFrom(value.getClass())) {
								descendants = getDescendants((Map<String, Object>) value, filter);
								if (Collection.class.isAssignableFrom(descendants.getClass())) {
									list.addAll((Collection<?>) descendants);
								} else {
									list.add(descendants);
								}
							}
						}
					}
				}
			}
			return list;
		}
	},
	/**
	 * Reports the previous result's kind as the lowercase constant name: "obj" for a map, "arr"
	 * for a result getPrevArr can read as an array, and "val" otherwise. A missing previous result
	 * gives the text "null".
	 */
	TYPE {
		@Override
		void set(Object root, JsonPath path) {

			if (path.prev != null && path.prev.ref != null) {
				if (Map.class.isAssignableFrom(path.prev.ref.getClass())) {
					path.ref = JsonObjectType.OBJ.name().toLowerCase();
				} else {
					Object[] prevArr = path.getPrevArr();
					if (prevArr != null) {
						path.ref = JsonObjectType.ARR.name().toLowerCase();
					} else {
						path.ref = JsonObjectType.VAL.name().toLowerCase();
					}
				}
			} else {
				path.ref = "null";
			}

		}
	},
	/**
	 * Counts map entries, array elements, or the characters of the value's text. For example, 1234
	 * gives 4. A null previous result leaves ref unset.
	 */
	SIZE {
		@Override
		void set(Object root, JsonPath path) {
			if (path.prev != null && path.prev.ref != null) {
				if (Map.class.isAssignableFrom(path.prev.ref.getClass())) {
					path.ref = ((Map<?, ?>) path.prev.ref).size();
				} else {
					Object[] prevArr = path.getPrevArr();
					if (prevArr != null) {
						path.ref = prevArr.length;
					} else {
						path.ref = path.prev.ref.toString().length();
					}
				}
			}
		}
	},
	/**
	 * Strips one pair of matching single or double quotes, so 'ab' becomes ab. A one-character
	 * string is kept as it is.
	 */
	TOSTR {
		@Override
		void set(Object root, JsonPath path) {
			if (path.prev != null && path.prev.ref != null) {
				String str = path.prev.ref.toString();
				if (str.length() > 1 && str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'') {
					path.ref = str.substring(1, str.length() - 1);
				} else if (str.length() > 1 && str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"') {
					path.ref = str.substring(1, str.length() - 1);
				} else {
					path.ref = str;
				}
			}
		}
	},
	/**
	 * Strips matching quotes the same way TOSTR does, then parses the rest with getNumber.
	 * Unquoted values go to getNumber as the original object.
	 */
	TONUM {
		@Override
		void set(Object root, JsonPath path) {
			if (path.prev != null && path.prev.ref != null) {
				String str = path.prev.ref.toString();
				if (str.length() > 1 && str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'') {
					path.ref = AsonUtils.getNumber(str.substring(1, str.length() - 1));
				} else if (str.length() > 1 && str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"') {
					path.ref = AsonUtils.getNumber(str.substring(1, str.length() - 1));
				} else {
					path.ref = AsonUtils.getNumber(path.prev.ref);
				}
			}
		}
	},
	/**
	 * Collects all values of a map, skipping nulls and flattening collections and arrays one
	 * level. For example, {a:1,b:[2,3]} gives [1,2,3]. If the previous result is not a map, ref is
	 * left as it was.
	 */
	ALLELEMENTS {
		@SuppressWarnings("unchecked")
		@Override
		void set(Object root, JsonPath path) {
			if (path.prev != null && path.prev.ref != null) {
				if (Map.class.isAssignableFrom(path.prev.ref.getClass())) {
					final Set<Map.Entry<String, Object>> entrySet = ((Map<String, Object>) path.prev.ref).entrySet();
					final Collection<Object> list = Utils.newArrList();
					for (final Map.Entry<String, Object> e : entrySet) {
						final Object value = e.getValue();
						if (value != null) {
							if (Collection.class.isAssignableFrom(value.getClass())) {
								list.addAll((Collection<?>) value);
							} else {
								if (value.getClass().isArray()) {
									list.addAll(Utils.newLinkedList((Object[]) value));
								} else {
									list.add(value);
								}
							}
						}
					}

					path.ref = AsonUtils.convert(list);
				}
			}
		}
	},
	/**
	 * Passes the previous result through. When there is none, or when the previous node is the
	 * head, it falls back to AsonUtils.getThisObj.
	 */
	THISELEMENTS {
		@Override
		void set(Object root, JsonPath path) {
			if (path.prev != null && path.prev.ref != null && path.prev.intr != HEAD) {
				path.ref = path.prev.ref;
			} else {
				path.ref = AsonUtils.getThisObj();
			}
		}
	},
	HEAD,
	/**
	 * Handles the "[0]" token. A map passes through unchanged, an array gives its first element,
	 * and an empty array or a plain value passes through unchanged.
	 */
	COPYPREV {
		@Override
		void set(Object root, JsonPath path) {
			if (path.prev != null && path.prev.ref != null) {
				if (Map.class.isAssignableFrom(path.prev.ref.getClass())) {
					path.ref = path.prev.ref;
				} else {
					Object[] prevArr = path.getPrevArr();
					if (!NullCheck.isNullOrEmpty(prevArr))
						path.ref = prevArr[0];
					else
						path.ref = path.prev.ref;
				}
			}
		}
	};

	void set(Object root, JsonPath path) {
		// && binds tighter than ||, so "@" binds the root unconditionally. "$" binds it only at
		// the head or after a non-null previous result.
		if ((path.prev == null || path.prev.ref != null) && "$".equals(path.token) || "@".equals(path.token)) {
			path.ref = root;
		}
	}

	/**
	 * The order of checks decides the interpreter. Keyword tokens come first, then whole-token
	 * bracket and quote forms. Inside the block brackets, the body is split by map-match, custom
	 * functions, built-in functions, "[0]", and then the parser counters. List-only forms that
	 * appear where path.isListOpr is false throw InvalidJsonPathException.
	 */
	static void setIntr(JsonPathParser parser, JsonPath path) {
		if ("$".equals(path.token) || "@".equals(path.token)) {
			path.intr = JPathInterpreter.HEAD;

		} else if ("type()".equals(path.token)) {
			path.intr = JPathInterpreter.TYPE;

		} else if ("toString()".equals(path.token)) {
			path.intr = JPathInterpreter.TOSTR;

		} else if ("toNum()".equals(path.token)) {
			path.intr = JPathInterpreter.TONUM;
		} else if ("size()".equals(path.token)) {
			path.intr = JPathInterpreter.SIZE;

		} else if ("*".equals(path.token)) {
			path.intr = JPathInterpreter.ALLELEMENTS;
		} else if ("this".equalsIgnoreCase(path.token)) {
			path.intr = JPathInterpreter.THISELEMENTS;

		} else if ((path.token.charAt(0) == AsonUtils.OPEN_CHAIN_BRKT
				&& path.token.charAt(path.token.length() - 1) == AsonUtils.CLOSE_CHAIN_BRKT)) {
			path.intr = JPathInterpreter.TRANSFORM;

		} else if (path.token.charAt(0) == '\'' && path.token.charAt(path.token.length() - 1) == '\'') {
			path.intr = JPathInterpreter.CONSTANT_VAL;

		} else if (path.token.charAt(0) == '"' && path.token.charAt(path.token.length() - 1) == '"') {
			path.intr = JPathInterpreter.CONSTANT_VAL;
		} else if ((path.token.charAt(0) == AsonUtils.OPEN_BLOCK_BRKT
				&& path.token.charAt(path.token.length() - 1) == AsonUtils.CLOSE_BLOCK_BRKT)) {
			String substring = path.token.substring(1, path.token.length() - 1);
			// A chain-bracketed body inside the block brackets is routed to MAPMATCH before any
			// function lookup.
			if ((substring.charAt(0) == AsonUtils.OPEN_CHAIN_BRKT
					&& substring.charAt(substring.length() - 1) == AsonUtils.CLOSE_CHAIN_BRKT)) {
				path.intr = JPathInterpreter.MAPMATCH;
			} else {
				// Custom functions get the whole bracketed token before built-in functions are
				// looked up.
				for (final AsonCustomFunction acf : Ason.ASON_CUSTOM_FNS) {
					if (acf.onFilter(path.token)) {
						path.acf = acf;
						path.intr = JPathInterpreter.CUSTOMFNS;
						return;
					}
				}
				path.fc = AsonUtils.getFunction(path);
				if (path.fc != null) {
					if (path.isListOpr) {
						path.intr = JPathInterpreter.FUNCTION;
					} else {
						throw new InvalidJsonPathException(path.token);
					}
				} else if ("[0]".equals(path.token)) {
					path.intr = JPathInterpreter.COPYPREV;
				} else if (parser.openC > 0) {
					if (parser.quesC > 0) {
						path.intr = JPathInterpreter.CONDITION;
					} else {
						path.intr = JPathInterpreter.PARSEEXP;
					}
				} else if (parser.commaC > 0) {
					if (path.isListOpr) {
						path.intr = JPathInterpreter.COMMARANGE;
					} else {
						throw new InvalidJsonPathException(path.token);
					}
				} else if (path.token.indexOf(":") != -1) {
					if (path.isListOpr) {
						path.intr = JPathInterpreter.RANGE;
					} else {
						throw new InvalidJsonPathException(path.token);
					}
				} else {
					if (path.isListOpr) {
						path.intr = JPathInterpreter.LISTIDX;
					} else {
						throw new InvalidJsonPathException(path.token);
					}
				}
			}

		} else {
			// A plain name is offered to the custom functions first. If none claims it, intr is
			// left as it was, except for a numeric head token.
			for (final AsonCustomFunction acf : Ason.ASON_CUSTOM_FNS) {
				if (acf.onFilter(path.token)) {
					path.acf = acf;
					path.intr = JPathInterpreter.CUSTOMFNS;
					return;
				}
			}
			// A token that starts like a number becomes a constant only at the head of the path,
			// and only if getNumber accepts it.
			if (AsonUtils.isNumChar(path.token.charAt(0))) {
				if (path == parser.head) {
					try {
						AsonUtils.getNumber(path.token);
						path.intr = JPathInterpreter.CONSTANT_VAL;
					} catch (NumberFormatException notNum) {
						// not a number, leave the interpreter unset
					}
				}
			}
		}
	}
}
