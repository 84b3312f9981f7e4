/*
 * Checks that Ason.convertCol gives a map's values, an equal list for a list, the elements of an
 * array of maps, and null for a plain string. Ason.convert gives the values of a map too.
 */
package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConvertColTest {

	@SuppressWarnings("unchecked")
	@Test
	void collectsTheValuesOfAMapAListOrAnArrayOfMaps() {
		Object doc = new Ason().fromJson("{\"a\":{\"x\":1},\"b\":{\"x\":2}}");
		// Parsed small integers come back as Short, so the expected maps hold (short) values.
		assertEquals(List.of(Map.of("x", (short) 1), Map.of("x", (short) 2)), List.copyOf(Ason.convertCol(doc)));
		Object list = new Ason().fromJson("[{\"x\":1}]");
		assertEquals(list, Ason.convertCol(list));
		Map<String, Object>[] maps = new Map[] { Map.of("x", 1), Map.of("y", 2) };
		assertEquals(List.of(maps[0], maps[1]), List.copyOf(Ason.convertCol(maps)));
		assertNull(Ason.convertCol("text"));
		assertEquals(List.of("v"), List.copyOf(Ason.convert(Map.of("k", "v"))));
	}
}
