package com.cydevia.core.util.profiling;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Counts events at named probes and logs the totals of each probe at most once a minute. It is
 * on when the system property {@code com.cydevia.profiling.simple} is "true".
 */
public final class SimpleProfiler
{
    private static final Logger log = Logger.getLogger(SimpleProfiler.class);

    private static final boolean ENABLED = Boolean.getBoolean("com.cydevia.profiling.simple");
    private static final long REPORT_INTERVAL_MILLIS = 60_000;

    private static final ConcurrentMap<String, Probe> probes = new ConcurrentHashMap<String, Probe>();

    private SimpleProfiler()
    {
    }

    /**
     * A named amount to add to a probe's total.
     */
    public static final class Counter
    {
        @NotNull
        private final String name;
        private final long value;

        public Counter(@NotNull String name, long value)
        {
            this.name = name;
            this.value = value;
        }
    }

    public static boolean isEnabled()
    {
        return ENABLED;
    }

    /**
     * Adds the counters to the totals of the probe.
     */
    public static void probe(@NotNull String probeName, @NotNull Counter... counters)
    {
        Probe probe = probes.computeIfAbsent(probeName, name -> new Probe());
        for (Counter counter : counters)
        {
            probe.totals.computeIfAbsent(counter.name, name -> new AtomicLong()).addAndGet(counter.value);
        }
        long now = System.currentTimeMillis();
        long last = probe.lastReport.get();
        if (now - last >= REPORT_INTERVAL_MILLIS && probe.lastReport.compareAndSet(last, now))
        {
            log.info("Probe " + probeName + ": " + new TreeMap<String, AtomicLong>(probe.totals));
        }
    }

    private static final class Probe
    {
        private final Map<String, AtomicLong> totals = new ConcurrentHashMap<String, AtomicLong>();
        private final AtomicLong lastReport = new AtomicLong(System.currentTimeMillis());
    }
}
