package com.cydevia.cluster.store;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entries kept at a cluster location, by key. Values may be null; tryPut claims a key for the first
 * writer only. With auto clean-up on, entries older than a given age are dropped.
 */
public class ClusterMapStore<V> extends AbstractMap<String, V>
{
    /**
     * A value and the time it was written.
     */
    private static final class Item<V>
    {
        @Nullable
        final V value;

        final long written = System.currentTimeMillis();

        Item(@Nullable V value)
        {
            this.value = value;
        }
    }

    @NotNull
    private final ConcurrentMap<String, Item<V>> items = new ConcurrentHashMap<String, Item<V>>();

    /**
     * Negative while auto clean-up is off.
     */
    private volatile long maxAgeMillis = -1;

    private volatile long periodMillis;

    private volatile long lastCleanup;

    /**
     * Puts the value only if the key holds no entry yet, in one step.
     *
     * @return true if this call put it, false if the key was already taken (by any value, null too)
     */
    public boolean tryPut(@NotNull String key, @Nullable V value)
    {
        cleanUp();
        return items.putIfAbsent(key, new Item<V>(value)) == null;
    }

    /**
     * From now on, entries older than maxAge (counted from their last write) are removed; the store
     * looks for them when it is used, at most once per period.
     */
    public void setAutoCleanupEntries(long maxAge, long period, @NotNull TimeUnit unit)
    {
        periodMillis = unit.toMillis(period);
        maxAgeMillis = unit.toMillis(maxAge);
    }

    private void cleanUp()
    {
        long maxAge = maxAgeMillis;
        long now = System.currentTimeMillis();
        if (maxAge < 0 || now - lastCleanup < periodMillis)
        {
            return;
        }
        lastCleanup = now;
        items.values().removeIf(item -> now - item.written > maxAge);
    }

    @Override
    @Nullable
    public V get(Object key)
    {
        cleanUp();
        Item<V> item = items.get(key);
        return item != null ? item.value : null;
    }

    @Override
    @Nullable
    public V put(@NotNull String key, @Nullable V value)
    {
        cleanUp();
        Item<V> old = items.put(key, new Item<V>(value));
        return old != null ? old.value : null;
    }

    @Override
    @Nullable
    public V remove(Object key)
    {
        Item<V> old = items.remove(key);
        return old != null ? old.value : null;
    }

    /**
     * A live view: its iterator's remove deletes the entry from the store, and it does not fail
     * when the store changes meanwhile.
     */
    @Override
    @NotNull
    public Set<Map.Entry<String, V>> entrySet()
    {
        cleanUp();
        return new AbstractSet<Map.Entry<String, V>>()
        {
            @Override
            public Iterator<Map.Entry<String, V>> iterator()
            {
                Iterator<Map.Entry<String, Item<V>>> it = items.entrySet().iterator();
                return new Iterator<Map.Entry<String, V>>()
                {
                    @Override
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<String, V> next()
                    {
                        Map.Entry<String, Item<V>> entry = it.next();
                        return new AbstractMap.SimpleImmutableEntry<String, V>(entry.getKey(), entry.getValue().value);
                    }

                    @Override
                    public void remove()
                    {
                        it.remove();
                    }
                };
            }

            @Override
            public int size()
            {
                return items.size();
            }
        };
    }
}
