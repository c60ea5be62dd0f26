/*
 * Gives file access that skips a fixed header: every position is counted from the header's end,
 * and the constructor pads shorter files up to it. Reads of up to a page are copied from one
 * buffered page, refilled on a miss. Writes and length changes drop that page when it could hold
 * stale bytes.
 */
package com.cydevia.core.util.collection.buffered;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.jetbrains.annotations.NotNull;

/**
 * An opened file of a buffered collection: reads and writes at positions counted from the end of the
 * file's header, with one cached page for reads.
 */
final class RAFStorage implements Closeable
{
    @NotNull
    private final RandomAccessFile raf;

    private final long start;

    @NotNull
    private final byte[] page;

    /**
     * -1 means no page is held.
     */
    private long pageStart = -1;

    private int pageLength;

    RAFStorage(@NotNull File file, int pageSize, int headerLength) throws IOException
    {
        raf = new RandomAccessFile(file, "rw");
        start = headerLength;
        page = new byte[pageSize];
        if (raf.length() < start)
        {
            raf.setLength(start);
        }
    }

    long length() throws IOException
    {
        return raf.length() - start;
    }

    void read(long pos, @NotNull byte[] b, int off, int len) throws IOException
    {
        if (pos < 0 || pos + len > length())
        {
            throw new EOFException("Reading " + len + " bytes at " + pos + " beyond the end " + length());
        }
        // Longer reads bypass the page and leave it as it was.
        if (len > page.length)
        {
            raf.seek(start + pos);
            raf.readFully(b, off, len);
            return;
        }
        if (pageStart < 0 || pos < pageStart || pos + len > pageStart + pageLength)
        {
            // The page starts at pos and is cut at the file's end: page 8192, length 100, pos 90
            // gives pageLength 10.
            pageLength = (int) Math.min(page.length, length() - pos);
            raf.seek(start + pos);
            raf.readFully(page, 0, pageLength);
            pageStart = pos;
        }
        System.arraycopy(page, (int) (pos - pageStart), b, off, len);
    }

    int readInt(long pos) throws IOException
    {
        byte[] b = new byte[4];
        read(pos, b, 0, 4);
        return Serialization.getInt(b, 0);
    }

    void write(long pos, @NotNull byte[] b, int off, int len) throws IOException
    {
        // Only a write overlapping the held bytes drops the page, so later reads see the new data.
        if (pageStart >= 0 && pos < pageStart + pageLength && pos + len > pageStart)
        {
            pageStart = -1;
        }
        raf.seek(start + pos);
        raf.write(b, off, len);
    }

    void setLength(long length) throws IOException
    {
        // A cut or grown file may change the cached bytes.
        pageStart = -1;
        raf.setLength(start + length);
    }

    /** Forces what was written to the disk. */
    void force() throws IOException
    {
        // false forces the content only, not the file's metadata.
        raf.getChannel().force(false);
    }

    @Override
    public void close() throws IOException
    {
        raf.close();
    }
}
