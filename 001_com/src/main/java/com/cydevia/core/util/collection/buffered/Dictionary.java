package com.cydevia.core.util.collection.buffered;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A dictionary kept on disk in one folder (an {@link ObjectList64} of the strings in {@code strings} and
 * {@code strings.ix}); memory holds the indexes by hash code and the most recently used strings.
 * Thread safe.
 */
public class Dictionary implements IDictionary
{
    @NotNull
    private final ObjectList64 strings;

    /** Hash code of a string to the indexes of the strings with that hash code. */
    @NotNull
    private final Map<Integer, int[]> indexesByHash = new HashMap<Integer, int[]>();

    @NotNull
    private final Map<Integer, String> cache;

    /**
     * @param cacheSize number of strings kept in memory
     * @param create whether a missing folder is made; if not, a missing folder is an IllegalArgumentException
     * @param keepExisting whether the strings already in the folder are kept; if not, the dictionary starts empty
     * @throws UncheckedIOException if the files cannot be read
     */
    public Dictionary(@NotNull File dir, final int cacheSize, boolean create, boolean keepExisting)
    {
        if (!dir.isDirectory() && !create)
        {
            throw new IllegalArgumentException("No such folder: " + dir);
        }
        strings = new ObjectList64(new RAFStorageFactory(4, new File(dir, "strings.ix"), 0), new RAFStorageFactory(4, new File(dir,
                "strings"), 0));
        cache = new LinkedHashMap<Integer, String>(16, 0.75f, true)
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest)
            {
                return size() > cacheSize;
            }
        };
        if (!keepExisting)
        {
            strings.clear();
        }
        for (int i = 0; i < strings.size(); i++)
        {
            remember((String) strings.get(i), i);
        }
    }

    private void remember(@NotNull String value, int index)
    {
        int[] indexes = indexesByHash.get(value.hashCode());
        indexes = indexes == null ? new int[1] : Arrays.copyOf(indexes, indexes.length + 1);
        indexes[indexes.length - 1] = index;
        indexesByHash.put(value.hashCode(), indexes);
    }

    @Override
    public synchronized int add(@NotNull String value) throws IOException
    {
        int[] indexes = indexesByHash.get(value.hashCode());
        if (indexes != null)
        {
            for (int index : indexes)
            {
                if (value.equals(get(index)))
                {
                    return index;
                }
            }
        }
        try
        {
            strings.add(value);
        }
        catch (UncheckedIOException e)
        {
            throw e.getCause();
        }
        int index = strings.size() - 1;
        remember(value, index);
        cache.put(index, value);
        return index;
    }

    @NotNull
    @Override
    public synchronized String get(int index) throws IOException
    {
        String value = cache.get(index);
        if (value == null)
        {
            try
            {
                value = (String) strings.get(index);
            }
            catch (UncheckedIOException e)
            {
                throw e.getCause();
            }
            cache.put(index, value);
        }
        return value;
    }
}
