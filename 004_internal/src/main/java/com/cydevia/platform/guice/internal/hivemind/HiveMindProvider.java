/*
 * Guice provider that asks the platform's service lookup on every get for the interface given at
 * construction, keeping no instance of its own.
 */
package com.cydevia.platform.guice.internal.hivemind;

import com.google.inject.Provider;
import com.cydevia.platform.core.PlatformContext;

public class HiveMindProvider<T> implements Provider<T> {
    private final Class<T> serviceInterface;

    public HiveMindProvider(Class<T> serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public T get() {
        return PlatformContext.getPlatform().lookupService(serviceInterface);        
    }
}
