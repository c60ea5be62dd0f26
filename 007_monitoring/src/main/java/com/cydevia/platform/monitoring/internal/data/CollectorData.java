package com.cydevia.platform.monitoring.internal.data;

import org.jetbrains.annotations.NotNull;

/**
 * The cycles of a garbage collector since the JVM started and the time they took; the value is the cycles.
 */
public class CollectorData extends AbstractResultData implements INumericResultData
{
    private static final long serialVersionUID = 1L;

    /** -1 when unknown. */
    private final long cycles;

    /** Milliseconds, -1 when unknown. */
    private final long time;

    @NotNull
    private final String collectorType;

    public CollectorData(long cycles, long time, @NotNull String collectorType, @NotNull String title)
    {
        super(title);
        this.cycles = cycles;
        this.time = time;
        this.collectorType = collectorType;
    }

    /**
     * @return data of a collector that could not be measured
     */
    @NotNull
    public static CollectorData createVoidCollectorData(@NotNull String title)
    {
        return new CollectorData(-1, -1, "Unknown", title);
    }

    @Override
    @NotNull
    public Number getValue()
    {
        return cycles;
    }

    @Override
    @NotNull
    public String getResultContent()
    {
        if (cycles < 0)
        {
            return "No data";
        }
        return collectorType + " collector: " + cycles + " cycles" + (time >= 0 ? " in " + time + " ms" : "");
    }
}
