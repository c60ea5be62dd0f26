/*
 * An access-ordered LinkedHashMap whose eviction hook caps it at maxSize; each public method holds
 * the cache's own monitor, and the name only shows up in toString.
 */
package com.cydevia.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Size-bounded in-memory cache that drops the least recently used entry when full. All methods
 * synchronize on the cache itself.
 */
public class SimpleCache
{
    @NotNull
    private final String name;
    @NotNull
    private final Map<Object, Object> map;

    public SimpleCache(@NotNull String name, final int maxSize)
    {
        this.name = name;
        // The final true orders entries by access, so get and put move a key to the end and the
        // eldest entry is the least recently used; contains does not count as a use.
        this.map = new LinkedHashMap<Object, Object>(16, 0.75f, true)
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
            {
                // Checked after each put: with maxSize 2, adding a third key gives size 3 > 2 and
                // drops the eldest entry.
                return size() > maxSize;
            }
        };
    }

    @Nullable
    public synchronized Object get(Object key)
    {
        return map.get(key);
    }

    public synchronized boolean contains(Object key)
    {
        return map.containsKey(key);
    }

    public synchronized void put(Object key, Object value)
    {
        map.put(key, value);
    }

    public synchronized void remove(Object key)
    {
        map.remove(key);
    }

    /**
     * Removes all entries.
     */
    public synchronized void purge()
    {
        map.clear();
    }

    @Override
    public synchronized String toString()
    {
        return "SimpleCache " + name + " (" + map.size() + " entries)";
    }
}
