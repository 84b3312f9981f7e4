/*
 * Checks Ason.setJson and JsonPath.setJson. Each returns the value that was there before the
 * write, or the new value when there was none. Maps and lists missing along the path are created.
 * With overwrite false, an existing value stays in place.
 */
package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own with brivefen.json.immutable=false (see ason/pom.xml), since setJson
 * writes only into mutable maps.
 */
class SetJsonTest {

	private final Ason ason = new Ason();

	@Test
	void setsValuesMakingMissingMapsAndLists() {
		Object doc = ason.fromJson("{\"a\":{\"x\":1}}");
		assertEquals((short) 1, Ason.setJson(doc, "$.a.x", 5));
		assertEquals(7, Ason.setJson(doc, "$.a.y", 7));
		assertEquals("d", Ason.setJson(doc, "$.b.c.d", "d"));
		assertEquals("{\"a\":{\"x\":5,\"y\":7},\"b\":{\"c\":{\"d\":\"d\"}}}", ason.toJson(doc));

		Object other = ason.fromJson("{\"l\":[{\"x\":1},{\"x\":2}]}");
		assertEquals((short) 2, JsonPath.parse("$.l[1].x").setJson(other, 9, true));
		// Setting index 2 of a missing list builds three elements, each given x:9.
		assertEquals(9, Ason.setJson(other, "$.list[2].x", 9));
		assertEquals("{\"l\":[{\"x\":1},{\"x\":9}],\"list\":[{\"x\":9},{\"x\":9},{\"x\":9}]}", ason.toJson(other));
	}

	@Test
	void keepsTheOldValueWithoutOverwrite() {
		Object doc = ason.fromJson("{\"a\":{\"x\":1}}");
		assertEquals((short) 1, Ason.setJson(doc, "$.a.x", 5, false));
		assertEquals(6, Ason.setJson(doc, "$.a.q", 6, false));
		assertEquals("{\"a\":{\"x\":1,\"q\":6}}", ason.toJson(doc));
	}
}
