package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReferenceTest {

	private final Ason ason = new Ason();

	@SuppressWarnings("unchecked")
	@Test
	void resolvesReferencesAndEvalInADocument() throws Exception {
		Map<String, Object> doc = (Map<String, Object>) ason.fromJson("{\"a\":{\"b\":7},\"r\":\"$.a.b\"}");
		assertEquals((short) 7, doc.get("r"));
		assertEquals("{\"a\":{\"b\":7},\"r\":7}", ason.toJson(doc));

		// A thread of its own starts with no root pushed by an earlier parse.
		Object[] read = new Object[2];
		Thread thread = new Thread(() -> {
			Map<String, Object> first = (Map<String, Object>) ason.fromJson("{\"n\":1,\"e\":\"EVAL(@.n*10)\"}");
			ason.fromJson("{\"n\":2}");
			try {
				ason.fromJson(new StringReader("{\"n\":3}"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			read[0] = ason.toJson(first);
			read[1] = first.get("e");
		});
		thread.start();
		thread.join();
		assertEquals("{\"n\":1,\"e\":10}", read[0]);
		// Outside toJson no document is the root, so the text is handed back as it is.
		assertEquals("EVAL(@.n*10)", read[1]);
	}

	@SuppressWarnings("unchecked")
	@Test
	void aFailedParseLeavesNoRootBehind() throws Exception {
		Object[] read = new Object[2];
		Thread thread = new Thread(() -> {
			Map<String, Object> good = (Map<String, Object>) ason.fromJson("{\"n\":1,\"e\":\"EVAL(@.n*10)\"}");
			// One throws from close with a container still open, one from a bad hex number in the walk.
			assertThrows(JsonParseException.class, () -> ason.fromJson("[{\"n\":9}"));
			assertThrows(NumberFormatException.class, () -> ason.fromJson(new StringReader("{\"n\":6,\"a\":0xZZ}")));
			read[0] = good.get("e");
			read[1] = ason.toJson(good);
		});
		thread.start();
		thread.join();
		assertEquals("EVAL(@.n*10)", read[0]);
		assertEquals("{\"n\":1,\"e\":10}", read[1]);
	}

	@SuppressWarnings("unchecked")
	@Test
	void aReferenceCycleThrows() {
		Map<String, Object> doc = (Map<String, Object>) ason.fromJson("{\"x\":\"$.y\",\"y\":\"$.x\"}");
		JsonParseException e = assertThrows(JsonParseException.class, () -> doc.get("x"));
		assertTrue(e.getMessage().startsWith("CyclicReference"), e.getMessage());
	}
}
