package com.cydevia.platform.core;

/**
 * Marks an object that is 'aware' of {@link IPlatform}. Set the platform by using
 * {@link #setPlatform(IPlatform)}.
 *
 *
 */
public interface IPlatformAware {
    /**
     * Sets the platform. Typically you'll use this callback to register services.
     *
     * @param platform the platform to set
     */
    public void setPlatform(IPlatform platform);
}
