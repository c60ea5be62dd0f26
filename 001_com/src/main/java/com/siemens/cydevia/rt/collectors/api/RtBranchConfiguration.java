/*
 * Describes a branch configuration as an identifier plus the set of locations it covers.
 */
package com.siemens.cydevia.rt.collectors.api;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface RtBranchConfiguration {

	@NotNull
	String id();

	@NotNull
	Set<ILocation> locations();
}
