package com.cydevia.core.util.classloading;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;

/**
 * Loads classes from its parent first, then from the OSGi bundles activated on it (loading a class
 * through a bundle activates it, as OSGi's lazy activation does).
 */
public class BundleActivatorClassLoader extends ClassLoader
{
    private static final Logger log = Logger.getLogger(BundleActivatorClassLoader.class);

    @NotNull
    private final List<Bundle> bundles = new CopyOnWriteArrayList<>();

    public BundleActivatorClassLoader(ClassLoader parent)
    {
        super(parent);
    }

    /**
     * Adds the bundle of the given symbolic name; without a running framework or such a bundle
     * only a warning is logged.
     */
    public void activateBundle(@NotNull String symbolicName)
    {
        Bundle bundle = Platform.getBundle(symbolicName);
        if (bundle != null)
        {
            bundles.add(bundle);
        }
        else
        {
            log.warn("Bundle " + symbolicName + " not found, its classes are loaded from the parent class loader only");
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
        for (Bundle bundle : bundles)
        {
            try
            {
                return bundle.loadClass(name);
            }
            catch (ClassNotFoundException e)
            {
                // try the next bundle
            }
        }
        throw new ClassNotFoundException(name);
    }
}
