/*
 * Tracks pending custom-property edits by location and property name. Set values live in theCache
 * and deleted names in removed, and modify and remove each take the key out of the other
 * collection, so a key sits in at most one of them. contains reports a name when it was either set
 * or deleted, so callers can tell a cached deletion from a property never touched. The
 * location-based queries scan every key and compare locations.
 */
package com.cydevia.platform.internal.service.repository.cache;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Cache for custom properties of the modified files
 * 
 */
public class PropertyCache implements IPropertyCache {
    /**
     * Maps a CacheKey to its pending String value. A null content is stored as a null value.
     */
    private Map theCache;
    /**
     * CacheKeys of properties deleted through remove. A later modify of the same key takes it out
     * again.
     */
    private Set removed;

    public PropertyCache() {
        theCache = new HashMap();
        removed = new HashSet();
    }

    public boolean contains(ILocation loc, String propName) {
        // The true folder flag does not affect the lookup, since CacheKey equality ignores
        // isFolder. The same holds in get.
        CacheKey key = new CacheKey(loc, propName, true);
        // Also true for a removed key, while get then returns null for it.
        if (!theCache.containsKey(key) && !removed.contains(key)) {
            return false;
        }
        return true;
    }

    public void modify(ILocation loc, String propName, String content, boolean isFolder) {
        CacheKey key = new CacheKey(loc, propName, isFolder);
        removed.remove(key);
        theCache.put(key, content);
    }

    public void remove(ILocation loc, String propName, boolean isFolder) {
        CacheKey key = new CacheKey(loc, propName, isFolder);
        theCache.remove(key);
        removed.add(key);
    }

    @Override
    public void clearAllFor(ILocation loc) {
        // Entries are deleted through the iterator, which is how a HashMap can be changed during
        // iteration without ConcurrentModificationException.
        Iterator iter = theCache.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry element = (Map.Entry) iter.next();
            ICacheKey key = (ICacheKey) element.getKey();
            if (loc.equals(key.location())) {
                iter.remove();
            }
        }

        iter = removed.iterator();
        while (iter.hasNext()) {
            ICacheKey key = (ICacheKey) iter.next();
            if (loc.equals(key.location())) {
                iter.remove();
            }
        }
    }

    public String get(ILocation loc, String propName) {
        return (String) theCache.get(new CacheKey(loc, propName, true));
    }

    public boolean isEmpty() {
        if (theCache.isEmpty() && removed.isEmpty()) {
            return true;
        }
        return false;
    }

    public Collection getModifiedKeys() {
        // Returns the live key set, not a copy. Removing from it removes the mapping, and later
        // modify calls show up in it.
        return theCache.keySet();
    }

    public Collection getRemovedKeys() {
        // Also the live set rather than a copy.
        return removed;
    }

    /**
     * Identifies a property by location and name. isFolder is carried along for readers of the key
     * collections but takes no part in equals or hashCode, so the same name at the same location
     * is one key whatever the flag.
     */
    private static class CacheKey implements ICacheKey {
        final public ILocation location;
        final public String key;
        private final boolean isFolder;

        @SuppressWarnings("hiding")
        public CacheKey(ILocation loc, String key, boolean isFolder) {
            // Only checked when assertions are enabled.
            assert loc != null && key != null;

            location = loc;
            this.key = key;
            this.isFolder = isFolder;
        }

        public ILocation location() {
            return location;
        }

        public String key() {
            return key;
        }

        public boolean isFolder() {
            return isFolder;
        }

        @Override
        public int hashCode() {
            // Hashes the location's path and the property name. isFolder is left out, as in
            // equals.
            return location.getLocationPath().hashCode() + 11 * key.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CacheKey) {
                CacheKey other = (CacheKey) obj;
                if (other.key.equals(key) && other.location.equals(location)) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "[key = " + key + ", path = " + location.getLocationPath() + "]";
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean hasChanges(final ILocation loc) {
        assert loc != null;
        // Merges both key sets into a new set, so one loop covers set and deleted properties
        // without touching theCache or removed.
        Set keys = new HashSet(theCache.keySet());
        keys.addAll(removed);
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            ICacheKey key = (ICacheKey) iter.next();
            if (loc.equals(key.location())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return collection of changed keys ({@link String}).
     */
    @Override
    public Collection getModifiedKeys(ILocation loc) {
        return getKeys(getModifiedKeys(), loc);
    }

    /**
     * @return collection of removed keys ({@link String}).
     */
    @Override
    public Collection getRemovedKeys(ILocation loc) {
        return getKeys(getRemovedKeys(), loc);
    }

    /**
     * Collects the property names, not the CacheKeys, of keys whose location equals loc, into a
     * new set the caller may change.
     */
    private Collection getKeys(Collection keys, ILocation loc) {
        Set result = new HashSet();
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            ICacheKey key = (ICacheKey) iter.next();
            if (loc.equals(key.location())) {
                result.add(key.key());
            }

        }
        return result;
    }
}
