/*
 * Wraps a checked SQLException in an unchecked exception so it can propagate through methods that
 * do not declare SQLException.
 */
package com.cydevia.platform.sql;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class InterruptedStatementException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InterruptedStatementException(@NotNull SQLException cause) {
		super(cause);
	}

}
