/*
 * Caches role collections per user and per context in two ehcache caches, one for roles of a
 * single context and one for roles combined with global roles. In each cache a user name maps to a
 * map from a context id, wrapped in a holder so a null id can be a key, to a versioned collection.
 * Readers fetch the user's map and read it under the map's own lock. Writers get or create the map
 * under the cache's lock, then add entries and put the map back into the cache under the map's
 * lock. Stored values are unmodifiable collections inside serializable holders.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.platform.internal.cache.CacheHelper;
import com.cydevia.platform.spi.security.IAuthenticationSource.IVersionedCollection;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SecurityServiceCache {

    /**
     * Pairs a role collection with its version; both fields are final and set once by the
     * constructor.
     */
    private static class SerializableVersionedCollection implements IVersionedCollection,
            Serializable {
        
        private static final long serialVersionUID = -6649540961738836395L;
        
        @NotNull
        private final Collection collection;
        private final long version;

        public SerializableVersionedCollection(@NotNull Collection collection, long version) {
            this.collection = collection;
            this.version = version;
        }

        @Override
        @NotNull
        public Collection getCollection() {
            return collection;
        }

        @Override
        public long getVersion() {
            return version;
        }
    }

    /**
     * Wraps a context id so that a null id can still be a key: the per-user maps are
     * ConcurrentHashMaps, which reject null keys, and putCachedNonCombinedRolesForUser accepts a
     * null context.
     */
    private static final class ContextIdHolder implements Serializable {
        private static final long serialVersionUID = 1L;

        public ContextIdHolder(@Nullable IContextId contextId) {
            this.contextId = contextId;
        }
        
        @Override
        public int hashCode() {
            // A null id hashes to 31 (31 * 1 + 0); otherwise the result is 31 plus the id's own
            // hash.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((contextId == null) ? 0 : contextId.hashCode());
            return result;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ContextIdHolder other = (ContextIdHolder) obj;
            // Two holders with null ids are equal, so the null context has exactly one entry per
            // user map.
            if (contextId == null) {
                if (other.contextId != null) {
                    return false;
                }
            } else if (!contextId.equals(other.contextId)) {
                return false;
            }
            return true;
        }
        
        /**
         * Read directly by the bulk lookup when it matches requested ids against cached entries.
         */
        public final IContextId contextId;
    }
    
    /**
     * Returns null both when the user has no map and when the map has no entry for this context.
     * The stored holder is returned as is, without the wrapping the bulk lookup applies.
     */
    @Nullable
    private static IVersionedCollection getCachedRolesForUser(@NotNull Cache cache, @NotNull String userName, @Nullable IContextId contextId) {
        Map<ContextIdHolder, IVersionedCollection> contextMap = (Map<ContextIdHolder, IVersionedCollection>) CacheHelper.get(cache, userName);
        if (contextMap != null) {
            // Locks the same map object that writers lock while they add entries and store the map
            // again.
            synchronized(contextMap) {
                return contextMap.get(new ContextIdHolder(contextId)); 
            }
        }
        return null;
    }
    
    /**
     * Scans every cached entry of the user and keeps those whose id was requested, passing each
     * value through SecurityService.wrap. Requested ids with no entry are left out of the result.
     * The result is empty when none match, and null only when the user has no map at all.
     */
    @Nullable
    private static Map<IContextId, IVersionedCollection> getCachedRolesForUser(@NotNull Cache cache, @NotNull String userName,
            @NotNull IContextId... contextIds) {
        Map<ContextIdHolder, IVersionedCollection> contextMap = (Map<ContextIdHolder, IVersionedCollection>) CacheHelper.get(cache, userName);
        if (contextMap != null) {
            
            Map<IContextId, IVersionedCollection> result = new HashMap<IContextId, IVersionedCollection>();
            // Turns the requested ids into a set so each cached entry is checked in one lookup;
            // duplicate ids collapse.
            Set<IContextId> contextIdsSet = new HashSet<IContextId>(Arrays.asList(contextIds));
            
            synchronized (contextMap) {
                for(Map.Entry<ContextIdHolder, IVersionedCollection> entry : contextMap.entrySet()) {
                    IContextId contextId = entry.getKey().contextId;
                    if (contextIdsSet.contains(contextId)) {
                        result.put(contextId, SecurityService.wrap(entry.getValue()));
                    }
                }
            }
            return result;
        }
        return null;
    }
    
    @NotNull
    private static IVersionedCollection putCachedRolesForUser(@NotNull Cache cache, @NotNull String userName, @Nullable IContextId contextId,
            long version, @NotNull Collection roles) {

        // The version is stored exactly as given; only the collection is wrapped as unmodifiable.
        IVersionedCollection cachedCol = new SerializableVersionedCollection(Collections.unmodifiableCollection(roles), version);
        
        Map<ContextIdHolder, IVersionedCollection> contextMap = getOrCreateContextMap(cache, userName);
        synchronized(contextMap) {
            contextMap.put(new ContextIdHolder(contextId), cachedCol);
            // Stores the map again after each change, so the cache holds the updated map for the
            // user.
            CacheHelper.put(cache, userName, contextMap);
        }
        // The caller gets back the same holder that later single-context reads return.
        return cachedCol;
    }

    /**
     * The user's map is made and stored under the cache's lock, so two threads never store a map
     * each.
     */
    @NotNull
    private static Map<ContextIdHolder, IVersionedCollection> getOrCreateContextMap(@NotNull Cache cache, @NotNull String userName) {
        synchronized (cache) {
            Map<ContextIdHolder, IVersionedCollection> contextMap = (Map<ContextIdHolder, IVersionedCollection>) CacheHelper.get(cache, userName);
            if (contextMap == null) {
                // Stored in the cache at once, before any entry is added, so concurrent writers
                // for the same user share this map.
                contextMap = new ConcurrentHashMap<ContextIdHolder, IVersionedCollection>();
                CacheHelper.put(cache, userName, contextMap);
            }
            return contextMap;
        }
    }

    /**
     * Writes every entry of contextRoles under one lock of the user's map and stores the map in
     * the cache once. When global roles are given, each context's roles are merged with them and
     * the versions summed: context version 3 with global version 5 is stored as version 8. Each
     * value of the caller's map is replaced by the wrapped stored holder, and that same map is
     * returned.
     */
    @NotNull
    private static Map<IContextId, IVersionedCollection>  putCachedRolesForUser(@NotNull Cache cache, @NotNull String userName,
            @NotNull Map<IContextId, IVersionedCollection> contextRoles, @Nullable IVersionedCollection globalRoles) {
        
        Map<ContextIdHolder, IVersionedCollection> contextMap = getOrCreateContextMap(cache, userName);

        Collection<String> globalRolesCol = globalRoles != null ? globalRoles.getCollection() : null;
        
        synchronized(contextMap) {
            for (Map.Entry<IContextId, IVersionedCollection> entry : contextRoles.entrySet()) {
                IVersionedCollection roles = entry.getValue();
                final Collection<String> collection = roles.getCollection();
                long version = roles.getVersion();
                // For the non-combined path globalRoles is null, so each collection and version
                // are stored unchanged.
                if (globalRoles != null && globalRolesCol != null) {
                    version += globalRoles.getVersion();
                    // Adds the global roles into the collection the caller passed in, so that
                    // collection must accept additions.
                    collection.addAll(globalRolesCol);
                }
                IVersionedCollection cachedCol = new SerializableVersionedCollection(
                        Collections.unmodifiableCollection(collection), version);
                contextMap.put(new ContextIdHolder(entry.getKey()), cachedCol);
                // Requires the caller's map entries to support setValue.
                entry.setValue(SecurityService.wrap(cachedCol));
            }
            CacheHelper.put(cache, userName, contextMap);
            return contextRoles;
        }
    }
    
    @NotNull
    private static final String CONTEXT_CACHE_NAME = "ss-context";
    @NotNull
    private static final String COMBINED_CACHE_NAME = "ss-combined";
    
    /**
     * Every read and write of non-combined roles goes through this cache; combined roles use the
     * other cache.
     */
    @NotNull
    private final Cache contextRolesCache = CacheHelper.getOrCreateCache(CONTEXT_CACHE_NAME);
    @NotNull
    private final Cache combinedRolesCache = CacheHelper.getOrCreateCache(COMBINED_CACHE_NAME);
    
    /**
     * Accepts a null context id, which is looked up under its own null-holder key.
     */
    @Nullable
    public IVersionedCollection getCachedNonCombinedRolesForUser(@NotNull String userName, @Nullable IContextId contextId) {
        return getCachedRolesForUser(contextRolesCache, userName, contextId);
    }

    @Nullable
    public IVersionedCollection getCachedCombinedRolesForUser(@NotNull String userName, @NotNull IContextId contextId) {
        return getCachedRolesForUser(combinedRolesCache, userName, contextId);
    }
    
    @Nullable
    public Map<IContextId, IVersionedCollection> getCachedNonCombinedRolesForUser(@NotNull String userName, @NotNull IContextId... contextIds) {
        return getCachedRolesForUser(contextRolesCache, userName, contextIds);
    }

    @Nullable
    public Map<IContextId, IVersionedCollection> getCachedCombinedRolesForUser(@NotNull String userName, @NotNull IContextId... contextIds) {
        return getCachedRolesForUser(combinedRolesCache, userName, contextIds);
    }

    /**
     * Stores the collection and version unchanged, for the given context or the null context.
     */
    @NotNull
    public IVersionedCollection putCachedNonCombinedRolesForUser(@NotNull String userName,
            @Nullable IContextId contextId, long version, @NotNull Collection roles) {
        return putCachedRolesForUser(contextRolesCache, userName, contextId, version, roles);
    }

    @NotNull
    public IVersionedCollection putCachedCombinedRolesForUser(@NotNull String userName,
            @NotNull IContextId contextId, long version, @NotNull Collection roles) {
        return putCachedRolesForUser(combinedRolesCache, userName, contextId, version, roles);
    }

    /**
     * Passes no global roles, so each context's collection and version are stored as they are.
     */
    @NotNull
    public Map<IContextId, IVersionedCollection> putCachedNonCombinedRolesForUser(@NotNull String userName,
            @NotNull Map<IContextId, IVersionedCollection> contextRoles) {
        return putCachedRolesForUser(contextRolesCache, userName, contextRoles, null);
    }

    /**
     * Merges globalRoles into every context's collection before storing it, and sums their
     * versions.
     */
    public Map<IContextId, IVersionedCollection> putCachedCombinedRolesForUser(@NotNull String userName,
            @NotNull Map<IContextId, IVersionedCollection> contextRoles,
            @NotNull IVersionedCollection globalRoles) {
        return putCachedRolesForUser(combinedRolesCache, userName, contextRoles, globalRoles);
    }
}
