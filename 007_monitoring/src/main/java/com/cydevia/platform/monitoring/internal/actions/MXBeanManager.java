/*
 * Detects the JVM's garbage-collector setup once at class load and hands out the matching
 * collector and memory-pool beans. The static block gathers the names of all collector and pool
 * MXBeans and lets GCEnum.create choose gcType. Each bean getter then asks gcType for a name and
 * searches the current MXBean lists for it, returning null when gcType is null or nothing matches.
 * Beans are looked up again on every call rather than cached.
 */
package com.cydevia.platform.monitoring.internal.actions;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.monitoring.internal.data.GCEnum;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class that manages the different Garbage Collector and MemoryPool MXBeans
 */
public final class MXBeanManager {

    static {
        List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        // Using sets collapses duplicate names and drops list order, so GCEnum.create receives
        // unordered collections of names.
        Set<String> gcName = new HashSet<>();
        for(GarbageCollectorMXBean gcBean :garbageCollectorMXBeans){
            String name = gcBean.getName();
            gcName.add(name);
        }
        
        List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
        Set<String> mpName = new HashSet<>();
        for(MemoryPoolMXBean mpBean :memoryPoolMXBeans ) {
            mpName.add(mpBean.getName());
        }
        // The field is declared below this block without an initializer. Static initializers run
        // in textual order, so adding one there would overwrite the value set here. gcType may be
        // null, and the bean getters check for that.
        gcType = GCEnum.create(gcName, mpName);
    }

    /**
     * the type of GC, that is in use
     */
    private static GCEnum gcType;

    private MXBeanManager() {
        // Throws even if the private constructor is reached through reflection.
        throw new UnsupportedOperationException("Class doesn't support instantiation.");
    }

    /**
     * @return {@link GarbageCollectorMXBean}
     */
    private static GarbageCollectorMXBean getGcBean(final String name) {
        List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcBean: garbageCollectorMXBeans) {
            // Collector names must match exactly; the first bean with an equal name is returned.
            if (gcBean.getName().equals(name)) {
                return gcBean;
            }
        }
        return null;
    }

    /**
     * @return the bean for Full Collector
     */
    public static GarbageCollectorMXBean getFullGarbageCollectorBean() {
        if (gcType == null) {
            return null;
        }
        return getGcBean(gcType.getOldGCName());
    }

    /**
     * @return the bean for Normal Collector
     */
    public static GarbageCollectorMXBean getNormalGarbageCollectorBean() {
        if (gcType == null) {
            return null;
        }
        return getGcBean(gcType.getYoungGCName());
    }

    /**
     * @return {@link MemoryPoolMXBean}
     */
    private static MemoryPoolMXBean getMpBean(final String name) {
        List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
        for(MemoryPoolMXBean mpBean : memoryPoolMXBeans){
            // Pool names match by substring, so the first pool in MXBean order whose name contains
            // the search text wins. For example, a search text of "Old Gen" would match a pool
            // named "PS Old Gen".
            if(mpBean.getName().contains(name)) {
                return mpBean;
            }
        }
        
        return null;
    }

    /**
     * @return a PermGen-Space bean
     */
    public static MemoryPoolMXBean getPermGenMemoryBean() {
        if (gcType == null) {
            return null;
        }
        return getMpBean(gcType.getPermGenPoolName());
    }

    /**
     * @return a Old Generation Space bean
     */
    public static MemoryPoolMXBean getOldGenMemoryBean() {
        if (gcType == null) {
            return null;
        }
        return getMpBean(gcType.getOldGenPoolName());
    }

    /**
     * @return the instance of GCEnum in use
     */
    public static GCEnum getGcType() {
        return gcType;
    }

    /**
     * @return Localized message string for the error.
     */
    public static String getUnsupportedGcMessage() {
        // The message is looked up by key through Localization on every call.
        return Localization.getString("monitoring.unsupportedGarbageCollectorsMessage");
    }
}
