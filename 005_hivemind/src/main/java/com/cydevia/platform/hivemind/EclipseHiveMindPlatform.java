package com.cydevia.platform.hivemind;

import com.cydevia.core.util.logging.Logger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.hivemind.ClassResolver;
import org.apache.hivemind.Registry;
import org.apache.hivemind.impl.RegistryBuilder;
import org.apache.hivemind.impl.XmlModuleDescriptorProvider;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.Platform;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * Platform that builds its HiveMind registry from the hive modules of all Eclipse bundles.
 * 
 */
public class EclipseHiveMindPlatform extends AbstractHiveMindPlatform implements IHiveMindPlatform {
    private static final String DEFAULT_HIVEMODULE = "META-INF/hivemodule.xml";
    private static final String CORE_HIVEMIND_BUNDLE = "org.apache.hivemind";
    Logger log = Logger.getLogger(EclipseHiveMindPlatform.class);
    private String hivemodule;

    private Registry registry;

    public EclipseHiveMindPlatform() {
        this(DEFAULT_HIVEMODULE);
    }

    /**
     * @param hivemodule path of the module descriptor looked up in each bundle
     */
    public EclipseHiveMindPlatform(String hivemodule) {
        this.hivemodule = hivemodule;
    }
    
    @Override
    public Registry getRegistry() {
        // Built on first access and reused afterward. If the build throws, the field stays null
        // and the next call tries again.
        if (registry == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try {
                // The registry is built with this class's loader as the context loader. The
                // caller's loader is restored in finally, even when construction throws.
                Thread.currentThread().setContextClassLoader(EclipseHiveMindPlatform.class.getClassLoader());
                registry = getHiveMindRegistry();
            } finally {
                Thread.currentThread().setContextClassLoader(loader);
            }
        }
        return registry;
    }

    /**
     *  Combines the module descriptors of all bundles into one registry.
     * @return the constructed registry
     */
    private Registry getHiveMindRegistry() {
        RegistryBuilder builder = new RegistryBuilder();
        BundleContext bundleContext = InternalPlatform.getDefault().getBundleContext();

        Bundle[] bundles = bundleContext.getBundles();
        // Only the exact default path counts as default. Any other path, e.g.
        // "META-INF/other.xml", also pulls in the core HiveMind bundle's default descriptor.
        boolean isDefaultRegistry = DEFAULT_HIVEMODULE.equals(hivemodule);
        log.info("Processing bundles:");
        for (Bundle bundle : bundles) {
            log.info("  [" + bundle.getBundleId() + "] - " + bundle.getSymbolicName());

            // scan all bundles for the configured module descriptor
            URL resource = bundle.getResource(hivemodule);
            if (resource != null) {
                // Each descriptor gets a resolver bound to its own bundle, so class names in it
                // resolve through that bundle.
                builder.addModuleDescriptorProvider(new XmlModuleDescriptorProvider(new EclipseClassResolver(bundle), hivemodule));
                log.info("Add bundle " + bundle.getSymbolicName() + " to HiveMind");
            }

            // for a non-default descriptor, the core HiveMind module is added explicitly
            if (!isDefaultRegistry && CORE_HIVEMIND_BUNDLE.equals(bundle.getSymbolicName())) {
            	resource = bundle.getResource(DEFAULT_HIVEMODULE);
            	if (resource != null) {
            		builder.addModuleDescriptorProvider(new XmlModuleDescriptorProvider(new EclipseClassResolver(bundle), DEFAULT_HIVEMODULE));
            		log.info("Add core HiveMind bundle " + bundle.getSymbolicName() + " to HiveMind");
            	}
            }
        }

        return builder.constructRegistry(Locale.getDefault());
    }

    /**
     * Resolves classes and resources through a bundle.
     */
    class EclipseClassResolver implements ClassResolver {
        private final Bundle bundle;
        private ClassLoader classLoader;

        public EclipseClassResolver(Bundle bundle) {
            this.bundle = bundle;
        }

        /**
         * Returns null for an unknown class, where findClass throws instead.
         */
        public Class checkForClass(String type) {

            try {
                return loadClass(type);
            } catch (ClassNotFoundException ex) {
                return null;
            }
        }

        public Class findClass(String type) {

            try {
                return loadClass(type);
            } catch (ClassNotFoundException ex) {
                throw new ApplicationRuntimeException(ex);
            }
        }

        private Class loadClass(String type) throws ClassNotFoundException {
            Class loadClass = bundle.loadClass(type);
            // The loader of the first class loaded is cached, so getClassLoader returns it without
            // calling findClassLoader.
            if (classLoader == null) {
                // Remember the class loader for this bundle
                classLoader = loadClass.getClassLoader();
            }
            return loadClass;
        }

        public ClassLoader getClassLoader() {
            if (classLoader != null) {
                return classLoader;
            }
            classLoader = findClassLoader();
            return classLoader;
        }

        public URL getResource(String name) {
            return bundle.getResource(name);
        }

        
        private ClassLoader findClassLoader() {
            // The versions are compared as OSGi versions, so "1.10" counts as later than "1.3" and
            // the bundle is wrapped in a BundleClassLoader.
            String osgiVer = System.getProperty("org.osgi.framework.version");
            // OSGi 1.3 and later: wrap the bundle, otherwise extract the loader via reflection
            return Version.parseVersion("1.3").compareTo(Version.parseVersion(osgiVer)) <= 0 ? new BundleClassLoader(bundle) : wangleLoader();
        }

        private ClassLoader wangleLoader() {
            try {
                // TODO - this is a bad hack - figure out how to avoid depending on Eclipse internals
                Method method = bundle.getClass().getMethod("getBundleLoader");
                Object loader = method.invoke(bundle);
                // The call with a made-up class name makes the bundle loader create its class
                // loader before the field is read.
                method = loader.getClass().getMethod("findClass", String.class);
                try {
                    method.invoke(loader, "fakeClassName");
                } catch (Exception e) { 
                	// failure is expected; the call only serves to initialize the bundle class loader
                }
                // now try to harvest the class loader for the bundle;
                // the field name differs between runtime versions
                Field field = null;
                try {
                	// The lowercase field name is tried first, then the camel-case one. If neither
                	// exists, getDeclaredField throws and the error becomes an
                	// ApplicationRuntimeException.
                	field = loader.getClass().getDeclaredField("classloader");
                } catch (Exception e) {
                	// nothing to do, we will try new name
                }
                if (field == null) {
                    field = loader.getClass().getDeclaredField("classLoader");
                }
                // The field is not public, so access has to be forced before it can be read.
                field.setAccessible(true);
                return (ClassLoader) field.get(loader);
            } catch (Exception e) {
                throw new ApplicationRuntimeException(e);
            }
        }
    }
    
    /**
     * Class loader that delegates to the given bundle, partly via reflection.
     *  
     */
    private static class BundleClassLoader extends ClassLoader {
        Bundle bundle;

        BundleClassLoader(Bundle bundle) {
            this.bundle = bundle;
        }
        
        @Override
        public Class findClass(String name) throws java.lang.ClassNotFoundException {
            return bundle.loadClass(name);
        }
        
        @Override
        public URL findResource(String name) {
            return bundle.getResource(name);
        }
        
        /**
         * See ClassLoader doc. Overridden to filter duplicates: a resource present in both host and fragment bundles
         * would otherwise appear twice. The URLs are resolved and used as keys to filter out duplicates.
         */
        @Override
        protected Enumeration findResources(String name) throws IOException {
            try {
                // getResources is looked up on the bundle's runtime class, and any failure is
                // rethrown as an ApplicationRuntimeException.
                Method method = bundle.getClass().getMethod("getResources", String.class);
                Enumeration<URL> en = (Enumeration<URL>) method.invoke(bundle, name);
                return filterDuplicateResources(en);
            } catch (Exception e) {
                throw new ApplicationRuntimeException(e);
            }
        }

        /**
         * Drops resources whose resolved URL was already seen.
         */
        @NotNull
        private Enumeration<URL> filterDuplicateResources(@Nullable Enumeration<URL> en) throws IOException {
            Map<URL, URL> urls = new HashMap<URL, URL>();
            // A null enumeration yields an empty one.
            while (en != null && en.hasMoreElements()) {
                URL url  = en.nextElement();
                // Resolving maps the same file, reached through a host and a fragment, to one key.
                // The first URL seen is kept, and the result comes back in HashMap order, not the
                // original order.
                URL resolvedUrl = Platform.resolve(url);
                if (!urls.containsKey(resolvedUrl)) {
                    urls.put(resolvedUrl, url);
                }
            }
            return Collections.enumeration(urls.values());
        }
        
    }
}
