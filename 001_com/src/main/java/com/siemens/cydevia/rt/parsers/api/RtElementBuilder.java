/*
 * Fluent builder for an RtElement. Each setter returns the builder so calls can chain, and build
 * produces the element from the position, type, id and links.
 */
package com.siemens.cydevia.rt.parsers.api;

import com.siemens.cydevia.rt.parsers.api.model.RtElement;
import com.siemens.cydevia.rt.parsers.api.model.RtLink;
import com.siemens.cydevia.rt.parsers.api.model.RtPosition;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RtElementBuilder {

	@NotNull
	RtElementBuilder position(@NotNull RtPosition position);

	@NotNull
	RtElementBuilder type(@NotNull String type);

	@NotNull
	RtElementBuilder id(@NotNull String id);

	@NotNull
	RtElementBuilder addLinks(@NotNull List<RtLink> links);

	@NotNull
	RtElement build();
}
