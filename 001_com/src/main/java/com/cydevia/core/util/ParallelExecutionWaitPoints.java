package com.cydevia.core.util;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Named points where a thread can be held back on purpose, to provoke interleavings in tests of
 * parallel execution. A point is armed by the system property
 * {@code com.cydevia.waitPoint.<name>} holding the pause in milliseconds.
 */
public final class ParallelExecutionWaitPoints
{
    private static final Logger log = Logger.getLogger(ParallelExecutionWaitPoints.class);

    private static final String PROPERTY_PREFIX = "com.cydevia.waitPoint.";

    private ParallelExecutionWaitPoints()
    {
    }

    /**
     * Pauses the calling thread for the time configured for the point; returns at once when the
     * point is not armed. An interrupt ends the pause and stays set on the thread.
     */
    public static void performWait(@NotNull String name)
    {
        long millis = Long.getLong(PROPERTY_PREFIX + name, 0L);
        if (millis <= 0)
        {
            return;
        }
        log.debug("Waiting " + millis + " ms at point " + name);
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
