/*
 * Gives a collector its project id, the repository configuration and the services it works
 * through. shouldBeCollected filters candidate files, collect receives accepted ones, and create
 * supplies the factory that builds them. String state can be stored and read back under an
 * identifier.
 */
package com.siemens.cydevia.rt.collectors.api;

import com.cydevia.subterra.base.location.ILocation;
import com.siemens.cydevia.rt.collectors.api.model.RtFile;
import com.siemens.cydevia.rt.collectors.api.model.RtFileProperties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RtCollectionContext {
	
	@NotNull
	String getProjectId();

	@NotNull
	RtRepositoryCollectionConfiguration getConfiguration();

	boolean shouldBeCollected(@NotNull RtFileProperties rtFileProperties);

	void collect(@NotNull RtFile rtFile);

	/**
	 * Can return null; the identifier is the same key that setRememberedState stores under.
	 */
	@Nullable
	String getRememberedState(@NotNull String identifier);

	void setRememberedState(@NotNull String identifier, @NotNull String state);

	@NotNull
	RtCollectionModelFactory create();

	/**
	 * The first argument names a branch configuration, as returned by RtBranchConfiguration.id().
	 */
	void locationRemoved(@NotNull String rtBranchConfigurationId, @NotNull ILocation location);
}
