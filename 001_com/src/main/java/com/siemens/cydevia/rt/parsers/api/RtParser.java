/*
 * Turns a parsing context into a list of elements, and reports failure with the checked
 * RtParsingException.
 */
package com.siemens.cydevia.rt.parsers.api;

import com.siemens.cydevia.rt.parsers.api.exceptions.RtParsingException;
import com.siemens.cydevia.rt.parsers.api.model.RtElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RtParser {

	@NotNull
	List<RtElement> parse(@NotNull RtParsingContext context) throws RtParsingException;
}
