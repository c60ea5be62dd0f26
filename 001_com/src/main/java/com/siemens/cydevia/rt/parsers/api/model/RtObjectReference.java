/*
 * Refers to an object by type and path, with an optional revision.
 */
package com.siemens.cydevia.rt.parsers.api.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RtObjectReference {

	@NotNull
	RtObjectType getObjectType();

	@NotNull
	String toPath();

	@Nullable
	String getObjectRevision();
}
