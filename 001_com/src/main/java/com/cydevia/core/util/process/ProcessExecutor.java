package com.cydevia.core.util.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs an external program, hands its output and error lines to a watcher and waits for it to end.
 */
public final class ProcessExecutor
{
    private static final Logger log = Logger.getLogger(ProcessExecutor.class);

    private ProcessExecutor()
    {
    }

    /**
     * Receives what a process started by {@link ProcessExecutor} prints, line by line. Output
     * and error lines come from two different threads.
     */
    public interface IProcessWatcher
    {
        /**
         * Called once before the process starts.
         */
        void arguments(String command, String[] args, String[] env, File dir);

        void output(String line);

        void error(String line);
    }

    /**
     * Starts command with args, waits for it and returns its exit value. env holds NAME=value
     * entries that replace the inherited environment (null keeps it); dir is the working folder
     * (null keeps the current one). The process is killed if the waiting thread is interrupted.
     */
    public static int execute(@NotNull String command, @Nullable String[] args, @Nullable String[] env, @Nullable File dir,
            @NotNull final IProcessWatcher watcher) throws IOException, InterruptedException
    {
        String[] cmdArray = new String[1 + (args != null ? args.length : 0)];
        cmdArray[0] = command;
        if (args != null)
        {
            System.arraycopy(args, 0, cmdArray, 1, args.length);
        }
        watcher.arguments(command, args, env, dir);
        final Process process = Runtime.getRuntime().exec(cmdArray, env, dir);
        try
        {
            process.getOutputStream().close();
            Thread errorReader = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    readLines(process.getErrorStream(), watcher, true);
                }
            }, "ProcessExecutor stderr: " + command);
            errorReader.setDaemon(true);
            errorReader.start();
            readLines(process.getInputStream(), watcher, false);
            int exitValue = process.waitFor();
            errorReader.join();
            return exitValue;
        }
        finally
        {
            process.destroy();
        }
    }

    private static void readLines(@NotNull InputStream in, @NotNull IProcessWatcher watcher, boolean error)
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (error)
                {
                    watcher.error(line);
                }
                else
                {
                    watcher.output(line);
                }
            }
        }
        catch (IOException e)
        {
            log.warn("Reading process " + (error ? "error" : "output") + " failed", e);
        }
    }
}
