package com.cydevia.core.boot;

import com.cydevia.core.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server's status (e.g. "Started OK"): kept in memory for the code that asks it and written to
 * the file {@code .status} in the data folder for those outside the process.
 */
public final class StatusFile
{
    @NotNull
    private final File file;
    @Nullable
    private volatile String status;

    private StatusFile(@NotNull File file)
    {
        this.file = file;
    }

    @NotNull
    public static StatusFile getInstance()
    {
        return Holder.INSTANCE;
    }

    /**
     * @return the status last set in this process, null before any
     */
    @Nullable
    public String getStatus()
    {
        return status;
    }

    /**
     * Sets the status and writes it to the file.
     *
     * @throws IOException if the file cannot be written; the status is set all the same
     */
    public synchronized void setStatus(@NotNull String status) throws IOException
    {
        this.status = status;
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.write(file.toPath(), status.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates the instance on first use, once the configuration can tell the data folder.
     */
    private static final class Holder
    {
        static final StatusFile INSTANCE = new StatusFile(new File(Configuration.getInstance().getDataDir(), ".status"));
    }
}
