package org.brivefen.ason;

/**
 * Unchecked, so parse errors pass through callers without declarations. The parsers rethrow it
 * with the line and char where the text went wrong.
 */
public class JsonParseException extends RuntimeException {

	private static final long serialVersionUID = -3470862591452360212L;

	static final JsonParseException INVALID_JSON = new JsonParseException("Invalid json!");

	public JsonParseException(String message) { super(message);	}

	public JsonParseException(Throwable cause) {
		super(cause);
	}

}
