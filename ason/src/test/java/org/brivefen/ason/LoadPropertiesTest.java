/*
 * Checks Ason.loadProperties. A JSON resource on the classpath is read into a map, and a missing
 * one gives null. A system property named after the file, holding a file path, makes that file be
 * read instead.
 */
package org.brivefen.ason;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadPropertiesTest {

	@Test
	void loadsASettingsFileFromTheClasspathOrFromThePathSetUnderItsName(@TempDir Path dir) throws Exception {
		Map<String, Object> settings = Ason.loadProperties("settings.json");
		assertEquals("ason", settings.get("name"));
		assertEquals(List.of((short) 80, (short) 443), settings.get("ports"));
		assertNull(Ason.loadProperties("missing.json"));

		Path file = Files.writeString(dir.resolve("other.json"), "{\"name\":\"file\"}");
		// Cleared in finally so that later tests in the same JVM read the classpath resource
		// again.
		System.setProperty("settings.json", file.toString());
		try {
			assertEquals("file", Ason.loadProperties("settings.json", getClass().getClassLoader()).get("name"));
		} finally {
			System.clearProperty("settings.json");
		}
	}
}
