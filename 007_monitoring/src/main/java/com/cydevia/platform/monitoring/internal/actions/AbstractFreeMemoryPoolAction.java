/*
 * Checks how much of one memory pool stays used right after garbage collection, and fails only
 * when the subclass's failure tracking says so. The constructor calls initializeBean, which is
 * expected to set memoryPoolBean. execute pairs that bean with the full-collector bean from
 * MXBeanManager, builds PoolData from the pool's collection usage, and passes the full-collection
 * count to addFailure or resetFailures. isFailed, not the single reading, decides the status and
 * the advice, and isEnabled tests the same two beans as execute's no-data path.
 */
package com.cydevia.platform.monitoring.internal.actions;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.monitoring.Advice;
import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.monitoring.IActionContext;
import com.cydevia.platform.monitoring.Result;
import com.cydevia.platform.monitoring.TimestampedValue;
import com.cydevia.platform.monitoring.internal.data.PoolData;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

/**
 * Base Action class for Memory Pools
 */
public abstract class AbstractFreeMemoryPoolAction implements IAction {

    /**
     * Set by the subclass's initializeBean. When it is null, execute returns a void-data FAILURE
     * and isEnabled returns false.
     */
    protected MemoryPoolMXBean memoryPoolBean;

    /**
     * Constructor of {@link AbstractFreeMemoryPoolAction}
     */
    public AbstractFreeMemoryPoolAction() {
        // This runs during superclass construction, before the subclass's own field initializers,
        // so initializeBean can only use state that already exists at that point.
        initializeBean();
    }

    @Override
    public Result execute(IActionContext context) {
        GarbageCollectorMXBean fullGcBean = MXBeanManager.getFullGarbageCollectorBean();
        if (memoryPoolBean == null || fullGcBean == null) {
            return new Result(this, Result.Status.FAILURE,
                    new TimestampedValue<>(PoolData.createVoidPoolData(getTitle())),
                    getAdviceForNoResult(), null, null);
        }

        // Collection usage is the pool's usage right after its most recent collection, not its
        // live occupancy.
        final MemoryUsage usage = memoryPoolBean.getCollectionUsage();
        final long max = usage.getMax();
        final long usedAfterCollection = usage.getUsed();

        PoolData data = new PoolData(max, usedAfterCollection, getTitle());
        TimestampedValue<PoolData> val = new TimestampedValue<>(data);

        final Advice advice;
        // A failing reading goes to addFailure and a passing one to resetFailures, both with the
        // current full-collection count. How many failures make isFailed true is left to the
        // subclass.
        if (data.isFailing()) {
            addFailure(fullGcBean.getCollectionCount());
        } else {
            resetFailures(fullGcBean.getCollectionCount());
        }

        // isFailed is called here and again when the status is chosen, and both calls must agree
        // for the advice and the status to match.
        if (isFailed()) {
            val.asResultData().setResultTitle(getTitle() + " Running low");
            advice = getAdviceOnFailure(data);
        } else {
            advice = null;
        }

        return new Result(this, isFailed() ? Result.Status.FAILURE : Result.Status.OK, val, advice, null, null);
    }

    /**
     * @return Advice for no result situation.
     */
    private Advice getAdviceForNoResult() {
        final String advice = "Failed to get Memory Pool data. Check VM configuration.";
        return new Advice(Text.html(advice), new String[0]);
    }

    /**
     * Builds HTML advice that embeds the PoolData content, with an empty string array as its
     * second argument.
     */
    private Advice getAdviceOnFailure(PoolData data) {
        final String advice = "Java was not able to recover enough Heap memory during recent garbage collections." +
                " <br/>This may indicate that Cydevia is running out of memory. " +
                data.getResultContent() + "<br/>" +
                "Please increase the -Xmx setting in cydevia.ini or etc/config.sh and restart the server." +
                " <br/>Help topic \"Advanced System Tuning\" for additional configuration possibilities.";
        Advice result = new Advice(Text.html(advice), new String[0]);

        return result;
    }

    protected abstract void initializeBean();

    protected abstract void addFailure(long gcCount);

    protected abstract void resetFailures(long gcCount);

    protected abstract boolean isFailed();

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

    @Override
    public boolean isEnabled() {
        GarbageCollectorMXBean fullGcBean = MXBeanManager.getFullGarbageCollectorBean();
        if (memoryPoolBean == null || fullGcBean == null) {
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
