/*
 * Binds the base cycle-counting action to the young-generation collector that MXBeanManager picks
 * for the detected GC type, and supplies its id, name, title and "Normal" collector label. The
 * bean is looked up once, during base-class construction, and stays null if no match is found.
 */
package com.cydevia.platform.monitoring.internal.actions;

import com.cydevia.platform.monitoring.IAction;

/**
 * Action class for the normal Garbage Collector cycles.
 */
public class NormalGarbageCollectorCyclesAction extends AbstractGarbageCollectorCyclesAction implements IAction {
    @Override
    public String getId() {
        return "system.info.garbageCollector.normal.cycles";
    }

    @Override
    public String getName() {
        return "Normal Garbage Collector cycles";
    }

    @Override
    protected String getTitle() {
        return "Normal Garbage Collector cycles";
    }

    @Override
    protected String getCollectorType() {
        return "Normal";
    }

    @Override
    protected void initializeBean() {
        collectorBean = MXBeanManager.getNormalGarbageCollectorBean();
    }
}
