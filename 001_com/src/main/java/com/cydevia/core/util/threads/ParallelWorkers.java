package com.cydevia.core.util.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

/**
 * A fixed number of worker threads running the added tasks in parallel; keeps the future of
 * every task added.
 */
public class ParallelWorkers<T>
{
    @NotNull
    private final ExecutorService executor;
    @NotNull
    private final List<Future<T>> futures = new ArrayList<>();

    public ParallelWorkers(int numOfWorkers, @NotNull ThreadFactory threadFactory)
    {
        executor = Executors.newFixedThreadPool(numOfWorkers, threadFactory);
    }

    @NotNull
    public Future<T> addTask(@NotNull Callable<T> task)
    {
        Future<T> future = executor.submit(task);
        synchronized (futures)
        {
            futures.add(future);
        }
        return future;
    }

    /**
     * @return the futures of all tasks added so far, in the order they were added
     */
    @NotNull
    public List<Future<T>> getAllFutures()
    {
        synchronized (futures)
        {
            return new ArrayList<>(futures);
        }
    }

    /**
     * Takes no more tasks; the threads end once the tasks already added have run.
     */
    public void dispose()
    {
        executor.shutdown();
    }
}
