/*
 * Runs JSONPath queries against one bookstore document and checks the JSON written for each
 * result. query runs each path through both Ason.getJson and a parsed JsonPath, so both entry
 * points must agree; a missing result is written as the default "none". number reads a numeric
 * result as a double so that aggregates can be compared with a tolerance. The cases cover
 * selection, filters, slices, array functions, projections and path errors.
 */
package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class PathTest {

	/**
	 * Four books priced 8.95, 12.99, 8.99 and 22.99, with isbn only on the last two, a bicycle at
	 * 19.95, and a top-level key a.b whose name holds a dot.
	 */
	static final Object STORE = new Ason().fromJson("{\"store\":{\"book\":["
			+ "{\"category\":\"reference\",\"author\":\"Nigel Rees\",\"title\":\"Sayings\",\"price\":8.95},"
			+ "{\"category\":\"fiction\",\"author\":\"Evelyn Waugh\",\"title\":\"Sword\",\"price\":12.99},"
			+ "{\"category\":\"fiction\",\"author\":\"Herman Melville\",\"title\":\"Moby Dick\",\"isbn\":\"0-553\",\"price\":8.99},"
			+ "{\"category\":\"fiction\",\"author\":\"J. R. R. Tolkien\",\"title\":\"Rings\",\"isbn\":\"0-395\",\"price\":22.99}],"
			+ "\"bicycle\":{\"color\":\"red\",\"price\":19.95}},\"a.b\":1}");

	/**
	 * The result written as JSON, after checking that JsonPath.parse agrees with Ason.getJson.
	 */
	static String query(String path) {
		Ason ason = new Ason();
		String json = ason.toJson(Ason.getJson(STORE, path, "none"));
		// Both routes get the same default, and the path is the failure message, so a mismatch
		// names the query.
		assertEquals(json, ason.toJson(JsonPath.parse(path).getJson(STORE, "none")), path);
		return json;
	}

	/**
	 * Any Number type is read as a double, so Float, Double or BigDecimal aggregates compare
	 * alike.
	 */
	static double number(String path) {
		return ((Number) Ason.getJson(STORE, path, null)).doubleValue();
	}

	@Test
	void queriesADocumentWithAPath() {
		assertEquals("\"Nigel Rees\"", query("$.store.book[0].author"));
		assertEquals("[\"Nigel Rees\",\"Evelyn Waugh\",\"Herman Melville\",\"J. R. R. Tolkien\"]", query("$.store.book[*].author"));
		// Recursive descent collects every price in document order, the books first and then the
		// bicycle.
		assertEquals("[8.95,12.99,8.99,22.99,19.95]", query("$..price"));
		// The slice end is exclusive, so [1:3] gives books 1 and 2.
		assertEquals("[\"Sword\",\"Moby Dick\"]", query("$.store.book[1:3].title"));
		assertEquals("[\"Sayings\",\"Moby Dick\"]", query("$.store.book[0,2].title"));
		// The bracketed expression is an index: length 4 minus 1 is 3, the last book.
		assertEquals("\"Rings\"", query("$.store.book[(@.length-1)].title"));
		assertEquals("[\"Sayings\",\"Moby Dick\"]", query("$.store.book[?(@.price < 10)].title"));
		// A filter that matches one element gives that element alone, not a one-element list.
		assertEquals("\"Moby Dick\"", query("$.store.book[?(@.price < 10 && @.category == 'fiction')].title"));
		// A JSON object in brackets matches the elements whose fields equal it.
		assertEquals("\"Nigel Rees\"", query("$.store.book[{\"category\":\"reference\"}].author"));
		// sort orders by price from highest to lowest: 22.99, 12.99, 8.99, 8.95.
		assertEquals("[\"Rings\",\"Sword\",\"Moby Dick\",\"Sayings\"]", query("$.store.book[sort(@.price)].title"));
		// top keeps the two highest prices.
		assertEquals("[\"Rings\",\"Sword\"]", query("$.store.book[top(@.price,2)].title"));
		// 8.95+12.99+8.99+22.99 = 53.92, and 53.92/4 = 13.48.
		assertEquals(53.92, number("$.store.book[sum(@.price)]"), 1e-5);
		assertEquals(13.48, number("$.store.book[avg(@.price)]"), 1e-5);
		assertEquals("[\"Sayings\",\"Sword\"]", query("$.store.book[first(2)].title"));
		// The projection keeps the listed keys and renames price to cost; the expected text has
		// cost first.
		assertEquals("{\"cost\":19.95,\"color\":\"red\"}", query("$.store.bicycle.{color,price->cost}"));
		assertEquals("\"obj\"", query("$.store.type()"));
		assertEquals("4", query("$.store.book.size()"));
		// A missing key gives the default that was passed in.
		assertEquals("\"none\"", query("$.store.missing"));
		// An unclosed bracket is a path error, not a missing value.
		assertThrows(InvalidJsonPathException.class, () -> Ason.getJson(STORE, "$.a[", null));
	}

	@Test
	void filtersCompareAndChainConditions() {
		assertEquals("\"Sayings\"", query("$.store.book[?(@.price == 8.95)].title"));
		assertEquals("[\"Sword\",\"Moby Dick\",\"Rings\"]", query("$.store.book[?(@.author != 'Nigel Rees')].title"));
		assertEquals("[\"Sword\",\"Rings\"]", query("$.store.book[?(@.price >= 12.99)].title"));
		assertEquals("[\"Sayings\",\"Moby Dick\"]", query("$.store.book[?(@.price <= 8.99)].title"));
		// A bare path tests that the key exists, and ! negates the test.
		assertEquals("[\"Moby Dick\",\"Rings\"]", query("$.store.book[?(@.isbn)].title"));
		assertEquals("[\"Sayings\",\"Sword\"]", query("$.store.book[?(!@.isbn)].title"));
		assertEquals("\"Sayings\"", query("$.store.book[?(@.price > 100 || @.category == 'reference')].title"));
		// Links run from the last written one, left to right after it: C OR (B AND A).
		assertEquals("[\"Moby Dick\",\"Rings\"]", query("$.store.book[?(@.price < 10 && @.category == 'fiction' || @.price > 20)].title"));
	}

	@Test
	void slicesAndIndexesPickElements() {
		// A negative start counts from the end: -2 of 4 is index 2.
		assertEquals("[\"Moby Dick\",\"Rings\"]", query("$.store.book[-2:].title"));
		assertEquals("[\"Sayings\",\"Sword\"]", query("$.store.book[:2].title"));
		// Step 2 over 0 to 4 picks indexes 0 and 2.
		assertEquals("[\"Sayings\",\"Moby Dick\"]", query("$.store.book[0:4:2].title"));
		// An index past the end gives the default.
		assertEquals("\"none\"", query("$.store.book[5]"));
		// Index 0 on a map, not a list, reads the map itself.
		assertEquals("\"red\"", query("$.store.bicycle[0].color"));
		// Bracket quoting reads a key whose name contains a dot.
		assertEquals("1", query("$['a.b']"));
		assertEquals("\"Nigel Rees\"", query("$.store.book[0]['author']"));
		assertEquals("\"Sayings\"", query("$..book[0].title"));
		assertEquals("[\"Nigel Rees\",\"Evelyn Waugh\",\"Herman Melville\",\"J. R. R. Tolkien\"]", query("$.store..author"));
		assertEquals(5, ((java.util.Collection<?>) Ason.getJson(STORE, "$.store.*", null)).size());
		// A union of indexes throws when one is out of range, while a lone out-of-range index
		// gives the default.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> Ason.getJson(STORE, "$.store.book[1,9]", null));
		assertEquals("\"Rings\"", query("$.store.book[-1].title"));
		// Slice bounds past the list are clipped: -3:9 over four books gives indexes 1 to 3.
		assertEquals("[\"Sword\",\"Moby Dick\",\"Rings\"]", query("$.store.book[-3:9].title"));
		// A negative end drops the last two, so 0:-2 gives indexes 0 and 1.
		assertEquals("[\"Sayings\",\"Sword\"]", query("$.store.book[0:-2].title"));
		// Slices and unions keep equal values; .k over a list skips the null and gives its single
		// match alone; ..p lists the outer p before the nested one.
		Object doc = new Ason().fromJson("{\"n\":[1,1,2],\"l\":[null,{\"k\":1}],\"p\":1,\"m\":{\"p\":2}}");
		Ason ason = new Ason();
		assertEquals("[1,1]", ason.toJson(Ason.getJson(doc, "$.n[0:2]", null)));
		assertEquals("[1,1]", ason.toJson(Ason.getJson(doc, "$.n[0,1]", null)));
		assertEquals("1", ason.toJson(Ason.getJson(doc, "$.l.k", null)));
		assertEquals("[1,2]", ason.toJson(Ason.getJson(doc, "$..p", null)));
	}

	@Test
	void arrayFunctionsAggregateAndOrder() {
		// rsrt gives the reverse of sort, lowest price first.
		assertEquals("[\"Sayings\",\"Moby Dick\",\"Sword\",\"Rings\"]", query("$.store.book[rsrt(@.price)].title"));
		// bottom keeps the two lowest prices, the higher first: 8.99, then 8.95.
		assertEquals("[\"Moby Dick\",\"Sayings\"]", query("$.store.book[bottom(@.price,2)].title"));
		assertEquals("\"Rings\"", query("$.store.book[max(@.price)].title"));
		assertEquals("\"Sayings\"", query("$.store.book[min(@.price)].title"));
		assertEquals("[\"Moby Dick\",\"Rings\"]", query("$.store.book[last(2)].title"));
		assertEquals("\"Rings\"", query("$.store.book[last()].title"));
		// With four values the median is the mean of the middle two: (8.99+12.99)/2 = 10.99. The
		// range is 22.99-8.95 = 14.04.
		assertEquals(10.99, number("$.store.book[median(@.price)]"), 1e-5);
		assertEquals(14.04, number("$.store.book[range(@.price)]"), 1e-5);
		assertEquals(13.48, number("$.store.book[mean(@.price)]"), 1e-5);
		// Squared deviations from 13.48 sum to 131.3612; dividing by n-1 = 3 and taking the root
		// gives 6.61718.
		assertEquals(6.61718, number("$.store.book[stddev(@.price)]"), 1e-5);
		Object small = new Ason().fromJson("[{\"v\":0.0003},{\"v\":0.0001},{\"v\":0.0002}]");
		// On Float values the median stays a Float; 0.0002f is the middle of the three.
		assertEquals(0.0002f, Ason.getJson(small, "$[median(@.v)]", null));
		// sum over strings joins them with the separator given after the comma.
		assertEquals("\"Nigel Rees;Evelyn Waugh;Herman Melville;J. R. R. Tolkien\"", query("$.store.book[sum(@.author,;)]"));
	}

	@Test
	void functionsWithWrongArgumentsFail() {
		// sum and sort with no path, and top with three arguments, fail as parse errors; a
		// non-numeric count fails in number conversion.
		assertThrows(JsonParseException.class, () -> Ason.getJson(STORE, "$.store.book[sum()]", null));
		assertThrows(JsonParseException.class, () -> Ason.getJson(STORE, "$.store.book[sort()]", null));
		assertThrows(JsonParseException.class, () -> Ason.getJson(STORE, "$.store.book[top(@.price,2,3)]", null));
		assertThrows(NumberFormatException.class, () -> Ason.getJson(STORE, "$.store.book[first(x)]", null));
	}

	@Test
	void badPathsAreRejected() {
		// Each path is rejected by JsonPath.parse alone, before any document is read.
		for (String path : new String[] { "$.a[]", "$...a", "$.a['b", "$.store(", "$.store.book[(@.length-1" }) {
			assertThrows(InvalidJsonPathException.class, () -> JsonPath.parse(path), path);
		}
	}

	@Test
	void transformsAndValueFunctions() {
		// A projection on a list applies to each element, giving a list of one-key maps.
		assertEquals("[{\"author\":\"Nigel Rees\"},{\"author\":\"Evelyn Waugh\"},{\"author\":\"Herman Melville\"},"
				+ "{\"author\":\"J. R. R. Tolkien\"}]", query("$.store.book.{author}"));
		// type() names a map obj, a list arr and anything else val; size() of a string is its
		// length.
		assertEquals("\"arr\"", query("$.store.book.type()"));
		assertEquals("\"val\"", query("$.store.bicycle.color.type()"));
		assertEquals("3", query("$.store.bicycle.color.size()"));
		assertEquals("\"19.95\"", query("$.store.bicycle.price.toString()"));
		// toNum turns the string back into a number, which is written without quotes.
		assertEquals("19.95", query("$.store.bicycle.price.toString().toNum()"));
		// An empty string and a lone quote come back from toString unchanged.
		assertEquals(List.of("", "'"), List.of(Ason.getJson(new Ason().fromJson("{\"e\":\"\"}"), "$.e.toString()", null),
				Ason.getJson(new Ason().fromJson("{\"q\":\"'\"}"), "$.q.toString()", null)));
		// KEY('store') at the start of the path selects that key, as $.store would.
		assertEquals("\"red\"", query("KEY('store').bicycle.color"));
		// Inside a filter, KEY tests that the element has the key and VALUE that a field holds the
		// value.
		assertEquals("[\"Moby Dick\",\"Rings\"]", query("$.store.book[?(@.KEY('isbn'))].title"));
		assertEquals("\"Herman Melville\"", query("$.store.book[?(@.VALUE('Moby Dick'))].author"));
	}
}
