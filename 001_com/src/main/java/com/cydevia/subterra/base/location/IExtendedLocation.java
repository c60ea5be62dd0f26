/*
 * Read-only view of a location plus optional position and branch strings.
 */
package com.cydevia.subterra.base.location;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IExtendedLocation
{
	@Nullable
	String getPosition();
	
	@Nullable
	String getBranch();
	
	@NotNull
	ILocation getLocation();
}
