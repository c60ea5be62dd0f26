package com.cydevia.platform.monitoring.internal.data;

import org.jetbrains.annotations.NotNull;

/**
 * A memory pool after the last garbage collection: its maximum and what stayed used; the value is the free
 * part. The pool is failing when less than {@value #FAILING_FREE_PERCENT}% of its maximum stayed free.
 */
public class PoolData extends AbstractResultData implements INumericResultData
{
    private static final long serialVersionUID = 1L;

    static final int FAILING_FREE_PERCENT = 10;

    /** -1 when unknown. */
    private final long max;

    /** -1 when unknown. */
    private final long usedAfterCollection;

    public PoolData(long max, long usedAfterCollection, @NotNull String title)
    {
        super(title);
        this.max = max;
        this.usedAfterCollection = usedAfterCollection;
    }

    /**
     * @return data of a pool that could not be measured; it never fails
     */
    @NotNull
    public static PoolData createVoidPoolData(@NotNull String title)
    {
        return new PoolData(-1, -1, title);
    }

    private boolean isKnown()
    {
        return max > 0 && usedAfterCollection >= 0;
    }

    public boolean isFailing()
    {
        return isKnown() && (max - usedAfterCollection) * 100 < max * FAILING_FREE_PERCENT;
    }

    /**
     * @return the free bytes after the last collection, -1 when unknown
     */
    @Override
    @NotNull
    public Number getValue()
    {
        return isKnown() ? max - usedAfterCollection : -1L;
    }

    @Override
    @NotNull
    public String getResultContent()
    {
        if (!isKnown())
        {
            return "No data";
        }
        return "Free after the last collection: " + ByteData.formatToBytes(max - usedAfterCollection) + " of " + ByteData.formatToBytes(max);
    }
}
