package com.cydevia.platform.core;

import java.util.Collection;

/**
 * Gateway to a certainly initialized system environment,
 *    provides access also to different service clients.
 */
public interface IPlatform {
    /**
     * Retrieves the service instance for a given class.
     *
     * @param <T> Generic parameter for Service
     * @param clazz - class of the service, has to be registered beforehand
     * @return the service
     */
	public <T> T lookupService(Class<T> clazz);

	/**
	 * @return Collection&lt;String&gt; of class names
	 */
	public Collection getRegisteredServices();
}
