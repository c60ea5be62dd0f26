package com.cydevia.core.util.collection.buffered;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.jetbrains.annotations.NotNull;

/**
 * An {@link ObjectList} whose index holds 8-byte record positions, so its data file may outgrow 4 GB;
 * it can remove entries without reading them and drop the garbage of removed entries ({@link #defrag()}).
 */
public class ObjectList64<T> extends ObjectList<T>
{
    /**
     * Opens (or creates) the list in the given files; the list is awake afterwards.
     */
    public ObjectList64(@NotNull RAFStorageFactory indexStorage, @NotNull RAFStorageFactory dataStorage)
    {
        super(indexStorage, dataStorage, 8);
    }

    /**
     * @param read whether the removed value is read and returned
     * @return the removed value, or null when not read
     */
    @Override
    public T remove(int index, boolean read)
    {
        return super.remove(index, read);
    }

    /**
     * Rewrites the data file with the records of the list alone.
     *
     * @throws UncheckedIOException if the files cannot be rewritten
     */
    public void defrag()
    {
        try
        {
            defragment();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
