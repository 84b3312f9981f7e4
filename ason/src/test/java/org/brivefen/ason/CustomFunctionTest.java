package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * ason.customfunctions names DoubledFunction and two names that are no custom function; those are
 * reported on stderr and skipped.
 */
class CustomFunctionTest {

	@Test
	void customFunctionsComputeThePathSegmentsTheyAccept() {
		Object doc = new Ason().fromJson("{\"a\":{\"n\":21}}");
		assertEquals(42.0, Ason.getJson(doc, "$.a.n.doubled()", null));
		assertEquals((short) 21, Ason.getJson(doc, "$.a.n", null));
	}
}
