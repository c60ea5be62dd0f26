package com.siemens.cydevia.rt.parsers.api;

import com.siemens.cydevia.rt.parsers.api.model.RtLink;
import com.siemens.cydevia.rt.parsers.api.model.RtPosition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fluent builder for links. position, role and message return the builder, while workItem ends the
 * chain and returns the finished link.
 */
public interface RtLinkBuilder {

	@NotNull
	RtLinkBuilder position(@NotNull RtPosition position);

	/**
	 * Set position, role and message first, because this returns the RtLink rather than the
	 * builder. The revision may be null.
	 */
	@NotNull
	RtLink workItem(@NotNull String projectId, @NotNull String workItemId, @Nullable String workItemRevision);

	@NotNull
	RtLinkBuilder role(@NotNull String role);

	@NotNull
	RtLinkBuilder message(@NotNull String message);
}
