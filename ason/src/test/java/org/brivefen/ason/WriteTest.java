package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class WriteTest {

	private final Ason ason = new Ason();

	public static class Item {
		public String getName() { return "pen"; }
		public boolean isUsed() { return true; }
		public Date getWhen() { return new Date(0); }
	}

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
		assertEquals("{\"h\":0x1F,\"d\":1.50,\"x\":NaN}", ason.toJson(ason.fromJson("{\"h\":0x1F,\"d\":1.50,\"x\":NaN}")));
	}
}
