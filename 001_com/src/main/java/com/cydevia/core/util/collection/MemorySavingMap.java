/*
 * Stores entries in parallel arrays, keys[i] paired with values[i]. Each insertion or removal
 * replaces both arrays with copies one slot longer or shorter, so size is just the array length.
 * Lookups scan from the start. Insertion order is kept, since new keys are appended and removal
 * shifts later slots down. The entry set view and its iterator read the live arrays, and iterator
 * removal uses the same removeAt as remove.
 */
package com.cydevia.core.util.collection;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Map for a few entries, kept in two arrays that grow one slot at a time and searched linearly.
 * It needs far less memory than a HashMap when there are many small maps. Not thread safe.
 */
public class MemorySavingMap<K, V> extends AbstractMap<K, V>
{
    /**
     * Kept the same length as values by every mutator; neither array holds spare slots.
     */
    private Object[] keys = new Object[0];
    private Object[] values = new Object[0];

    /**
     * Objects.equals lets a null key be found like any other; put keeps keys distinct, so at most
     * one slot matches.
     */
    private int indexOf(Object key)
    {
        for (int i = 0; i < keys.length; i++)
        {
            if (Objects.equals(keys[i], key))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int size()
    {
        return keys.length;
    }

    @Override
    public boolean containsKey(Object key)
    {
        return indexOf(key) >= 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key)
    {
        int i = indexOf(key);
        // A null result means either a missing key or a key mapped to null; containsKey tells them
        // apart.
        return i >= 0 ? (V) values[i] : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V put(K key, V value)
    {
        int i = indexOf(key);
        if (i >= 0)
        {
            V old = (V) values[i];
            values[i] = value;
            return old;
        }
        // Each new key costs a full copy of both arrays: adding a third entry copies two slots
        // into arrays of length three.
        keys = Arrays.copyOf(keys, keys.length + 1);
        values = Arrays.copyOf(values, values.length + 1);
        keys[keys.length - 1] = key;
        values[values.length - 1] = value;
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V remove(Object key)
    {
        int i = indexOf(key);
        if (i < 0)
        {
            return null;
        }
        V old = (V) values[i];
        removeAt(i);
        return old;
    }

    @Override
    public void clear()
    {
        keys = new Object[0];
        values = new Object[0];
    }

    /**
     * Copies the slots before i unchanged and shifts later ones down by one: removing index 1 of
     * [a, b, c] copies a, then c into index 1, giving [a, c].
     */
    private void removeAt(int i)
    {
        Object[] newKeys = new Object[keys.length - 1];
        Object[] newValues = new Object[values.length - 1];
        System.arraycopy(keys, 0, newKeys, 0, i);
        System.arraycopy(values, 0, newValues, 0, i);
        System.arraycopy(keys, i + 1, newKeys, i, keys.length - i - 1);
        System.arraycopy(values, i + 1, newValues, i, values.length - i - 1);
        keys = newKeys;
        values = newValues;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return new AbstractSet<Map.Entry<K, V>>()
        {
            @Override
            public int size()
            {
                return keys.length;
            }

            @Override
            public Iterator<Map.Entry<K, V>> iterator()
            {
                return new Iterator<Map.Entry<K, V>>()
                {
                    private int next = 0;
                    // Set by next and cleared by remove, so remove is allowed once per returned
                    // entry.
                    private boolean canRemove = false;

                    @Override
                    public boolean hasNext()
                    {
                        return next < keys.length;
                    }

                    @Override
                    public Map.Entry<K, V> next()
                    {
                        if (!hasNext())
                        {
                            throw new NoSuchElementException();
                        }
                        canRemove = true;
                        return new Entry(next++);
                    }

                    @Override
                    public void remove()
                    {
                        if (!canRemove)
                        {
                            throw new IllegalStateException();
                        }
                        canRemove = false;
                        // After removeAt the following element shifts into slot next - 1, so
                        // stepping next back makes the next call return it instead of skipping it.
                        removeAt(--next);
                    }
                };
            }
        };
    }

    /**
     * Entry reading and writing the slot it was created for.
     */
    private final class Entry implements Map.Entry<K, V>
    {
        /**
         * A slot position, not a key; reads and writes go to whatever the arrays hold there at the
         * time of the call.
         */
        private final int index;

        Entry(int index)
        {
            this.index = index;
        }

        @Override
        @SuppressWarnings("unchecked")
        public K getKey()
        {
            return (K) keys[index];
        }

        @Override
        @SuppressWarnings("unchecked")
        public V getValue()
        {
            return (V) values[index];
        }

        @Override
        @SuppressWarnings("unchecked")
        public V setValue(V value)
        {
            V old = (V) values[index];
            values[index] = value;
            return old;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof Map.Entry))
            {
                return false;
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            return Objects.equals(getKey(), e.getKey()) && Objects.equals(getValue(), e.getValue());
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
        }
    }
}
