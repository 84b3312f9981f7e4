/*
 * Unchecked exception raised when a path or expression is malformed; ExpressionParser.parseStr
 * wraps one thrown mid-parse in a new one naming the whole expression and the character index.
 */
package org.brivefen.ason;

public class InvalidJsonPathException extends RuntimeException {

	private static final long serialVersionUID = 6690581455542843454L;

	public InvalidJsonPathException() { super();	}

	public InvalidJsonPathException(String message) { super(message);	}

	public InvalidJsonPathException(Throwable cause) {
		super(cause);
	}

	public InvalidJsonPathException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidJsonPathException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
