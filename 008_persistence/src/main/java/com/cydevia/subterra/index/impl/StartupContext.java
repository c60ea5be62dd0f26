package com.cydevia.subterra.index.impl;

/**
 * Tells whether the program is still starting: between the index's start and the end of the first
 * indexing.
 */
public final class StartupContext
{
    private static volatile boolean startup = true;

    private StartupContext()
    {
    }

    public static boolean isStartup()
    {
        return startup;
    }

    /**
     * Marks the start as finished.
     */
    public static void finished()
    {
        startup = false;
    }
}
