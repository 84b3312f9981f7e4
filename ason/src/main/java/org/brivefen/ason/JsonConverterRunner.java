package org.brivefen.ason;

import java.io.IOException;

/**
 * One step of writing JSON, kept on the output stack until its turn.
 */
interface JsonConverterRunner {
	void run() throws IOException;
}
