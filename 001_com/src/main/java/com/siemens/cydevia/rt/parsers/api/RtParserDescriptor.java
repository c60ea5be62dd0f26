/*
 * Tells whether a parser supplies text line numbers, and how a position value reads as a message.
 */
package com.siemens.cydevia.rt.parsers.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RtParserDescriptor {

	boolean providesTextFileLineNumber();

	/**
	 * May return null for a given position value.
	 */
	@Nullable
	String positionMessage(@NotNull String positionValue);
}
