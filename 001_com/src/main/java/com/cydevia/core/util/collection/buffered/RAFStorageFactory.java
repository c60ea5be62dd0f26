package com.cydevia.core.util.collection.buffered;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Names one file that a buffered collection keeps its data in, and opens it as a random access storage
 * while the collection is awake.
 */
public class RAFStorageFactory
{
    private final int bufferKilobytes;

    @NotNull
    private final File file;

    private final int headerLength;

    /**
     * @param bufferKilobytes size of the read buffer of an opened storage in kilobytes (0: reads go to the file)
     * @param file the file; its folder is made when the storage is opened
     * @param headerLength bytes at the start of the file that the storage leaves alone; positions of the
     *            storage count from there
     */
    public RAFStorageFactory(int bufferKilobytes, @NotNull File file, int headerLength)
    {
        if (bufferKilobytes < 0 || headerLength < 0)
        {
            throw new IllegalArgumentException("negative buffer size or header length");
        }
        this.bufferKilobytes = bufferKilobytes;
        this.file = file;
        this.headerLength = headerLength;
    }

    @NotNull
    public File getFile()
    {
        return file;
    }

    @NotNull
    RAFStorage open() throws IOException
    {
        return open(file);
    }

    /**
     * Opens another file with the settings of this factory (e.g. the copy that a defragmentation writes).
     */
    @NotNull
    RAFStorage open(@NotNull File other) throws IOException
    {
        File dir = other.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
        {
            throw new IOException("Unable to create directory " + dir);
        }
        return new RAFStorage(other, bufferKilobytes * 1024, headerLength);
    }
}
