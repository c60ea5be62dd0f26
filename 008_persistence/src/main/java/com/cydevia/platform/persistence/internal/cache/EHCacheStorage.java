/*
 * Stores cache entries across several EHCache caches. The prototype named between "${" and "}" in
 * a SubterraURI key picks the cache; non-URI keys and unknown prototypes use the null-key cache.
 * Each operation's failure is logged, counted in DataObjectCache.errors and swallowed, and a
 * failed get returns null. When cacheEverything is false, put silently drops Revision objects and
 * anything written while history creation or attachment indexing runs on the current thread.
 */
package com.cydevia.platform.persistence.internal.cache;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.internal.cache.CacheHelper;
import com.cydevia.platform.spi.cache.ICache;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.index.impl.AttachmentIndexer;
import com.cydevia.subterra.index.impl.DBHistoryCreator;

import java.util.Map;

import net.sf.ehcache.Cache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ICache implementation with caching operations delegated
 * to multiple EHCache instances depending on the prototype
 * of the key's subterra uri.
 */
public class EHCacheStorage implements ICache
{
    private static Logger log = Logger.getLogger(EHCacheStorage.class);

    @NotNull
    private final Map<String, Cache> caches;

    private final boolean cacheEverything;

    public EHCacheStorage(@NotNull Map<String, Cache> caches, boolean cacheEverything)
    {
        this.caches = caches;
        this.cacheEverything = cacheEverything;
    }

    /**
     * This is a plain substring test on the service-specific part, not a comparison with the
     * parsed prototype.
     */
    private boolean isProto(Object key, String proto)
    {
        if (key instanceof SubterraURI && ((SubterraURI) key).getServiceSpecificPart().contains(proto))
        {
            return true;
        }
        return false;
    }

    @NotNull
    private Cache selectCache(Object key)
    {
        // The null-key entry is the fallback for keys that match no prototype cache.
        Cache globalCache = caches.get(null);
        Cache daoCache = null;
        if (key instanceof SubterraURI)
        {
            SubterraURI uri = (SubterraURI) key;
            String prototype = getPrototypeFromSubterraUri(uri);
            daoCache = caches.get(prototype);
        }
        return (Cache) ObjectUtils.notNull(daoCache == null ? globalCache : daoCache);
    }
    
    /**
     * For example, for the part "a/${Rev}b", "${" is found at 2, so the name starts at 4. "}" is
     * found at 7, which yields "Rev". If either marker is missing, the result is null, and null
     * selects the global cache.
     */
    @Nullable
    private String getPrototypeFromSubterraUri(@NotNull SubterraURI uri)
    {
        String prototype = null;
        String serviceSpecificPart = uri.getServiceSpecificPart();
        String prototypeStart = "${";
        int prototypeStartLength = prototypeStart.length();
        int startIndex = serviceSpecificPart.indexOf(prototypeStart);
        if (startIndex >= 0)
        {
            startIndex += prototypeStartLength;
            int endIndex = serviceSpecificPart.indexOf("}", startIndex);
            if (endIndex >= 0)
            {
                prototype = serviceSpecificPart.substring(startIndex, endIndex);
            }
        }
        return prototype;
    }
    
    @Override
    public Object get(Object key)
    {
        // The check runs only when assertions are enabled. Otherwise a null key goes on to
        // selectCache.
        assert key != null;
        try
        {
            return CacheHelper.get(selectCache(key), key);
        } catch (Exception e)
        {
            log.error("Can't get from cache the object for " + key, e);
            DataObjectCache.errors++;
            // A failed read is reported as a miss, so callers fall back to loading the object.
            return null;
        }
    }

    @Override
    public boolean contains(Object key)
    {
        // Presence is decided by a full get, so a failed lookup counts as absent.
        if(get(key) != null){
            return true;
        }
        return false;
    }

    @Override
    public void put(Object key, Object value)
    {
        // These filters apply only to global storage. Transactional storage is built with
        // cacheEverything true and stores all puts.
        if (!cacheEverything)
        {
            if (isProto(key, "objects:/default/${Revision}"))
                return;
            if (DBHistoryCreator.isRunningOnCurrentThread())
                return;
            if (AttachmentIndexer.isRunningOnCurrentThread())
                return;
        }
        try
        {
            CacheHelper.put(selectCache(key), key, value);
        } catch (Exception e)
        {
            log.error("Can't cache the object with key " + key, e);
            DataObjectCache.errors++;
        }
    }

    @Override
    public void remove(Object key)
    {
        try
        {
            CacheHelper.remove(selectCache(key), key);
        } catch (Exception e)
        {
            log.error("Can't invalidate the cache for key " + key, e);
            DataObjectCache.errors++;
        }
    }

    @Override
    public void removeAll()
    {
        // Each cache is cleared separately, so one failure is counted and the remaining caches are
        // still cleared.
        for (Cache cache : caches.values())
        {
            try
            {
                CacheHelper.removeAll(cache);
            } catch (Exception e)
            {
                log.error("Can't invalidate the cache " + cache.getName(), e);
                DataObjectCache.errors++;
            }
        }
    }
    

    
    @Override
    public void dispose()
    {
        // Every cache in the map is removed by name. For global storage, that includes the shared
        // dao-global and prototype caches.
        for (Cache cache : caches.values())
        {
            CacheHelper.removeCache(cache.getName());
        }
        
    }

}
