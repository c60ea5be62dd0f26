package com.cydevia.core.util;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stream helpers.
 */
public final class StreamUtils
{
    private static final Logger log = Logger.getLogger(StreamUtils.class);

    private StreamUtils()
    {
    }

    /**
     * Copies the rest of in to out; neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copy(@NotNull InputStream in, @NotNull OutputStream out) throws IOException
    {
        return in.transferTo(out);
    }

    /**
     * The text as a stream of its UTF-8 bytes.
     */
    @NotNull
    public static InputStream getStringInputStream(@NotNull String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the rest of the stream into memory, closing it afterwards when close is true.
     */
    @NotNull
    public static byte[] suckStream(@NotNull InputStream in, boolean close) throws IOException
    {
        try
        {
            return in.readAllBytes();
        }
        finally
        {
            if (close)
            {
                in.close();
            }
        }
    }

    @NotNull
    public static byte[] suckStreamThenClose(@NotNull InputStream in) throws IOException
    {
        return suckStream(in, true);
    }

    /**
     * Closes the resource if there is one; a failure to close is only logged.
     */
    public static void safeClose(@Nullable Closeable closeable)
    {
        if (closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            log.warn("Failed to close " + closeable, e);
        }
    }
}
