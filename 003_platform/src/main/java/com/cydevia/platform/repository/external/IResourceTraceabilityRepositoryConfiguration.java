package com.cydevia.platform.repository.external;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Configuration (i.e. user settings) for IResourceTraceabilityRepositoryProvider and consequently for IExternalRtRepository
 */
public interface IResourceTraceabilityRepositoryConfiguration extends Serializable{

    /**
     * @return id of external repository
     */
    @NotNull
    String getProviderId();
    
    /**
     * @return id of the external repository configuration
     */
    @NotNull
    String getId();

    /**
     * @param id of the external repository configuration
     */
    void setId(@NotNull String id);
    
}
