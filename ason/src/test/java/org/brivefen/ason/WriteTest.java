/*
 * Checks toJson and prettyJson output for maps, lists, arrays, null, and objects read through
 * getters, with dates written by a given format. The false flag switches to single quotes. Parsed
 * numbers are written back in their source text, such as 0x1F, 1.50 and NaN.
 */
package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class WriteTest {

	private final Ason ason = new Ason();

	/**
	 * Written as name, used and when; used comes from isUsed.
	 */
	public static class Item {
		public String getName() { return "pen"; }
		public boolean isUsed() { return true; }
		public Date getWhen() { return new Date(0); }
	}

	/**
	 * UTC keeps Date(0) on 1970-01-01 whatever the machine's time zone.
	 */
	static SimpleDateFormat utcDay() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	@Test
	void writesMapsListsArraysPojosAndDates() {
		assertEquals("{\"a\":[1,2.5,\"x\"]}", ason.toJson(ason.fromJson("{\"a\":[1,2.5,\"x\"]}")));
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("l", List.of(1, Map.of("k", "v")));
		map.put("arr", new int[] { 1, 2 });
		map.put("p", new Item());
		map.put("n", null);
		assertEquals("{'l':[1,{'k':'v'}],'arr':[1,2],'p':{'name':'pen','used':true,'when':'1970-01-01'},'n':null}",
				ason.toJson(map, utcDay(), false));
		// Parsed numbers keep their source text, so the hex form, the trailing zero and NaN come
		// back as written.
		assertEquals("{\"h\":0x1F,\"d\":1.50,\"x\":NaN}", ason.toJson(ason.fromJson("{\"h\":0x1F,\"d\":1.50,\"x\":NaN}")));
	}

	@Test
	void writesPrettyJsonOneEntryALine() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("l", List.of(1, Map.of("k", "v")));
		map.put("p", new Item());
		// Each entry goes on its own line, indented one tab per level.
		String pretty = ason.prettyJson(map, utcDay(), true);
		assertEquals("{\n\t\"l\":[\n\t\t1,\n\t\t{\n\t\t\t\"k\":\"v\"\n\t\t}\n\t],"
				+ "\n\t\"p\":{\n\t\t\"name\":\"pen\",\n\t\t\"used\":true,\n\t\t\"when\":\"1970-01-01\"\n\t}\n}", pretty);
		StringWriter out = new StringWriter();
		// The writer overload produces the same text as the overload that returns a string.
		ason.prettyJson(map, utcDay(), true, out);
		assertEquals(pretty, out.toString());
		assertEquals("[\n\t1,\n\t[\n\t\t2\n\t]\n]", ason.prettyJson(List.of(1, List.of(2))));
		assertEquals("{\n\t\"name\":\"pen\",\n\t\"used\":true,\n\t\"when\":\"1970-01-01\"\n}", ason.prettyJson(new Item(), utcDay(), true));
	}
}
