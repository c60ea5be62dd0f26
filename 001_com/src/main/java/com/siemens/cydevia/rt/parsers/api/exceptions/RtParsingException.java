/*
 * Checked exception that a parser throws when parsing fails. The constructors cover no arguments,
 * a message, a cause, or both a message and a cause.
 */
package com.siemens.cydevia.rt.parsers.api.exceptions;

import org.jetbrains.annotations.NotNull;

public class RtParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public RtParsingException() {
	}

	public RtParsingException(@NotNull String message, @NotNull Throwable cause) {
		super(message, cause);
	}

	public RtParsingException(@NotNull String message) {
		super(message);
	}

	public RtParsingException(@NotNull Throwable cause) {
		super(cause);
	}
}
