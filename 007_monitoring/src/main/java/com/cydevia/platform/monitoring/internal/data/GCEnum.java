package com.cydevia.platform.monitoring.internal.data;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The garbage collectors of the JVM with the names of their collector and memory pool beans. Since Java 8 the
 * class metadata that the permanent generation held lives in the "Metaspace" pool, whatever the collector.
 */
public enum GCEnum
{
    SERIAL("Copy", "MarkSweepCompact", "Tenured Gen"),
    PARALLEL("PS Scavenge", "PS MarkSweep", "PS Old Gen"),
    CMS("ParNew", "ConcurrentMarkSweep", "CMS Old Gen"),
    G1("G1 Young Generation", "G1 Old Generation", "G1 Old Gen");

    private static final String PERM_GEN_POOL_NAME = "Metaspace";

    @NotNull
    private final String youngGCName;

    @NotNull
    private final String oldGCName;

    @NotNull
    private final String oldGenPoolName;

    GCEnum(@NotNull String youngGCName, @NotNull String oldGCName, @NotNull String oldGenPoolName)
    {
        this.youngGCName = youngGCName;
        this.oldGCName = oldGCName;
        this.oldGenPoolName = oldGenPoolName;
    }

    /**
     * @param gcNames the names of the JVM's garbage collector beans
     * @param poolNames the names of its memory pool beans
     * @return the collector whose young and old collectors and old generation pool the JVM has, null if none
     */
    @Nullable
    public static GCEnum create(@NotNull Set<String> gcNames, @NotNull Set<String> poolNames)
    {
        for (GCEnum gc : values())
        {
            if (gcNames.contains(gc.youngGCName) && gcNames.contains(gc.oldGCName) && poolNames.contains(gc.oldGenPoolName))
            {
                return gc;
            }
        }
        return null;
    }

    @NotNull
    public String getYoungGCName()
    {
        return youngGCName;
    }

    @NotNull
    public String getOldGCName()
    {
        return oldGCName;
    }

    @NotNull
    public String getOldGenPoolName()
    {
        return oldGenPoolName;
    }

    @NotNull
    public String getPermGenPoolName()
    {
        return PERM_GEN_POOL_NAME;
    }
}
