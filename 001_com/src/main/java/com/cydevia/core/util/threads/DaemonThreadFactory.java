/*
 * Its threads never keep the JVM running once only daemon threads are left, and the atomic counter
 * gives each thread its own number even when several threads ask for threads at once.
 */
package com.cydevia.core.util.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Makes daemon threads named "&lt;name&gt;-1", "&lt;name&gt;-2", …
 */
public class DaemonThreadFactory implements ThreadFactory
{
    @NotNull
    private final String name;
    /**
     * Starts at 0, so incrementAndGet gives the first thread the number 1.
     */
    @NotNull
    private final AtomicInteger count = new AtomicInteger();

    public DaemonThreadFactory(@NotNull String name)
    {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable task)
    {
        Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
