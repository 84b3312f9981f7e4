/*
 * Checks the Ason convenience readers against one shared parsed document. Dotted-key getters fall
 * back to a default on any miss, and the typed getters turn strings into dates, numbers and
 * booleans. getJPaths lists leaf paths from the root or from a start path, down to an optional
 * level. sortAsc and sortDesc order a list of maps in place by the value at a path.
 */
package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GettersTest {

	/**
	 * Parsed once for every test; its integers come back as Short, which the expected values
	 * mirror.
	 */
	@SuppressWarnings("unchecked")
	private static final Map<String, Object> DOC = (Map<String, Object>) new Ason().fromJson("{\"a\":{\"b\":{\"c\":\"v\",\"n\":7,"
			+ "\"ns\":\"12\",\"t\":true,\"ts\":\"true\",\"d\":\"2020-05-06\",\"l\":[\"x\",\"y\"],\"m\":{\"k\":\"w\"},\"lm\":[{\"q\":1}]}}}");

	@Test
	void readsDottedKeysOrTheDefault() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals("v", Ason.get(DOC, "a.b.c", "D"));
		// A missing middle key, or a key below a string leaf, gives the default instead of
		// throwing.
		assertEquals("D", Ason.get(DOC, "a.x.c", "D"));
		assertEquals("D", Ason.get(DOC, "a.b.c.z", "D"));
		assertEquals("v", Ason.getStr(DOC, "a.b.c", "D"));
		assertEquals("D", Ason.getStr(DOC, "a.b.zz", "D"));
		assertEquals(format.parse("2020-05-06"), Ason.getDate(DOC, "a.b.d", null, format));
		assertEquals(new Date(0), Ason.getDate(DOC, "a.b.zz", new Date(0), format));
		assertEquals(Map.of("k", "w"), Ason.getObj(DOC, "a.b.m", null));
		assertEquals(Map.of(), Ason.getObj(DOC, "a.b.zz", Map.of()));
		assertEquals(List.of("x", "y"), Ason.getArray(DOC, "a.b.l", null));
		// getArray on a map gives the map's values, so m yields [w].
		assertEquals(List.of("w"), List.copyOf(Ason.getArray(DOC, "a.b.m", null)));
		assertEquals(List.of("d"), Ason.getArray(DOC, "a.b.zz", List.of("d")));
		assertEquals(List.of(Map.of("q", (short) 1)), Ason.getList(DOC, "a.b.lm", null));
		// getList on a string value gives the default.
		assertEquals(List.of(), Ason.getList(DOC, "a.b.c", List.of()));
		assertEquals((short) 7, Ason.getNumber(DOC, "a.b.n", 0));
		// A numeric string is converted, so 12 gives 12.0; a non-numeric string such as v gives
		// the default -1.
		assertEquals(12.0, Ason.getNumber(DOC, "a.b.ns", 0));
		assertEquals(-1, Ason.getNumber(DOC, "a.b.c", -1));
		assertEquals(9, Ason.getNumber(DOC, "a.b.zz", 9));
		assertEquals(true, Ason.getBoolean(DOC, "a.b.t", false));
		// The string "true" counts as true.
		assertEquals(true, Ason.getBoolean(DOC, "a.b.ts", false));
		assertEquals(true, Ason.getBoolean(DOC, "a.b.zz", true));
	}

	@Test
	void listsLeafPathsDownToALevel() {
		// With no level, the root and then every leaf are listed; list elements appear as .[i],
		// and maps and lists themselves are left out.
		assertEquals(List.of("$", "$.a.b.c", "$.a.b.n", "$.a.b.ns", "$.a.b.t", "$.a.b.ts", "$.a.b.d", "$.a.b.l.[0]", "$.a.b.l.[1]",
				"$.a.b.m.k", "$.a.b.lm.[0].q"), List.copyOf(Ason.getJPaths(DOC)));
		// Level 1 stops at the root's direct keys.
		assertEquals(List.of("$", "$.a"), List.copyOf(Ason.getJPaths(DOC, 1)));
		// Starting from a path lists that path and then the leaves below it.
		assertEquals(List.of("$.a.b.m", "$.a.b.m.k"), List.copyOf(Ason.getJPaths(DOC, "$.a.b.m")));
		// One level below $.a.b, leaves and maps are named directly and lists appear as [*].
		assertEquals(List.of("$.a.b", "$.a.b.c", "$.a.b.n", "$.a.b.ns", "$.a.b.t", "$.a.b.ts", "$.a.b.d", "$.a.b.l[*]", "$.a.b.m",
				"$.a.b.lm[*]"), List.copyOf(Ason.getJPaths(DOC, "$.a.b", 1)));
		// getJson accepts the .[i] form that getJPaths writes.
		assertEquals("y", Ason.getJson(DOC, "$.a.b.l.[1]", null));
		Object withNull = new Ason().fromJson("[null,{\"b\":1}]");
		// A null element gives no path; only the map at index 1 adds one.
		assertEquals(List.of("$", "$.[1].b"), List.copyOf(Ason.getJPaths(withNull)));
		assertEquals((short) 1, Ason.getJson(withNull, "$.[1].b", null));
	}

	@SuppressWarnings("unchecked")
	@Test
	void sortsListsOfMapsByAPath() {
		// Copied into an ArrayList because the parsed list is read-only and sorting changes the
		// list it is given.
		List<Object> list = new ArrayList<>((List<Object>) new Ason().fromJson("[{\"p\":3},{\"p\":1.5},{\"p\":10},{\"p\":2}]"));
		Ason.sortAsc(list, "$.p");
		// The order is numeric across Float and Short values: 2 comes before 10, which a text sort
		// would not give.
		assertEquals("[{\"p\":1.5},{\"p\":2},{\"p\":3},{\"p\":10}]", new Ason().toJson(list));
		Ason.sortDesc(list, "$.p");
		assertEquals("[{\"p\":10},{\"p\":3},{\"p\":2},{\"p\":1.5}]", new Ason().toJson(list));
		List<Object> small = new ArrayList<>((List<Object>) new Ason().fromJson("[{\"p\":0.0003},{\"p\":0.0001},{\"p\":0.0002}]"));
		Ason.sortAsc(small, "$.p");
		// Values with several leading zeros after the point still sort by size.
		assertEquals("[{\"p\":0.0001},{\"p\":0.0002},{\"p\":0.0003}]", new Ason().toJson(small));
	}
}
