package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.IDisposable;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A map of serializable keys and values kept on disk in one folder: every put and remove appends a
 * record (length, kind, key and value, serialized) to the file {@code map.bin}, and the keys with the
 * positions of their values are read into memory when the map is first used after waking up.
 * <p>
 * The map is awake after construction. {@link #sleep()} closes the file and drops the keys from memory,
 * first rewriting the file when replaced and removed entries take more room than the live ones;
 * {@link #wakeup()} opens it again. Access while asleep throws IllegalStateException. Not thread safe:
 * {@link #synchronizedMap()} gives a locked view.
 */
public class ObjectHashMap<K, V> extends AbstractMap<K, V> implements IDisposable
{
    private static final String FILE_NAME = "map.bin";

    private static final byte KIND_REMOVE = 0;

    private static final byte KIND_PUT = 1;

    /** Garbage below this many bytes is never worth a rewrite. */
    private static final long MIN_GARBAGE_TO_COMPACT = 64 * 1024;

    @NotNull
    private final RAFStorageFactory storageFactory;

    private final int initialCapacity;

    @Nullable
    private final Map<Object, Object> valueCache;

    @Nullable
    private final ClassLoader keyClassLoader;

    @Nullable
    private final ClassLoader valueClassLoader;

    @Nullable
    private RAFStorage storage;

    /** Key to the position of its put record; null until read after a wakeup. */
    @Nullable
    private Map<K, Long> positions;

    private long liveBytes;

    private long garbageBytes;

    private boolean disposed;

    /**
     * Opens (or creates) the map in the given folder; the map is awake afterwards.
     *
     * @param initialCapacity expected number of keys (0: a default)
     * @param cacheSize number of values kept read in memory (0: every get reads the file)
     * @param keyClassLoader loads the classes of the stored keys (null: the default)
     * @param valueClassLoader loads the classes of the stored values (null: the default)
     * @param bufferKilobytes size of the file's read buffer in kilobytes
     * @param create whether a missing folder is made; if not, a missing folder is an IllegalArgumentException
     * @throws UncheckedIOException if the file cannot be opened
     */
    public ObjectHashMap(@NotNull File dir, int initialCapacity, final int cacheSize, @Nullable ClassLoader keyClassLoader,
            @Nullable ClassLoader valueClassLoader, int bufferKilobytes, boolean create)
    {
        if (!dir.isDirectory() && !create)
        {
            throw new IllegalArgumentException("No such folder: " + dir);
        }
        this.storageFactory = new RAFStorageFactory(bufferKilobytes, new File(dir, FILE_NAME), 0);
        this.initialCapacity = initialCapacity > 0 ? initialCapacity : 16;
        this.valueCache = cacheSize <= 0 ? null : new LinkedHashMap<Object, Object>(16, 0.75f, true)
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
            {
                return size() > cacheSize;
            }
        };
        this.keyClassLoader = keyClassLoader;
        this.valueClassLoader = valueClassLoader;
        try
        {
            wakeup();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return a view of this map that locks every call
     */
    @NotNull
    public SynchronizedMap<K, V> synchronizedMap()
    {
        return new SynchronizedMap<K, V>(this);
    }

    /**
     * Opens the file; nothing happens when the map is awake.
     */
    public void wakeup() throws IOException
    {
        if (disposed)
        {
            throw new IllegalStateException("The map of " + storageFactory.getFile() + " was disposed");
        }
        if (storage == null)
        {
            storage = storageFactory.open();
        }
    }

    /**
     * Rewrites the file if it holds more garbage than live entries, then closes it; nothing happens when
     * the map sleeps.
     */
    public void sleep()
    {
        if (storage == null)
        {
            return;
        }
        try
        {
            if (positions != null && garbageBytes > liveBytes && garbageBytes > MIN_GARBAGE_TO_COMPACT)
            {
                compact();
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        finally
        {
            close();
        }
    }

    /**
     * Closes the file for good.
     */
    @Override
    public void dispose()
    {
        close();
        disposed = true;
    }

    private void close()
    {
        try
        {
            if (storage != null)
            {
                storage.close();
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        finally
        {
            storage = null;
            positions = null;
            if (valueCache != null)
            {
                valueCache.clear();
            }
        }
    }

    /**
     * Reads every record of the file.
     *
     * @throws IllegalStateException if a record is corrupted
     */
    public void check()
    {
        positions = null;
        for (K key : positions().keySet())
        {
            readValue(positions().get(key));
        }
    }

    @NotNull
    private Map<K, Long> positions()
    {
        if (storage == null)
        {
            throw new IllegalStateException("The map sleeps: call wakeup() first (" + storageFactory.getFile() + ")");
        }
        if (positions == null)
        {
            try
            {
                positions = readPositions();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return positions;
    }

    /**
     * A record cut short at the end of the file (an interrupted write) is dropped.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    private Map<K, Long> readPositions() throws IOException
    {
        Map<K, Long> result = new HashMap<K, Long>(initialCapacity);
        liveBytes = 0;
        garbageBytes = 0;
        long length = storage.length();
        long position = 0;
        while (position < length)
        {
            if (position + 4 > length || position + 4 + storage.readInt(position) > length)
            {
                storage.setLength(position);
                break;
            }
            int recordLength = storage.readInt(position);
            if (recordLength < 5)
            {
                throw new IllegalStateException("Corrupted record at " + position + " in " + storageFactory.getFile());
            }
            byte[] head = new byte[5];
            storage.read(position + 4, head, 0, 5);
            int keyLength = Serialization.getInt(head, 1);
            if (keyLength < 0 || keyLength > recordLength - 5 || (head[0] != KIND_PUT && head[0] != KIND_REMOVE))
            {
                throw new IllegalStateException("Corrupted record at " + position + " in " + storageFactory.getFile());
            }
            byte[] keyBytes = new byte[keyLength];
            storage.read(position + 9, keyBytes, 0, keyLength);
            K key = (K) Serialization.fromBytes(keyBytes, keyClassLoader);
            Long previous = head[0] == KIND_PUT ? result.put(key, position) : result.remove(key);
            if (previous != null)
            {
                long previousLength = 4 + storage.readInt(previous);
                liveBytes -= previousLength;
                garbageBytes += previousLength;
            }
            if (head[0] == KIND_PUT)
            {
                liveBytes += 4 + recordLength;
            }
            else
            {
                garbageBytes += 4 + recordLength;
            }
            position += 4 + recordLength;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private V readValue(long position)
    {
        if (valueCache != null && valueCache.containsKey(position))
        {
            return (V) valueCache.get(position);
        }
        try
        {
            int recordLength = storage.readInt(position);
            byte[] record = new byte[recordLength];
            storage.read(position + 4, record, 0, recordLength);
            int keyLength = Serialization.getInt(record, 1);
            byte[] valueBytes = new byte[recordLength - 5 - keyLength];
            System.arraycopy(record, 5 + keyLength, valueBytes, 0, valueBytes.length);
            V value = (V) Serialization.fromBytes(valueBytes, valueClassLoader);
            if (valueCache != null)
            {
                valueCache.put(position, value);
            }
            return value;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private long append(byte kind, @NotNull Object key, @Nullable Object value) throws IOException
    {
        byte[] keyBytes = Serialization.toBytes(key);
        byte[] valueBytes = kind == KIND_PUT ? Serialization.toBytes(value) : new byte[0];
        byte[] record = new byte[9 + keyBytes.length + valueBytes.length];
        Serialization.putInt(record, 0, record.length - 4);
        record[4] = kind;
        Serialization.putInt(record, 5, keyBytes.length);
        System.arraycopy(keyBytes, 0, record, 9, keyBytes.length);
        System.arraycopy(valueBytes, 0, record, 9 + keyBytes.length, valueBytes.length);
        long position = storage.length();
        storage.write(position, record, 0, record.length);
        if (kind == KIND_PUT)
        {
            liveBytes += record.length;
        }
        else
        {
            garbageBytes += record.length;
        }
        return position;
    }

    private void dropRecord(long position) throws IOException
    {
        long length = 4 + storage.readInt(position);
        liveBytes -= length;
        garbageBytes += length;
        if (valueCache != null)
        {
            valueCache.remove(position);
        }
    }

    private void compact() throws IOException
    {
        File file = storageFactory.getFile();
        File copy = new File(file.getPath() + ".compact");
        Map<K, Long> moved = new HashMap<K, Long>(initialCapacity);
        long target = 0;
        try (RAFStorage out = storageFactory.open(copy))
        {
            out.setLength(0);
            for (Map.Entry<K, Long> entry : positions.entrySet())
            {
                byte[] record = new byte[4 + storage.readInt(entry.getValue())];
                storage.read(entry.getValue(), record, 0, record.length);
                out.write(target, record, 0, record.length);
                moved.put(entry.getKey(), target);
                target += record.length;
            }
        }
        storage.close();
        storage = null;
        if (!copy.renameTo(file) && !(file.delete() && copy.renameTo(file)))
        {
            storage = storageFactory.open();
            throw new IOException("Unable to replace " + file + " by " + copy);
        }
        storage = storageFactory.open();
        positions = moved;
        liveBytes = target;
        garbageBytes = 0;
        if (valueCache != null)
        {
            valueCache.clear();
        }
    }

    @Override
    public int size()
    {
        return positions().size();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return positions().containsKey(key);
    }

    @Override
    public V get(Object key)
    {
        Long position = positions().get(key);
        return position != null ? readValue(position) : null;
    }

    @Override
    public V put(@NotNull K key, V value)
    {
        Map<K, Long> map = positions();
        Long previous = map.get(key);
        V previousValue = previous != null ? readValue(previous) : null;
        try
        {
            if (previous != null)
            {
                dropRecord(previous);
            }
            map.put(key, append(KIND_PUT, key, value));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return previousValue;
    }

    @Override
    public V remove(Object key)
    {
        Map<K, Long> map = positions();
        Long previous = map.get(key);
        if (previous == null)
        {
            return null;
        }
        V previousValue = readValue(previous);
        try
        {
            dropRecord(previous);
            append(KIND_REMOVE, key, null);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        map.remove(key);
        return previousValue;
    }

    @Override
    public void clear()
    {
        Map<K, Long> map = positions();
        try
        {
            storage.setLength(0);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        map.clear();
        liveBytes = 0;
        garbageBytes = 0;
        if (valueCache != null)
        {
            valueCache.clear();
        }
    }

    /**
     * A view over a snapshot of the keys that reads each value when its entry is reached.
     */
    @NotNull
    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return new AbstractSet<Map.Entry<K, V>>()
        {
            @Override
            public int size()
            {
                return ObjectHashMap.this.size();
            }

            @NotNull
            @Override
            public Iterator<Map.Entry<K, V>> iterator()
            {
                final List<K> keys = new ArrayList<K>(positions().keySet());
                return new Iterator<Map.Entry<K, V>>()
                {
                    private int next;

                    @Override
                    public boolean hasNext()
                    {
                        return next < keys.size();
                    }

                    @Override
                    public Map.Entry<K, V> next()
                    {
                        if (!hasNext())
                        {
                            throw new NoSuchElementException();
                        }
                        K key = keys.get(next++);
                        return new SimpleEntry<K, V>(key, get(key))
                        {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public V setValue(V value)
                            {
                                put(getKey(), value);
                                return super.setValue(value);
                            }
                        };
                    }

                    @Override
                    public void remove()
                    {
                        if (next == 0)
                        {
                            throw new IllegalStateException();
                        }
                        ObjectHashMap.this.remove(keys.get(next - 1));
                    }
                };
            }
        };
    }
}
