package com.cydevia.platform.guice.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the program's bundle: keeps the bundle context, through which {@link GuicePlatform} finds the
 * Guice modules that the bundles name.
 */
public class GuiceActivator implements BundleActivator
{
    public static BundleContext bundleContext;

    @Override
    public void start(BundleContext context)
    {
        bundleContext = context;
    }

    @Override
    public void stop(BundleContext context)
    {
        bundleContext = null;
    }
}
