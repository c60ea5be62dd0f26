/*
 * Binds the base cycle-counting action to the old-generation collector that MXBeanManager picks
 * for the detected GC type, and supplies its id, name, title and "Full" label. The bean is looked
 * up once, during base-class construction.
 */
package com.cydevia.platform.monitoring.internal.actions;

import com.cydevia.platform.monitoring.IAction;

/**
 * Action class for the full Garbage Collector cycles.
 */
public class FullGarbageCollectorCyclesAction extends AbstractGarbageCollectorCyclesAction implements IAction {
    @Override
    public String getId() {
        return "system.info.garbageCollector.full.cycles";
    }

    @Override
    public String getName() {
        return "Full Garbage Collector cycles";
    }

    @Override
    protected String getTitle() {
        return "Full Garbage Collector cycles";
    }

    @Override
    protected String getCollectorType() {
        return "Full";
    }

    @Override
    protected void initializeBean() {
        collectorBean = MXBeanManager.getFullGarbageCollectorBean();
    }
}
