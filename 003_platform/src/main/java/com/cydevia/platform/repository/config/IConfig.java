package com.cydevia.platform.repository.config;

/**
 * Holder for versioned configuration data obtained from repository. 
 *
 */
public interface IConfig {

    /**
     * Counter incremented each time this configuration changes. This value
     * can be used to compare configurations for change, which is much faster
     * than using {@link Object#equals(Object)} method.
     */
    long getVersion();

    /**
     * @return the data object
     */
    Object getData();
    
    /**
     * @return the revision this config was retrieved from
     */
    long getRevision();
    
}
