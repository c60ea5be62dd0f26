/*
 * Holds a flag that makes successive runOnPostgres calls alternate true, false, true while the
 * context is active. Outside a context every call returns true.
 */
package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.core.util.threads.ThreadValueContext;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class CompareDatabaseJobContext extends ThreadValueContext<AtomicBoolean> {

	@NotNull
	private static final Class CTX_ID = CompareDatabaseJobContext.class;

	public CompareDatabaseJobContext() {
		super(new AtomicBoolean(true));
	}

	/**
	 * Active exactly when a value is registered under this class's key.
	 */
	public static boolean isIn() {
		return getContextValue(CTX_ID) != null;
	}

	public static boolean runOnPostgres() {
		AtomicBoolean currentValue = (AtomicBoolean) getContextValue(CTX_ID);
		if (currentValue != null) {
			return currentValue.getAndSet(!currentValue.get());
		} else {
			return true;
		}
	}
}
