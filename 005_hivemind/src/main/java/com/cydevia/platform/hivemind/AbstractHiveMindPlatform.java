package com.cydevia.platform.hivemind;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.internal.IPlatformInternal;

import java.util.Collection;

import org.apache.hivemind.Registry;

/**
 * Base platform that wraps a HiveMind registry.
 * 
 */
public abstract class AbstractHiveMindPlatform implements IPlatformInternal 
{

    /**
     * Not supported.
     */
    public Collection getRegisteredServices() {
        throw new UnsupportedOperationException();
    }

    /**
     * Lookup service by interface.
     *
     * @param serviceClass interface
     * @return service, appropriate to given interface or null
     */
    public <T> T lookupService(Class<T> serviceClass) {
        try {
            // Any lookup failure, such as an unregistered interface, is logged as a warning and
            // turned into null, so callers must check the result.
            return (T) getRegistry().getService(serviceClass);
        } catch (Exception e) {
            Logger.getLogger(this).warn("Can't find service "+serviceClass.getName()+" in HiveMind: "+e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Lookup service by id .
     *
     * @param serviceId service id
     * @param serviceClass interface
     * @return service, appropriate to given interface or null
     */
    public <T> T lookupService(String serviceId, Class<T> serviceClass) {
        try {
            return (T) getRegistry().getService(serviceId, serviceClass);
        } catch (Exception e) {
            Logger.getLogger(this).warn("Can't find service "+serviceId+"/"+serviceClass.getName()+" in HiveMind: "+e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Subclasses supply the registry, and both lookups ask it again on every call.
     */
    protected abstract Registry getRegistry();
}
