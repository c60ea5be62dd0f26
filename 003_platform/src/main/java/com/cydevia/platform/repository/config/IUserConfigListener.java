package com.cydevia.platform.repository.config;

/**
 * Interface for user configuration listeners that are notified when user
 * configuration changes.
 * 
 */
public interface IUserConfigListener extends IBaseConfigListener {
    
    /**
     * Called when particular user configuration has changed.
     * @param configName
     * @param userId
     */
    void configurationChanged(String configName, String userId);

}
