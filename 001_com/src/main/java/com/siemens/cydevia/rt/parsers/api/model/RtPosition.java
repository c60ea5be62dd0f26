package com.siemens.cydevia.rt.parsers.api.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An RtPosition describes a position within a location, as well as an optional line number in it.
 */
public interface RtPosition {

	/**
	 * @return a string representing the position, inside the location to which the position refers.
	 */
	@NotNull
	String value();

	/**
	 * @return a number representing the line number. Can be null if not applicable or not available.
	 */
	@Nullable
	Integer lineNumber();

}
