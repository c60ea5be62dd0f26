/*
 * Holds a listener class and builds a new instance of it through the Guice injector on each
 * createListener call.
 */
package com.cydevia.platform.jobs.internal.guice;

import com.google.inject.Injector;
import com.cydevia.platform.jobs.IJobStateListener;

import javax.inject.Inject;

public class JobStateListenerContribution {

    private Injector injector;
    private final Class<? extends IJobStateListener> listenerClass;
    
    public JobStateListenerContribution(Class<? extends IJobStateListener> listenerClass) {
        this.listenerClass = listenerClass;
    }
    
    /**
     * The injector must already have been set through the injected setter; until then it is null
     * and this call cannot succeed.
     */
    public IJobStateListener createListener() {
        return injector.getInstance(listenerClass);
    }
    
    @Inject
    public void setInjector(Injector injector) {
        this.injector = injector;
    }

}
