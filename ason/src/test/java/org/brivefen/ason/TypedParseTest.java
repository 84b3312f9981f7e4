/*
 * Checks the typed fromJson overloads. Text is parsed straight into numbers, BigDecimal, String,
 * enums, arrays, sets, lists and dates, and into objects filled through their public setters,
 * where nested objects and lists of objects are built the same way. A given date format reads date
 * strings, and a Date written by toJson reads back to the same instant without one.
 */
package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TypedParseTest {

	private final Ason ason = new Ason();

	public enum Color { RED, GREEN }

	public static class Address {
		String city;
		public void setCity(String city) { this.city = city; }
	}

	/**
	 * Each field is filled through the setter of the same name; nested Address values are filled
	 * the same way.
	 */
	public static class Order {
		String name;
		int qty;
		Color color;
		Date when;
		List<String> tags;
		Address address;
		List<Address> stops;
		int[] sizes;
		public void setName(String name) { this.name = name; }
		public void setQty(int qty) { this.qty = qty; }
		public void setColor(Color color) { this.color = color; }
		public void setWhen(Date when) { this.when = when; }
		public void setTags(List<String> tags) { this.tags = tags; }
		public void setAddress(Address address) { this.address = address; }
		public void setStops(List<Address> stops) { this.stops = stops; }
		public void setSizes(int[] sizes) { this.sizes = sizes; }
	}

	@Test
	void parsesScalarsArraysAndCollectionsIntoTheirTypes() {
		assertEquals(12, ason.fromJson("12", Integer.class));
		assertEquals(12L, ason.fromJson("12", long.class));
		assertEquals(new BigDecimal("1.25"), ason.fromJson("1.25", BigDecimal.class));
		assertEquals(new BigDecimal("12"), ason.fromJson("12", BigDecimal.class));
		// A number read as String gives its digits.
		assertEquals("12", ason.fromJson("12", String.class));
		assertEquals(Color.GREEN, ason.fromJson("\"GREEN\"", Color.class));
		assertArrayEquals(new int[] { 1, 2, 3 }, ason.fromJson("[1,2,3]", int[].class));
		assertArrayEquals(new String[] { "a", "b" }, ason.fromJson("[\"a\",\"b\"]", String[].class));
		assertArrayEquals(new double[] { 1.5, 2 }, ason.fromJson("[1.5,2]", double[].class));
		// Set drops the duplicate a; List keeps both.
		assertEquals(Set.of("a", "b"), ason.fromJson("[\"a\",\"a\",\"b\"]", Set.class));
		assertEquals(List.of("a", "a"), ason.fromJson("[\"a\",\"a\"]", List.class));
		Date date = new Date(123456789000L);
		// The JSON that toJson writes for a Date parses back to an equal Date with no format
		// given.
		assertEquals(date, ason.fromJson(ason.toJson(date), Date.class));
		// 70000 is past the short range, so the conversion throws rather than wraps.
		assertThrows(NumberFormatException.class, () -> ason.fromJson("70000", Short.class));
		assertEquals((byte) 12, ason.fromJson("12", byte.class));
		assertEquals((byte) 7, ason.fromJson("7", Byte.class));
	}

	@Test
	void fillsPojosThroughTheirSetters() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// The unknown key has no setter and is skipped without error.
		Order order = ason.fromJson("{\"name\":\"n\",\"qty\":3,\"color\":\"RED\",\"when\":\"2020-05-06\",\"tags\":[\"a\",\"b\"],"
				+ "\"address\":{\"city\":\"X\"},\"stops\":[{\"city\":\"Y\"}],\"sizes\":[4,5],\"unknown\":1}", Order.class, format);
		assertEquals("n", order.name);
		assertEquals(3, order.qty);
		assertEquals(Color.RED, order.color);
		// The date string is read with the format passed in.
		assertEquals(format.parse("2020-05-06"), order.when);
		assertEquals(List.of("a", "b"), order.tags);
		assertEquals("X", order.address.city);
		assertEquals("Y", order.stops.get(0).city);
		assertArrayEquals(new int[] { 4, 5 }, order.sizes);

		Date date = new Date(123456789000L);
		// With no format, a date in toJson's own form still fills the when field.
		assertEquals(date, ason.fromJson("{\"when\":" + ason.toJson(date) + "}", Order.class).when);
	}
}
