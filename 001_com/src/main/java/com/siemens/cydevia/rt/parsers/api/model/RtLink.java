/*
 * A link has a position and a target object reference, and may also carry a message and a role.
 */
package com.siemens.cydevia.rt.parsers.api.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RtLink {

	@NotNull
	RtPosition getPosition();

	@NotNull
	RtObjectReference getObjectReference();

	@Nullable
	String getMessage();

	@Nullable
	String getRole();
}
