package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.brivefen.utils.Fraction;
import org.brivefen.utils.Numeric;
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

	@SuppressWarnings("unchecked")
	@Test
	void numbersWidenFromTheStartPrecision() {
		Map<String, Object> doc = (Map<String, Object>) ason.fromJson("{\"l\":99999999999,\"b\":123456789012345678901234567890,"
				+ "\"d\":1.23456789012345678901234,\"e\":1e3,\"h\":0x1F,\"bin\":0b101,\"o\":0o17,\"q\":0q13,\"n\":NaN,\"i\":-Infinity}");
		assertEquals(99999999999L, doc.get("l"));
		assertEquals(new BigInteger("123456789012345678901234567890"), doc.get("b"));
		assertEquals(new BigDecimal("1.23456789012345678901234"), doc.get("d"));
		assertEquals(1000f, doc.get("e"));
		assertEquals((short) 31, doc.get("h"));
		assertEquals((short) 5, doc.get("bin"));
		assertEquals((short) 15, doc.get("o"));
		assertEquals((short) 7, doc.get("q"));
		assertEquals(Double.NaN, doc.get("n"));
		assertEquals(Double.NEGATIVE_INFINITY, doc.get("i"));

		List<Object> wide = (List<Object>) ason.fromJsonNative("[1,1.5]", '"', false, Numeric.LONG, Fraction.DOUBLE);
		assertEquals(List.of(1L, 1.5d), wide);
	}

	@SuppressWarnings("unchecked")
	@Test
	void readsSingleQuotesAndComments() {
		assertEquals(Map.of("a", "b"), ason.fromJsonNative("{'a':'b'}", '\''));
		Map<String, Object> doc = (Map<String, Object>) ason.fromJson("/* head */ {\"a\":1, // line\n\"b\":[1,2/* tail */]}");
		assertEquals((short) 1, doc.get("a"));
		assertEquals(List.of((short) 1, (short) 2), doc.get("b"));
		assertEquals(Map.of("a", (short) 1, "b", (short) 2), ason.fromJson("{\"a\":1, /* x, y: [z] {w} */ \"b\":2}"));
		assertEquals(Map.of("a", (short) 1, "b", (short) 2), ason.fromJson("{\"a\":1, // x, y: [z]\n\"b\":2}"));
		assertEquals(List.of((short) 1, (short) 2, (short) 3), ason.fromJson("[1, /* a, b: {c} [d] */ 2, // e, f: ] }\n 3]"));
	}

	@Test
	void decodesEscapes() {
		assertEquals(List.of("\u00bf\u00fb", "\u000b", "q\bq\fq\n"), ason.fromJson("[\"\\u00bf\\u00fb\",\"\\x0b\",\"q\\bq\\fq\\n\"]"));
	}

	@Test
	void trailingCommasOnlyWhenLenient() {
		assertThrows(JsonParseException.class, () -> ason.fromJson("[1,2,]"));
		assertThrows(JsonParseException.class, () -> ason.fromJson("{\"a\":1,}"));
		assertEquals(List.of((short) 1, (short) 2), ason.fromJsonNative("[1,2,]", '"', true));
		assertEquals(Map.of("a", (short) 1), ason.fromJsonNative("{\"a\":1,}", '"', true));
	}

	@Test
	void badJsonNamesLineAndChar() {
		JsonParseException e = assertThrows(JsonParseException.class, () -> ason.fromJson("{\"a\":}"));
		assertTrue(e.getMessage().startsWith("Line no: 1 char at: 6"), e.getMessage());
		e = assertThrows(JsonParseException.class, () -> ason.fromJson("{\"a\":1,\n\"b\":}"));
		assertTrue(e.getMessage().startsWith("Line no: 2 char at: 6"), e.getMessage());
		assertThrows(JsonParseException.class, () -> ason.fromJson("[1 2]"));
		assertThrows(JsonParseException.class, () -> ason.fromJson("{\"a\":1}}"));
		assertThrows(JsonParseException.class, () -> ason.fromJson("{\"a\":1"));
		assertThrows(JsonParseException.class, () -> ason.fromJson("[1]:"));
	}

	@Test
	void streamsGiveWhatTheTextGives() throws Exception {
		String json = "{\"a\":[1,2.5,\"x\"],\"b\":{\"c\":null}}";
		assertEquals(json, ason.toJson(ason.fromJson(new StringReader(json))));
		assertEquals(json, ason.toJson(ason.fromJson(new ByteArrayInputStream(json.getBytes()))));
		assertEquals("12", ason.toJson(ason.fromJson(new StringReader("12"))));
		assertEquals(List.of((short) 1), ason.fromJson(new StringReader("[1,]"), true));
		JsonParseException e = assertThrows(JsonParseException.class,
				() -> ason.fromJson(new ByteArrayInputStream("{\"a\":1,\n\"b\":}".getBytes())));
		assertEquals("Line no: 2 char at: 6", e.getMessage());
	}
}
