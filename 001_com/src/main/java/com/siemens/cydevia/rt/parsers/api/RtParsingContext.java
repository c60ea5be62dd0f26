/*
 * Gives a parser the file to read, its parser id, its project and its properties, plus a factory
 * for element and link builders. parseLinks turns text found at a position into links.
 * logParseError records an error message for a position together with a reference class.
 */
package com.siemens.cydevia.rt.parsers.api;

import com.siemens.cydevia.rt.collectors.api.model.RtFile;
import com.siemens.cydevia.rt.parsers.api.model.RtLink;
import com.siemens.cydevia.rt.parsers.api.model.RtPosition;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RtParsingContext {

	@NotNull
	String getParserId();

	@NotNull
	String getProjectId();

	@NotNull
	RtParserProperties getParserProperties();

	@NotNull
	RtFile getFile();

	@NotNull
	RtParsingModelFactory create();

	@NotNull
	List<RtLink> parseLinks(@NotNull String text, @NotNull RtPosition position);

	void logParseError(@NotNull RtPosition position, @NotNull String errorMessage,
			@NotNull Class reference);
}
