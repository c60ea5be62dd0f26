/*
 * Wraps a map so each call runs while holding this wrapper's monitor; the key, value and entry
 * views are copies made under the lock, so iterating them needs no lock and changes to them do not
 * reach the backing map.
 */
package com.cydevia.core.util.collection.buffered;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A map whose every call holds the lock of this map over the backing map (e.g. an {@link ObjectHashMap},
 * whose wakeup and sleep callers do through {@link #getBackingMap()}). The views are snapshots.
 */
public class SynchronizedMap<K, V> implements Map<K, V>
{
    @NotNull
    private final Map<K, V> backingMap;

    public SynchronizedMap(@NotNull Map<K, V> backingMap)
    {
        this.backingMap = backingMap;
    }

    /**
     * Calls on the returned map bypass this wrapper's monitor; a caller who needs them exclusive
     * with the other methods must synchronize on this wrapper.
     */
    @NotNull
    public Map<K, V> getBackingMap()
    {
        return backingMap;
    }

    @Override
    public synchronized int size()
    {
        return backingMap.size();
    }

    @Override
    public synchronized boolean isEmpty()
    {
        return backingMap.isEmpty();
    }

    @Override
    public synchronized boolean containsKey(Object key)
    {
        return backingMap.containsKey(key);
    }

    @Override
    public synchronized boolean containsValue(Object value)
    {
        return backingMap.containsValue(value);
    }

    @Override
    public synchronized V get(Object key)
    {
        return backingMap.get(key);
    }

    @Override
    public synchronized V put(K key, V value)
    {
        return backingMap.put(key, value);
    }

    @Override
    public synchronized V remove(Object key)
    {
        return backingMap.remove(key);
    }

    @Override
    public synchronized void putAll(@NotNull Map<? extends K, ? extends V> m)
    {
        backingMap.putAll(m);
    }

    @Override
    public synchronized void clear()
    {
        backingMap.clear();
    }

    @NotNull
    @Override
    public synchronized Set<K> keySet()
    {
        return new HashSet<K>(backingMap.keySet());
    }

    @NotNull
    @Override
    public synchronized Collection<V> values()
    {
        return new ArrayList<V>(backingMap.values());
    }

    @NotNull
    @Override
    public synchronized Set<Entry<K, V>> entrySet()
    {
        // Copying into a HashMap detaches the entries too: setValue on them changes only the copy.
        return new HashMap<K, V>(backingMap).entrySet();
    }

    @Override
    public synchronized boolean equals(Object o)
    {
        // Compares the backing map's content with o, so a wrapper equals any map with the same
        // entries; the identity check answers o == this without consulting the backing map.
        return o == this || backingMap.equals(o);
    }

    @Override
    public synchronized int hashCode()
    {
        return backingMap.hashCode();
    }

    @Override
    public synchronized String toString()
    {
        return backingMap.toString();
    }
}
