/*
 * Builds one Guice injector from the module classes that bundles name in their Guice-Modules
 * manifest header, then runs each injected platform initializer. The constructor works in a fixed
 * order: createInjector loads and instantiates every listed module, builds the injector and
 * injects this object's fields, which fills the initializer set that runInitializers walks. The
 * finished injector is then published through a static field for code that cannot use injection.
 */
package com.cydevia.platform.guice.internal;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * Standalone Guice platform: reads Guice modules from bundles specified in the MANIFEST.MF
 *
 */
public class GuicePlatform {
    public static final String MF_KEY_GUICE_MODULES = "Guice-Modules";
    private Injector injector;

    private static final Logger log = Logger.getLogger(GuicePlatform.class);
    @Inject
    private Set<PlatformInitializer> initializers;
    private static Injector globalInjector;
    
    public GuicePlatform() {
        log.debug("Initializing Guice platform");
        createInjector();
        runInitializers();
        // Set only after the initializers run, so getGlobalInjector returns null while they
        // execute.
        globalInjector = injector;
    }

    private void createInjector() {
        List<Module> modules = new Vector<Module>();
        
        // GuiceActivator.bundleContext must already be set when this constructor runs.
        for (Bundle bundle : GuiceActivator.bundleContext.getBundles()) {
            String modulesHeader = bundle.getHeaders().get(MF_KEY_GUICE_MODULES);
            if (modulesHeader != null) {
                // A header such as "a.B, c.D" yields two class names after trimming.
                for (String moduleClassName : modulesHeader.split(",")) {
                    moduleClassName = moduleClassName.trim();
                    try {
                        log.debug("Adding Guice module " + moduleClassName);
                        final Class<?> clazz = bundle.loadClass(moduleClassName);
                        Module module = (Module) clazz.newInstance();
                        modules.add(module);
                    }
                    catch (Exception e) {
                        // A module that fails to load is logged and skipped, and the injector is
                        // built from the rest.
                        log.error("Error creating module " + moduleClassName, e);
                    }
                }                        
            }
        }

        injector = Guice.createInjector(modules);
        // Must precede runInitializers, which otherwise finds initializers still null.
        injector.injectMembers(this);
    }

    private void runInitializers() {
        for (Runnable initializer : initializers) {
            initializer.run();
        }
    }

    /**
     * Returns the global platform Guice injector (deprecated: should use @Inject instead if possible)
     */
    @Deprecated
    public static Injector getGlobalInjector() {
        return globalInjector;
    }
}
