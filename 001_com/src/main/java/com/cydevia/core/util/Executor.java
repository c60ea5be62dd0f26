package com.cydevia.core.util;

import com.cydevia.core.util.process.ProcessExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs an external program and collects its output and error text into writers.
 */
public final class Executor
{
    private Executor()
    {
    }

    /**
     * Runs command with args and waits for it. Every line the program prints goes to out or err
     * followed by '\n'. env and dir work as in {@link ProcessExecutor#execute}.
     *
     * @return the exit value of the program
     */
    public static int execute(@NotNull String command, @Nullable String[] args, @Nullable String[] env, @Nullable File dir,
            @NotNull final Writer out, @NotNull final Writer err) throws IOException
    {
        try
        {
            return ProcessExecutor.execute(command, args, env, dir, new ProcessExecutor.IProcessWatcher()
            {
                @Override
                public void arguments(String command, String[] args, String[] env, File dir)
                {
                    // nothing to record
                }

                @Override
                public void output(String line)
                {
                    write(out, line);
                }

                @Override
                public void error(String line)
                {
                    write(err, line);
                }
            });
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for " + command);
        }
    }

    private static void write(@NotNull Writer writer, @NotNull String line)
    {
        try
        {
            synchronized (writer)
            {
                writer.write(line);
                writer.write('\n');
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
