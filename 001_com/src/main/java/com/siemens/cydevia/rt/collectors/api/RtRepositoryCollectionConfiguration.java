/*
 * Bundles a repository id, its connection configuration, a category name and a list of branch
 * configurations. Each branch configuration carries its own id and location set.
 */
package com.siemens.cydevia.rt.collectors.api;

import com.cydevia.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RtRepositoryCollectionConfiguration {

	@NotNull
	String id();

	@NotNull
	IResourceTraceabilityRepositoryConfiguration connectionConfiguration();

	@NotNull 
	List<RtBranchConfiguration> branches();

	@NotNull
	String categoryName();
}
