/*
 * Bundles a location with an optional position string and an optional branch string; instances
 * come only from getExtendedLocation and are read back through the interface getters.
 */
package com.cydevia.subterra.base.location;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExtendedLocation implements IExtendedLocation
{
	
	@NotNull
	private final ILocation location;
	@Nullable
	private String position;
	@Nullable
	private String branch;
	
	private ExtendedLocation(@NotNull ILocation location, @Nullable String position, @Nullable String branch)
	{
		this.location = location;
		this.position = position;
		this.branch = branch;
	}
	
	/**
	 * Passes its arguments straight to the constructor without checks; position and branch may
	 * each be null.
	 */
	@NotNull
	public static IExtendedLocation getExtendedLocation(@NotNull ILocation location, @Nullable String position, @Nullable String branch)
	{
		return new ExtendedLocation(location, position, branch);
	}
	
	@Nullable
	@Override
	public String getPosition()
	{
		return position;
	}
	
	@Nullable
	@Override
	public String getBranch()
	{
		return branch;
	}
	
	@NotNull
	@Override
	public ILocation getLocation()
	{
		return location;
	}
	
}
