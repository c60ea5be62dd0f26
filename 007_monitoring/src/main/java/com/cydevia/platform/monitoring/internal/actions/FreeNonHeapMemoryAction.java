/*
 * Reports free non-heap memory in the pool that MXBeanManager returns as the PermGen pool, using
 * the 5% check in AbstractFreeMemoryAction. The bean is looked up once, in the constructor. The
 * title and the failure advice switch between Metaspace and PermGen wording based on the JVM
 * specification version, and isEnabled is false when no pool bean was found.
 */
package com.cydevia.platform.monitoring.internal.actions;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.monitoring.Advice;
import com.cydevia.platform.monitoring.internal.data.ByteData;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

/**
 * Action class for non-heap memory
 */
public class FreeNonHeapMemoryAction extends AbstractFreeMemoryAction {
    /**
     * Null when MXBeanManager finds no GC type or no matching pool. getMemoryUsage then returns
     * null, which the base class reports as an OK "Unlimited" value.
     */
    private MemoryPoolMXBean memoryBean;
    
    /**
     * Constructor of {@link FreeNonHeapMemoryAction}
     */
    public FreeNonHeapMemoryAction() {
        initializeMemoryBean();
    }
    
    @Override
    public String getId() {
        return "system.info.memory.nonheap.free";
    }

    @Override
    public String getName() {
        return "Free non-heap memory";
    }

    @Override
    protected Advice getAdviceOnFailure(ByteData byteValue) {
        String text = "Cydevia is running out of memory for Permanent Generation. Current free memory for Permanent Generation is " +
                byteValue.getResultContent() + ", which is less than 5% of allocated space.<br/>" +
                "Please increase the -XX:MaxPermSize setting in cydevia.ini or etc/config.sh and restart the server.";
        
        // A "1.8" or later specification version selects the Metaspace wording. Older "1.x" values
        // keep the PermGen text.
        if (usesMetaspace()) {
            text = "Cydevia is running out of memory for Metaspace. Current free memory for Metaspace is " +
                    byteValue.getResultContent() + ", which is less than 5% of allocated space.<br/>" +
                    "Please increase the -XX:MaxMetaspaceSize setting in cydevia.ini or etc/config.sh and restart the server.";
        }

        return new Advice(Text.html(text), new String[0]);
    }

    private boolean usesMetaspace() {
        String version = System.getProperty("java.vm.specification.version");
        // For example, "1.7" gives false, "1.8" and "11" give true, and a missing property gives
        // false.
        return "1.8".equals(version) || (version != null && !version.startsWith("1."));
    }
    
    @Override
    protected MemoryUsage getMemoryUsage() {
        // Uses current usage rather than after-collection usage, so the base class's 5% check sees
        // live occupancy.
        return memoryBean != null ? memoryBean.getUsage() : null;
    }
    
    private void initializeMemoryBean() {
        memoryBean = MXBeanManager.getPermGenMemoryBean();
    }

    @Override
    protected boolean isStableTrend() {
        return true;
    }

    @Override
    protected String getTitle() {
        // Uses the same version test as the advice, so the title and the advice wording always
        // match.
        return usesMetaspace() ? "Java Metaspace Memory" : "Java PermGen Memory";
    }

    @Override
    public boolean isEnabled() {
        if (memoryBean != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getDisabledReason() {
        return MXBeanManager.getUnsupportedGcMessage();
    }
}
