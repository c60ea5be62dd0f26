package com.cydevia.platform.internal.cache;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.classloading.BundleActivatorClassLoader;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.TxLogger;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.management.ManagementService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is responsible for handling of the EHCache caches.
 * In the first usage it parses config and creates cache manager and sets cacheClassLoader.
 * The classloader is set before each cache put/get/contain/remove operation.
 */
public class CacheHelper {
    private static final String SSCACHE_SIZE_PROPERTY_NAME = "com.cydevia.platform.security.cacheSize";

    /**
     * Classloader that knows the classes of the activated bundles.
     */
    private static final ClassLoader cacheClassLoader;
    /**
     * Handler of the caches.
     */
    private static final CacheManager cacheManager;

    public interface Init {
        List<String> getBundles();
    }
    
    public static class InitImpl implements Init {
        private final List<String> bundles;

        public InitImpl(List<String> bundles) {
            this.bundles = bundles;
        }

        public List<String> getBundles() {
            return bundles;
        }
    }
    
    static {
        // Integer.getInteger also returns null for a non-numeric value, so such a value is
        // replaced by 20000 as well.
        if (Integer.getInteger(SSCACHE_SIZE_PROPERTY_NAME) == null) {
            System.setProperty(SSCACHE_SIZE_PROPERTY_NAME, String.valueOf(20000));
        }

        List<String> bundles;
        // Without an initialized platform, no bundles are activated on the cache class loader.
        if (PlatformContext.isInitialized()) {
            bundles = PlatformContext.getPlatform().lookupService(Init.class).getBundles();
        } else {
            bundles = Collections.emptyList();
        }
        // This must run before setupCacheManager, which installs this loader as the context class
        // loader.
        cacheClassLoader = setupClassLoader(bundles);
        InputStream is = null;
        try {
            CacheConfigurator configurator = new CacheConfigurator();
            is = configurator.getConfiguration();
            cacheManager = setupCacheManager(is);
        } catch (Exception e) {
            // A failure here makes the class unusable; later uses of it fail with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        } finally {
            StreamUtils.safeClose(is);
        }
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // All registration flags are on, so the manager and its caches are exposed over JMX.
        ManagementService.registerMBeans(cacheManager, mBeanServer, true, true, true, true, true);
    }

    private static ClassLoader setupClassLoader(List<String> bundles) {
        BundleActivatorClassLoader loader = new BundleActivatorClassLoader(CacheHelper.class.getClassLoader());
        for (String bundle : bundles) {
            loader.activateBundle(bundle);
        }
        return loader;
    }

    private static CacheManager setupCacheManager(InputStream config) {
        // The context class loader is swapped so ehcache resolves classes through the bundle
        // loader. The finally block restores the caller's loader even on failure, and the same
        // pattern recurs in every method below.
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cacheClassLoader);
        try {
            return CacheManager.newInstance(config);
        } finally {
            Thread.currentThread().setContextClassLoader(oldCL);
        }
    }

    public static void shutdown() {
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cacheClassLoader);
        try {
            cacheManager.shutdown();
        } finally {
            Thread.currentThread().setContextClassLoader(oldCL);
        }
    }

    /**
     * This method just calls getOrCreateCache(name,null).
     * 
     * @param name
     *            Name of the cache.
     * @return Cache with the name or newly created cache.
     */
    public static Cache getOrCreateCache(String name) {
        return getOrCreateCache(name, null);
    }

    /**
     * Synchronized so the exists-check and the creation are atomic. Otherwise two threads could
     * both add the same name, and the second add would fail because the name is already taken.
     */
    public synchronized static Cache getOrCreateCache(String name, String template) {
        if (cacheManager.cacheExists(name)) {
            return cacheManager.getCache(name);
        }
        if (template != null) {
            // The recursive call creates the template cache from defaultCache if it does not exist
            // yet.
            Cache templateCache = getOrCreateCache(template);
            if (templateCache != null) {
                // The configuration is cloned so renaming it does not alter the template's own
                // configuration.
                CacheConfiguration config = templateCache.getCacheConfiguration().clone();
                config.setName(name);
                addCache(config);
            }
        } else {
            addCache(name);
        }
        return cacheManager.getCache(name);
    }

    public synchronized static boolean cacheExists(@NotNull String name) {
        return cacheManager.cacheExists(name);
    }

    /**
     * Accepts either a cache name, which is built from defaultCache, or a CacheConfiguration. Any
     * other type throws ClassCastException.
     */
    private static void addCache(Object o) {
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cacheClassLoader);
        try {
            if (o instanceof String) {
                cacheManager.addCache((String) o);
            } else {
                cacheManager.addCache(new Cache((CacheConfiguration) o));
            }
        } finally {
            Thread.currentThread().setContextClassLoader(oldCL);
        }
    }

    /**
     * Removes the cache with the name.
     * 
     * @param name
     *            Name of the cache.
     */
    public synchronized static void removeCache(String name) {
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cacheClassLoader);
        try {
            cacheManager.removeCache(name);
        } finally {
            Thread.currentThread().setContextClassLoader(oldCL);
        }
    }

    /**
     * Removes every cache whose name starts with the prefix.
     * 
     * @param prefix
     *            Prefix of the cache names.
     */
    public synchronized static void removeAllWithPrefix(String prefix) {
        // getCacheNames returns an array, so removing caches inside the loop does not disturb the
        // iteration. The nested synchronized call re-enters the same class lock.
        for (String name : cacheManager.getCacheNames()) {
            if (name.startsWith(prefix)) {
                removeCache(name);
            }
        }
    }

    //
    // Cache access methods
    //

    /**
     * Extracts a value from the cache. The access is wrapped into the
     * classloader with cache plugin classes only.
     * 
     * @return Value or null when there is no entry or the value is null.
     */
    @Nullable
    public static <T> T get(@NotNull Cache cache, @NotNull Object key) {
        // ended runs in finally, so every began is paired even when the cache call throws.
        try {
            TxLogger.began("EHCache", "get");
            return getImpl(cache, key);
        } finally {
            TxLogger.ended("EHCache", "get");
        }
    }

    @Nullable
    private static <T> T getImpl(@NotNull Cache cache, @NotNull Object key) {
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cacheClassLoader);
        try {
            Element el;
            // Every helper locks the Cache object itself, so they serialize with any other code
            // synchronizing on that cache.
            synchronized (cache) {
                el = cache.get(key);
            }
            // Null is returned both for a missing key and for a stored null. The cast is
            // unchecked, so a wrong T fails at the caller.
            return (el != null) ? (T) el.getObjectValue() : null;
        } finally {
            Thread.currentThread().setContextClassLoader(oldCL);
        }
    }

    /**
     * Puts the value to cache with given key. The access is wrapped into the
     * classloader with cache plugin classes only.
     * 
     * @param value
     *            The value object to be stored.
     */
    public static void put(@NotNull Cache cache, @NotNull Object key, @Nullable Object value) {
        try {
            TxLogger.began("EHCache", "put");
            putImpl(cache, key, value);
        } finally {
            TxLogger.ended("EHCache", "put");
        }
    }

    private static void putImpl(@NotNull Cache cache, @NotNull Object key, @Nullable Object value) {
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cacheClassLoader);
        try {
            // The element is built outside the lock to keep the critical section short.
            Element el = new Element(key, value);
            synchronized (cache) {
                cache.put(el);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(oldCL);
        }
    }

    /**
     * Removes given key from cache. The access is wrapped into the
     * classloader with cache plugin classes only.
     */
    public static void remove(@NotNull Cache cache, @NotNull Object key) {
        try {
            TxLogger.began("EHCache", "remove");
            removeImpl(cache, key);
        } finally {
            TxLogger.ended("EHCache", "remove");
        }
    }

    private static boolean removeImpl(@NotNull Cache cache, @NotNull Object key) {
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cacheClassLoader);
        try {
            synchronized (cache) {
                return cache.remove(key);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(oldCL);
        }
    }

    /**
     * Removes all keys from cache. The access is wrapped into the classloader
     * with cache plugin classes only.
     */
    public static void removeAll(@NotNull Cache cache) {
        try {
            TxLogger.began("EHCache", "removeAll");
            removeAllImpl(cache);
        } finally {
            TxLogger.ended("EHCache", "removeAll");
        }
    }

    private static void removeAllImpl(Cache cache) {
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cacheClassLoader);
        try {
            synchronized (cache) {
                cache.removeAll();
            }
        } finally {
            Thread.currentThread().setContextClassLoader(oldCL);
        }
    }

}
