/*
 * Reports how many collections one garbage collector has run and their total time, without any
 * pass or fail judgement. The constructor calls the subclass's initializeBean to set collectorBean
 * from MXBeanManager, and execute reads the count and time from that bean on each run. A null bean
 * yields a FAILURE with void data and advice, and isEnabled then reports false. The action runs
 * only in the periodic stage and is not a trend.
 */
package com.cydevia.platform.monitoring.internal.actions;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.monitoring.Advice;
import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.monitoring.IActionContext;
import com.cydevia.platform.monitoring.Result;
import com.cydevia.platform.monitoring.TimestampedValue;
import com.cydevia.platform.monitoring.internal.data.CollectorData;

import java.lang.management.GarbageCollectorMXBean;

/**
 * Abstract base class for the actions that count the cycles of a Garbage Collector
 */
public abstract class AbstractGarbageCollectorCyclesAction implements IAction {
    /**
     * Assigned by the subclass's initializeBean during construction. execute reads it but does not
     * look it up again, so a collector missing at construction stays missing.
     */
    protected GarbageCollectorMXBean collectorBean;

    /**
     * Constructor of {@link AbstractGarbageCollectorCyclesAction}
     */
    public AbstractGarbageCollectorCyclesAction() {
        initializeBean();
    }

    @Override
    public Result execute(IActionContext context) {
        if (collectorBean == null) {
            return new Result(this, Result.Status.FAILURE,
                    new TimestampedValue<>(CollectorData.createVoidCollectorData(getTitle())),
                    getAdviceForNoResult(), null, null);
        }
        // Both values are cumulative since the JVM started, and the time is in milliseconds.
        // Either may be -1 if the collector does not support it.
        long cycles = collectorBean.getCollectionCount();
        long time = collectorBean.getCollectionTime();

        TimestampedValue<CollectorData> val = new TimestampedValue<>(
                new CollectorData(cycles, time, getCollectorType(), getTitle()));

        // The result is always OK once a bean exists; the counts themselves never raise a failure.
        return new Result(this, Result.Status.OK, val, null, null, null);
    }

    protected abstract String getTitle();

    /**
     * @return name of the type of GarbageCollector
     */
    protected abstract String getCollectorType();

    /**
     * Initialize the collectorBean
     */
    protected abstract void initializeBean();

    /**
     * @return Advice for no result situation.
     */
    private Advice getAdviceForNoResult() {
        final String advice = "Failed to get Garbage Collector data. Check VM configuration.";
        return new Advice(Text.html(advice), new String[0]);
    }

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
        return false;
    }

    @Override
    public boolean isEnabled() {
        if (collectorBean == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getDisabledReason() {
        return MXBeanManager.getUnsupportedGcMessage();
    }
}
