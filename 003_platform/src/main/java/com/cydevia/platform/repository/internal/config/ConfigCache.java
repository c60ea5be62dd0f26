/*
 * Caches IConfig objects by key in a transactional cache, while a LocationsHandler records which
 * locations each key was built from so that a change at a location can evict every dependent key.
 * Listeners are kept per key in key2Listeners. invalidateLocationFireListeners evicts while
 * holding the cache lock, then notifies each affected key's listeners after releasing it. A Key's
 * listeners must be IConfigListener and a UserKey's listeners IUserConfigListener, because
 * notification casts by key type.
 */
package com.cydevia.platform.repository.internal.config;

import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.repository.config.IBaseConfigListener;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IConfigListener;
import com.cydevia.platform.repository.config.IUserConfigListener;
import com.cydevia.platform.spi.cache.TransactionalCache;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ConfigCache implements IConfigCache {

    @NotNull
    private   Logger             log = Logger.getLogger(ConfigCache.class);
    private TransactionalCache cache;
    /**
     * Holds only the key-to-location registrations; the values themselves live in cache.
     */
    private LocationsHandler handler;
    /**
     * Maps each BaseKey to a HashSet of listeners. A set is created on the first add and removed
     * from the map once it becomes empty.
     */
    private Map key2Listeners = new HashMap();

    public ConfigCache(ITransactionService txService, IObjectResolver objectResolver) {
        cache = new TransactionalCache(txService, objectResolver);
        handler = new LocationsHandler();
    }

    public synchronized IConfig get(BaseKey key) { return (IConfig) cache.get(key); }

    public void removeKey(BaseKey key) {
        if (log.isDebugEnabled())
            log.debug("removeKey: " + key);
        cache.remove(key);
    }

    /**
     * Evicts the same keys as invalidateLocationFireListeners but notifies no listeners.
     */
    public synchronized void invalidateLocation(ILocation loc) {
        Set keys = handler.getKeysAffectedByLocation(loc);
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            BaseKey key = (BaseKey) iter.next();
            removeKey(key);
        }
    }

    public synchronized void put(BaseKey key, Collection locations, IConfig config) {
        if (log.isDebugEnabled())
            log.debug("put: key " + key +
                       ", config " + config +
                       ", locations " + locations);
        cache.put(key, config);
        // Registering the same key again for the same location keeps a single entry, because the
        // location tree skips keys equal to one it already holds.
        handler.registerKey(key, locations);
    }

    public synchronized void invalidateAll() {
        // Clears cached values only; location registrations and listeners stay in place.
        cache.removeAll();
    }

    public void invalidateLocationFireListeners(ILocation loc) {
        if (log.isDebugEnabled())
            log.debug("invalidateLocationFireListeners: " + loc);

        // collect list of affected keys
        Set keys;
        // The lock covers only the lookup and the eviction. The returned set is an unmodifiable
        // snapshot, so it can still be iterated after the lock is released.
        synchronized (this) {
            keys = handler.getKeysAffectedByLocation(loc);
            // remove keys from cache
            for (Iterator iter = keys.iterator(); iter.hasNext();) {
                BaseKey key = (BaseKey) iter.next();
                removeKey(key);
            }
        }
        // fire listeners outside synchronized block
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            BaseKey key = (BaseKey) iter.next();
            Set listenersSet = getListenersForKey(key, false);
            if (listenersSet != null) {
                List listeners;
                synchronized (listenersSet) {
                    // Copying the set under its own lock lets a listener add or remove listeners
                    // during notification without disturbing this loop.
                    listeners = new ArrayList(listenersSet);
                }
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    IBaseConfigListener listener = (IBaseConfigListener) iterator.next();
                    fireConfigurationChange(key, listener);
                }
            }
        }

    }

    /**
     * Chooses the callback by key type: a UserKey passes its userId, and a Key passes its prefix
     * and contextId. Any other BaseKey subtype gets no call, and a listener of the wrong interface
     * causes a ClassCastException.
     */
    private void fireConfigurationChange(BaseKey baseKey, IBaseConfigListener listener) {
        if (baseKey instanceof UserKey) {
            UserKey userKey = (UserKey)baseKey;
            IUserConfigListener userConfigListener = (IUserConfigListener) listener;
            userConfigListener.configurationChanged(baseKey.configId, userKey.userId);
        } else if (baseKey instanceof Key) {
            Key key = (Key)baseKey;
            IConfigListener configListener = (IConfigListener)listener;
            configListener.configurationChanged(baseKey.configId, key.prefix, key.contextId);
        }
    }

    public void addKeyListener(BaseKey key, IBaseConfigListener listener) {
        // Locks key2Listeners before the listener set, the same order removeKeyListener uses.
        synchronized (key2Listeners) {
            Set listeners = getListenersForKey(key, true);
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    public void removeKeyListener(BaseKey key, IBaseConfigListener listener) {
        synchronized (key2Listeners) {
            Set listeners = getListenersForKey(key, false);
            if (listeners == null) {
                return;
            }
            synchronized (listeners) {
                listeners.remove(listener);
                // Dropping the empty set lets later notifications skip this key; a later add
                // creates a fresh set.
                if (listeners.isEmpty()) {
                    key2Listeners.remove(key);
                }
            }
        }
    }

    /**
     * Returns null when the key has no set and create is false; otherwise it returns the existing
     * set or stores and returns a new one.
     */
    private Set getListenersForKey(BaseKey key, boolean create) {
        synchronized (key2Listeners) {
                Set listeners = (Set) key2Listeners.get(key);
                if (listeners == null && create) {
                        listeners = new HashSet();
                        key2Listeners.put(key, listeners);
                }
                return listeners;
        }
    }

}
