/*
 * Wraps another thread factory so that each thread it makes runs its task inside a TxLogger block
 * and then marks a per-thread FutureTask done. waitTillAllAreLogged uses those futures to wait,
 * within one shared time budget, for the threads created so far to finish their tasks and logging.
 */
package com.cydevia.platform.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * Threads produced by this factory have nested transaction context
 */
public class LoggingThreadFactory implements ThreadFactory {
    private @NotNull final ThreadFactory delegate;
    private @NotNull final List<Future> futures = Collections.synchronizedList(new ArrayList<Future>());

    public LoggingThreadFactory(@NotNull ThreadFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public Thread newThread(final Runnable r) {
        // The callable does nothing. The task serves only as a completion signal that get() can
        // wait on.
        final FutureTask futureTask = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return null;
            }
        });
        // Registered when the thread is created, not when it starts, so a thread that never starts
        // keeps its future pending until waitTillAllAreLogged times out on it.
        futures.add(futureTask);
        return delegate.newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TxLogger.blockBegan("");
                    r.run();
                } finally {
                    TxLogger.blockEnded();
                    // Runs in the finally block, so the future completes and leaves the list even
                    // when the task throws.
                    futureTask.run();
                    futures.remove(futureTask);
                }
            }
        });
    }

    public void waitTillAllAreLogged() {
        // About 2 seconds in total, but each wait still gets at least 20 ms: three futures left
        // after the deadline add up to 60 ms more.
        long endTime = System.currentTimeMillis() + 2000;
        // Iterates over a snapshot, since finishing threads remove their futures concurrently.
        for (Future future : new ArrayList<>(futures)) {
            try {
                long waitTime = Math.max(20, endTime - System.currentTimeMillis());
                future.get(waitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException | TimeoutException e) {
                // stop waiting for this one and go on with the next
            }
        }
    }
}
