package com.cydevia.platform.repository.external.git;

import com.cydevia.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * Configuration of git repository
 */
public interface IGitRtRepositoryConfiguration extends IResourceTraceabilityRepositoryConfiguration
{
    /**
     * Location of the git bare repository.
     * 
     * @return location of the bare repository.
     */
    @NotNull
    String getLocalRepository();


}
