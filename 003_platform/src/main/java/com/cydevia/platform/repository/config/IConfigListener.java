package com.cydevia.platform.repository.config;

import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * Interface for service configuration listeners that are notified when
 * configuration changes.
 * 
 */
public interface IConfigListener extends IBaseConfigListener {

    /**
     * Called when particular configuration has changed.
     * 
     * @param configName - config name
     * @param prefix - config prefix, may be <code>null</code>
     * @param contextId
     */
    void configurationChanged(String configName, String prefix,
            IContextId contextId);

}
