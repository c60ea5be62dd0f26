package com.cydevia.subterra.index.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Index work put off to the background (e.g. the text of attachments), run together once the
 * main indexing is done.
 */
public class AsyncIndexers
{
    private static final Logger log = Logger.getLogger(AsyncIndexers.class);

    @NotNull
    private final List<Runnable> tasks = new ArrayList<>();

    public synchronized void add(@NotNull Runnable task)
    {
        tasks.add(task);
    }

    /**
     * Runs the collected work on a background thread; a failing task is logged and the rest run.
     *
     * @param wait whether to wait until all of it is done
     */
    public void run(boolean wait)
    {
        final List<Runnable> work;
        synchronized (this)
        {
            work = new ArrayList<>(tasks);
            tasks.clear();
        }
        if (work.isEmpty())
        {
            return;
        }
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                for (Runnable task : work)
                {
                    try
                    {
                        task.run();
                    }
                    catch (RuntimeException e)
                    {
                        log.error("Background indexing failed", e);
                    }
                }
            }
        }, "Async indexers");
        thread.setDaemon(true);
        thread.start();
        if (wait)
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
