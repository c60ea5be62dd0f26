/*
 * Reports free JVM memory for one memory area that a subclass supplies, as a periodic trend
 * action. execute reads that area's MemoryUsage through getMaxMemory and calculateFreeMemory, and
 * each of those calls getMemoryUsage again. It turns the free bytes into ByteData and flags
 * FAILURE with the subclass's advice when less than 5% of the maximum remains. Subclasses supply
 * the usage, the title and the failure advice.
 */
package com.cydevia.platform.monitoring.internal.actions;

import com.cydevia.platform.monitoring.Advice;
import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.monitoring.IActionContext;
import com.cydevia.platform.monitoring.Result;
import com.cydevia.platform.monitoring.TimestampedValue;
import com.cydevia.platform.monitoring.internal.data.ByteData;
import com.cydevia.platform.monitoring.internal.data.StringData;

import java.lang.management.MemoryUsage;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract action class for reporting free JVM memory based on the
 * {@link MemoryUsage} returned by {@link #getMemoryUsage()}.
 */
public abstract class AbstractFreeMemoryAction implements IAction {
    /**
     * Calculates the free memory
     */
    @Override
    public Result execute(IActionContext context) {
        // A max of -1 comes either from MemoryUsage reporting no defined maximum or from a null
        // usage. Both cases end as an OK "Unlimited" string result, with no free-space check.
        long maxMemory = getMaxMemory();
        
        if(maxMemory == -1L) {
            return createOkResult(new TimestampedValue<>(new StringData("Unlimited", getTitle())));
        }
        
        long free = calculateFreeMemory();
        ByteData byteValue = new ByteData(free, getTitle());
        TimestampedValue<ByteData> value = new TimestampedValue<>(byteValue);

        // -1 marks a null usage at the second read. It is returned as OK, without the threshold
        // check.
        if(free == -1L) {
            return createOkResult(value);
        }
        
        final Advice advice;
        // Fails when less than 5% of the maximum is free
        if(free / (float)maxMemory < 0.05) {
            // The float cast keeps the ratio from being truncated by integer division. For
            // example, 40 MB free of a 1024 MB max gives about 0.039, so the title gains " Running
            // low" and the subclass's advice is fetched.
            value.asResultData().setResultTitle(getTitle() + " Running low");
            advice = getAdviceOnFailure(byteValue);
        } else {
            advice = null;
        }
        
        // The status follows the advice: a non-null advice means FAILURE. A subclass that returns
        // null from getAdviceOnFailure therefore turns a low reading into OK.
        return new Result(this, advice == null ? Result.Status.OK : Result.Status.FAILURE, value, advice, null, null);
    }

    @NotNull
    private Result createOkResult(@NotNull TimestampedValue<?> value) {
        return new Result(this, Result.Status.OK, value, null, null, null);
    }
    
    private long calculateFreeMemory() {
        MemoryUsage memoryUsage = getMemoryUsage();
        if(memoryUsage == null) {
            return -1L;
        }
        
        return memoryUsage.getMax() - memoryUsage.getUsed();
    }
    
    private long getMaxMemory() {
        MemoryUsage memoryUsage = getMemoryUsage();
        if(memoryUsage == null) {
            return -1L;
        }
        return memoryUsage.getMax();
    }
    
    protected abstract MemoryUsage getMemoryUsage();

    protected abstract Advice getAdviceOnFailure(ByteData byteValue);

    protected abstract boolean isStableTrend();

    protected abstract String getTitle();

    @Override
    public Speed getSpeed() {
        return Speed.FAST;
    }

    @Override
    public Stage[] getStages() {
        return new Stage[] { Stage.PERIODIC };
    }

    @Override
    public Type getType() {
        return Type.INFO;
    }

    @Override
    public boolean isContextual() {
        return false;
    }

    @Override
    public boolean isTrend() {
        return true;
    }
}
