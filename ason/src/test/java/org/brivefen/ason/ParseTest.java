package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ParseTest {

	private final Ason ason = new Ason();

	@SuppressWarnings("unchecked")
	@Test
	void parsesJsonTextIntoReadOnlyMapsAndLists() {
		Map<String, Object> doc = (Map<String, Object>) ason.fromJson(
				"{\"z\":1,\"a\":[70000,1.5,\"x\",true,null],\"m\":{\"k\":3.14159265358979}}");
		assertEquals(List.of("z", "a", "m"), List.copyOf(doc.keySet()));
		assertEquals((short) 1, doc.get("z"));
		List<Object> list = (List<Object>) doc.get("a");
		assertEquals(70000, list.get(0));
		assertEquals(1.5f, list.get(1));
		assertEquals("x", list.get(2));
		assertEquals(Boolean.TRUE, list.get(3));
		assertEquals(null, list.get(4));
		assertEquals(3.14159265358979, ((Map<String, Object>) doc.get("m")).get("k"));
		assertThrows(UnsupportedOperationException.class, () -> doc.put("b", 2));
		assertThrows(UnsupportedOperationException.class, () -> list.add(2));
	}
}
