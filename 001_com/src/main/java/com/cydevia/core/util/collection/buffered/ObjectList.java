package com.cydevia.core.util.collection.buffered;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.RandomAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A list of serializable values kept on disk: each value is a record (its length, then its serialized
 * form) appended to the data file, and the index file holds the record's position per list entry, as
 * a 4-byte number (data files up to 2 GB; {@link ObjectList64} takes 8 bytes).
 * <p>
 * The list is awake after construction: its files are open and the index is in memory. {@link #sleep()}
 * closes the files; {@link #wakeup()} opens them again. Access while asleep throws IllegalStateException,
 * except {@link #size()}, which keeps its value (AsyncDB waits for its sleeping queue to fill).
 * Replaced and removed values stay in the data file as garbage. Not thread safe.
 */
public class ObjectList<T> extends AbstractList<T> implements RandomAccess
{
    @NotNull
    private final RAFStorageFactory indexFactory;

    @NotNull
    private final RAFStorageFactory dataFactory;

    private final int offsetBytes;

    @Nullable
    private RAFStorage index;

    @Nullable
    private RAFStorage data;

    private long[] offsets;

    private int size;

    /**
     * Opens (or creates) the list in the given files; the list is awake afterwards.
     *
     * @throws UncheckedIOException if a file cannot be opened
     */
    public ObjectList(@NotNull RAFStorageFactory indexStorage, @NotNull RAFStorageFactory dataStorage)
    {
        this(indexStorage, dataStorage, 4);
    }

    ObjectList(@NotNull RAFStorageFactory indexStorage, @NotNull RAFStorageFactory dataStorage, int offsetBytes)
    {
        this.indexFactory = indexStorage;
        this.dataFactory = dataStorage;
        this.offsetBytes = offsetBytes;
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
     * Opens the files and reads the index; nothing happens when the list is awake. An index entry cut
     * short (an interrupted write) is dropped.
     */
    public void wakeup() throws IOException
    {
        if (index != null)
        {
            return;
        }
        RAFStorage openedIndex = indexFactory.open();
        RAFStorage openedData;
        try
        {
            openedData = dataFactory.open();
        }
        catch (IOException e)
        {
            openedIndex.close();
            throw e;
        }
        try
        {
            long length = openedIndex.length();
            size = (int) (length / offsetBytes);
            if (length % offsetBytes != 0)
            {
                openedIndex.setLength((long) size * offsetBytes);
            }
            byte[] bytes = new byte[size * offsetBytes];
            openedIndex.read(0, bytes, 0, bytes.length);
            offsets = new long[Math.max(16, size)];
            for (int i = 0; i < size; i++)
            {
                offsets[i] = offsetBytes == 4 ? Serialization.getInt(bytes, i * 4) & 0xFFFFFFFFL : Serialization.getLong(bytes, i * 8);
            }
        }
        catch (IOException | RuntimeException e)
        {
            openedIndex.close();
            openedData.close();
            throw e;
        }
        index = openedIndex;
        data = openedData;
    }

    /**
     * Closes the files and drops the index from memory; nothing happens when the list sleeps.
     */
    public void sleep()
    {
        if (index == null)
        {
            return;
        }
        try
        {
            try (RAFStorage closingData = data)
            {
                index.close();
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        finally
        {
            index = null;
            data = null;
            offsets = null;
        }
    }

    private void failIfAsleep()
    {
        if (index == null)
        {
            throw new IllegalStateException("The list sleeps: call wakeup() first (" + dataFactory.getFile() + ")");
        }
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int i)
    {
        failIfAsleep();
        checkIndex(i, size);
        try
        {
            return (T) readRecord(offsets[i]);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void add(int i, T value)
    {
        failIfAsleep();
        checkIndex(i, size + 1);
        try
        {
            long offset = appendRecord(value);
            if (size == offsets.length)
            {
                offsets = Arrays.copyOf(offsets, size * 2);
            }
            System.arraycopy(offsets, i, offsets, i + 1, size - i);
            offsets[i] = offset;
            size++;
            writeIndex(i);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        modCount++;
    }

    @Override
    public T set(int i, T value)
    {
        T previous = get(i);
        try
        {
            offsets[i] = appendRecord(value);
            writeIndexEntries(i, i + 1);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return previous;
    }

    @Override
    public T remove(int i)
    {
        return remove(i, true);
    }

    /**
     * Removes the entry without reading its value unless asked to.
     *
     * @return the removed value if {@code read}, else null
     */
    T remove(int i, boolean read)
    {
        failIfAsleep();
        checkIndex(i, size);
        T previous = read ? get(i) : null;
        System.arraycopy(offsets, i + 1, offsets, i, size - i - 1);
        size--;
        try
        {
            writeIndex(i);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        modCount++;
        return previous;
    }

    @Override
    public void clear()
    {
        failIfAsleep();
        try
        {
            index.setLength(0);
            data.setLength(0);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        size = 0;
        modCount++;
    }

    /**
     * Rewrites the data file with the records of the list alone, dropping the garbage of replaced and
     * removed values.
     */
    void defragment() throws IOException
    {
        failIfAsleep();
        File file = dataFactory.getFile();
        File copy = new File(file.getPath() + ".defrag");
        long[] moved = new long[Math.max(16, size)];
        try (RAFStorage target = dataFactory.open(copy))
        {
            target.setLength(0);
            long position = 0;
            for (int i = 0; i < size; i++)
            {
                int length = data.readInt(offsets[i]);
                byte[] record = new byte[4 + length];
                data.read(offsets[i], record, 0, record.length);
                target.write(position, record, 0, record.length);
                moved[i] = position;
                position += record.length;
            }
        }
        data.close();
        data = null;
        if (!copy.renameTo(file))
        {
            file.delete();
            if (!copy.renameTo(file))
            {
                data = dataFactory.open();
                throw new IOException("Unable to replace " + file + " by " + copy);
            }
        }
        data = dataFactory.open();
        offsets = moved;
        writeIndex(0);
    }

    private static void checkIndex(int i, int bound)
    {
        if (i < 0 || i >= bound)
        {
            throw new IndexOutOfBoundsException("Index: " + i + ", size: " + (bound));
        }
    }

    private Object readRecord(long offset) throws IOException
    {
        int length = data.readInt(offset);
        if (length < 0 || offset + 4 + length > data.length())
        {
            throw new IllegalStateException("Corrupted record at " + offset + " in " + dataFactory.getFile());
        }
        byte[] bytes = new byte[length];
        data.read(offset + 4, bytes, 0, length);
        return Serialization.fromBytes(bytes, null);
    }

    private long appendRecord(Object value) throws IOException
    {
        byte[] bytes = Serialization.toBytes(value);
        long offset = data.length();
        if (offsetBytes == 4 && offset + 4 + bytes.length > 0xFFFFFFFFL)
        {
            throw new IllegalStateException("The data file " + dataFactory.getFile() + " is full: use ObjectList64");
        }
        byte[] record = new byte[4 + bytes.length];
        Serialization.putInt(record, 0, bytes.length);
        System.arraycopy(bytes, 0, record, 4, bytes.length);
        data.write(offset, record, 0, record.length);
        return offset;
    }

    /** Writes the index entries from {@code from} on and cuts the index file to the list's size. */
    private void writeIndex(int from) throws IOException
    {
        writeIndexEntries(from, size);
        index.setLength((long) size * offsetBytes);
    }

    private void writeIndexEntries(int from, int to) throws IOException
    {
        byte[] bytes = new byte[(to - from) * offsetBytes];
        for (int i = from; i < to; i++)
        {
            if (offsetBytes == 4)
            {
                Serialization.putInt(bytes, (i - from) * 4, (int) offsets[i]);
            }
            else
            {
                Serialization.putLong(bytes, (i - from) * 8, offsets[i]);
            }
        }
        index.write((long) from * offsetBytes, bytes, 0, bytes.length);
    }
}
