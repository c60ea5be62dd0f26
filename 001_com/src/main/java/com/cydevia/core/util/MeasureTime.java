package com.cydevia.core.util;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Stopwatch started at construction; times are in nanoseconds.
 */
public class MeasureTime
{
    private final long start = System.nanoTime();

    /**
     * Nanoseconds since this object was created.
     */
    public long getElapsedTime()
    {
        return System.nanoTime() - start;
    }

    public static double getNumSeconds(long nanos)
    {
        return nanos / 1_000_000_000.0;
    }

    /**
     * Elapsed seconds with three decimals, e.g. "1.234".
     */
    @NotNull
    public String getSecondsString()
    {
        return String.format(Locale.ENGLISH, "%.3f", getNumSeconds(getElapsedTime()));
    }

    /**
     * Elapsed time such as "1.234 s".
     */
    @NotNull
    public String toShortString()
    {
        return getSecondsString() + " s";
    }

    /**
     * Starts with a space, as callers append it right after their text.
     */
    @Override
    public String toString()
    {
        return " " + toShortString();
    }
}
