package com.cydevia.platform.internal;

import com.cydevia.platform.core.IPlatform;

/**
 * Adds name-based service lookup to IPlatform. The serviceClass argument fixes the returned type
 * T.
 */
public interface IPlatformInternal extends IPlatform {
    /**
     * Finds a service by a logical name.
     * 
     * @param <T>
     *            the type of the service.
     * @param serviceName
     *            The name of the service to find.
     * @param serviceClass
     *            The class of the service object to look for.
     * @return An object instance implementing the given service name.
     */
    <T> T lookupService(String serviceName, Class<T> serviceClass);
}
