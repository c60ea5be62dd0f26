/*
 * Declares a registry that caches resource traceability configurations per project, serves them by
 * project id or all at once, and tells registered listeners when a project's configuration
 * changes.
 */
package com.cydevia.platform.internal.service.repository.rt;

import com.cydevia.platform.repository.external.internal.rt.RtCydeviaProjectConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IRtConfigurationRegistry {

	void setDefaultRepositoryConfigurationProvider(@NotNull IRtDefaultRepositoryConfigurationProvider provider);

	void initialize();

	void addConfigurationChangeListener(@NotNull IRtConfigurationListener listener);

	void removeConfigurationChangeListener(@NotNull IRtConfigurationListener listener);
	
	@NotNull
	List<RtCydeviaProjectConfiguration> getAllConfigurations();
	
	/**
	 * Returns null when nothing is cached for the project.
	 */
	@Nullable
	RtCydeviaProjectConfiguration getConfiguration(@NotNull String projectId);

	void clearMaps();
}
