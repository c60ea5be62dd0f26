package com.cydevia.core.util.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collection helpers.
 */
public final class CollectionsUtil
{
    private CollectionsUtil()
    {
    }

    /**
     * Iterator whose {@link #remove()} is refused.
     */
    public abstract static class ReadOnlyIterator<T> implements Iterator<T>
    {
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("read-only iterator");
        }
    }

    /**
     * Map entry whose {@link #setValue(Object)} is refused.
     */
    public abstract static class ReadOnlyMapEntry<K, V> implements Map.Entry<K, V>
    {
        @Override
        public V setValue(V value)
        {
            throw new UnsupportedOperationException("read-only map entry");
        }
    }

    /**
     * The first element in iteration order, or null for a null or empty collection.
     */
    @Nullable
    public static <T> T getFirst(@Nullable Collection<T> collection)
    {
        if (collection == null || collection.isEmpty())
        {
            return null;
        }
        return collection.iterator().next();
    }

    /**
     * For a value that may be a single object or a collection of them: the first element of a
     * collection (null when empty), or the value itself.
     */
    @Nullable
    public static Object getFirst(@Nullable Object value)
    {
        return value instanceof Collection ? getFirst((Collection<?>) value) : value;
    }

    /**
     * Cuts the list into consecutive parts of at most maxSize elements, e.g. 5 elements with
     * maxSize 2 give parts of 2, 2 and 1.
     */
    @NotNull
    public static <T> List<List<T>> splitList(@NotNull List<T> list, int maxSize)
    {
        List<List<T>> parts = new ArrayList<List<T>>();
        for (int from = 0; from < list.size(); from += maxSize)
        {
            parts.add(new ArrayList<T>(list.subList(from, Math.min(from + maxSize, list.size()))));
        }
        return parts;
    }

    /**
     * The comma separated items of the text, trimmed, without empty ones; null gives an empty
     * list.
     */
    @NotNull
    public static List<String> fromString(@Nullable String text)
    {
        List<String> items = new ArrayList<String>();
        if (text != null)
        {
            for (String item : text.split(","))
            {
                item = item.trim();
                if (!item.isEmpty())
                {
                    items.add(item);
                }
            }
        }
        return items;
    }
}
