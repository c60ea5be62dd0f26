/*
 * Caches IDataObject instances by their SubterraURI id, in three layers. Calls pass through
 * ROTxCache (objects already resolved in the read-only transaction context), then DaoTxCache (a
 * TransactionalCache), down to EHCacheStorage instances. Global storage spreads entries over the
 * shared dao-global cache and any preconfigured per-prototype caches. Each transactional storage
 * gets its own numbered cache built from a template. On the way out, objects are cloned unless a
 * read-only transaction is active. Storage failures are tallied in the static error counter.
 */
package com.cydevia.platform.persistence.internal.cache;

import com.cydevia.core.util.profiling.SimpleProfiler;
import com.cydevia.core.util.profiling.SimpleProfiler.Counter;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.internal.cache.CacheHelper;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.spi.cache.ICache;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.platform.spi.cache.TransactionalCache;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.Cache;

import org.jetbrains.annotations.NotNull;

/**
 * Transaction-safe caches for the Platform data objects (IDataObject) referenced by URIs.
 */
public class DataObjectCache implements IDataObjectCache
{
    // Count of cache operation failures, incremented by EHCacheStorage
    static int errors = 0;

    /**
     * The counter is static, so it sums failures recorded by every EHCacheStorage, not only those
     * behind this instance.
     */
    public static int getErrorCount()
    {
        return errors;
    }

    public static void resetErrorCount()
    {
        errors = 0;
    }

    /**
     * This cache is stored under the null key, which EHCacheStorage uses as the fallback for keys
     * without a dedicated cache.
     */
    private static final String GLOBAL_CACHE_NAME = "dao-global";

    private static final String TX_PREFIX = "dao-tx-";

    private static final String TX_TEMPLATE_CACHE_NAME = "dao-tx-template";

    /**
     * The prototype name is lower-cased first, e.g. prototype WorkItem gives dao-workitem.
     */
    @NotNull
    private static final String CACHE_NAME_TEMPLATE = "dao-%s";

    @NotNull
    private final Map<String, Cache> caches = new HashMap<>();

    @NotNull
    private final ROTxCache txCache;

    @NotNull
    private final DaoTxCache daoTxCache;

    /**
     * The counter only grows, so transactional cache names are never reused within one instance.
     */
    private int txCacheId = 0;

    public DataObjectCache(@NotNull ITransactionService txService, @NotNull IObjectResolver objectResolver, @NotNull IPrototypeService prototypeService)
    {
        // The caches map must be filled before DaoTxCache exists, because its global storage is
        // built over that same map. txCache wraps daoTxCache, so it is created last.
        initializeDaoCaches(prototypeService);
        daoTxCache = new DaoTxCache(txService, objectResolver);
        txCache = new ROTxCache(daoTxCache);
    }

    private void initializeDaoCaches(@NotNull IPrototypeService prototypeService)
    {
        Cache globalCache = CacheHelper.getOrCreateCache(GLOBAL_CACHE_NAME);
        caches.put(null, globalCache);

        Collection<String> prototypes = prototypeService.getPrototypeNames();
        for (String prototype : prototypes)
        {
            String cacheName = String.format(CACHE_NAME_TEMPLATE, prototype.toLowerCase());
            // Only prototypes whose cache is already configured get their own cache. All others
            // fall back to the global cache through the null key.
            if (CacheHelper.cacheExists(cacheName))
            {
                Cache cache = CacheHelper.getOrCreateCache(cacheName);
                caches.put(prototype, cache);
            }
        }
    }

    @Override
    public IDataObject get(SubterraURI uri)
    {
        // The lookup checks the read-only transaction context first and then the transactional
        // cache. A hit found there is also recorded in the context.
        IDataObject obj = (IDataObject) txCache.get(uri);
        if (SimpleProfiler.isEnabled())
        {
            // The probe name includes the identity hash, so counters from different
            // DataObjectCache instances stay separate.
            SimpleProfiler.probe("DataObjectCache." + System.identityHashCode(this), //
                    new Counter("gets", 1),//
                    new Counter("hits", obj != null ? 1 : 0), //
                    new Counter("misses", obj != null ? 0 : 1));
        }
        return obj;
    }

    @Override
    public void invalidateUri(SubterraURI uri)
    {
        txCache.remove(uri);
    }

    @Override
    public void invalidateUriInGlobalCache(SubterraURI uri)
    {
        txCache.removeFromGlobal(uri);
    }

    @Override
    public void put(IDataObject dao)
    {
        if (SimpleProfiler.isEnabled())
            SimpleProfiler.probe("DataObjectCache." + System.identityHashCode(this), new Counter("puts", 1));
        // The object's own id is the key, so a later get with the same URI finds it.
        txCache.put(dao.getId(), dao);
    }

    @Override
    public void invalidateAll()
    {
        txCache.removeAll();
    }

    /**
     * Transactions may create storage from several threads, so the increment is synchronized.
     * Post-increment makes the first name 0, then 1, and so on.
     */
    private synchronized String getNextTxCacheName()
    {
        return String.valueOf(txCacheId++);
    }

    /**
     * Cloning hands callers a private copy, so editing a returned object cannot alter the cached
     * one. Any cloning exception is rethrown unchecked.
     */
    private IDataObject cloneIfNeeded(IDataObject dao)
    {
        if (dao == null)
            return null;
        if (InternalROTxContext.isIn())
            // In a read-only transaction the cached object itself is returned; callers must not modify it.
            return dao;
        try
        {
            return DataObjectUtils.cloneDataObject(dao);
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private class DaoTxCache extends TransactionalCache
    {
        public DaoTxCache(ITransactionService txService, IObjectResolver objectResolver)
        {
            super(txService, objectResolver);
        }

        @Override
        protected ICache createGlobalStorage()
        {
            // The global storage shares the caches map built in the constructor. Passing false
            // makes its put skip the filtered cases.
            return new EHCacheStorage(caches, false);
        }

        @Override
        protected ICache createTransactionalStorage()
        {
            // For example, the fourth transactional storage created gets cache dao-tx-3,
            // configured from the dao-tx-template cache.
            String cacheName = TX_PREFIX + getNextTxCacheName();
            Cache cache = CacheHelper.getOrCreateCache(cacheName, TX_TEMPLATE_CACHE_NAME);

            // A single entry under the null key sends every key to this one cache, whatever its
            // prototype.
            Map<String, Cache> caches = Collections.singletonMap(null, cache);

            // With true, this transaction's storage accepts every put, including those the global
            // storage would skip.
            return new EHCacheStorage(caches, true);
        }

        @Override
        protected Object cloneIfNeeded(Object value)
        {
            return DataObjectCache.this.cloneIfNeeded((IDataObject) value);
        }

        public void registerLatestKnownRevision(@NotNull SubterraURI uri, @NotNull String revision)
        {
            // globalHandler comes from TransactionalCache. This method only exposes it to the
            // outer class.
            globalHandler.registerLatestKnownRevision(uri, revision);
        }
    }

    @Override
    public void registerLatestKnownRevision(@NotNull SubterraURI uri, @NotNull String revision)
    {
        daoTxCache.registerLatestKnownRevision(uri, revision);
    }

}
