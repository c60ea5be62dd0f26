package com.cydevia.platform.hivemind;

import com.cydevia.platform.core.IPlatform;

import org.apache.hivemind.Registry;

/**
 * This interface represents a HiveMind based platform.
 * 
 */
public interface IHiveMindPlatform extends IPlatform {

    /**
     * This method provides access to actual services registry.
     * 
     * @return services registry
     */
    Registry getRegistry();

}
