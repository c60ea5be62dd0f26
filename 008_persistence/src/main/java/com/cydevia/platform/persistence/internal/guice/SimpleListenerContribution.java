/*
 * Builds its listener by asking the Guice injector for an instance of the given class, so the
 * listener receives its own injected dependencies. Both constructors set single-node true. The
 * one-argument form leaves the context null.
 */
package com.cydevia.platform.persistence.internal.guice;

import com.google.inject.Injector;
import com.cydevia.platform.persistence.events.IPersistenceListener;
import com.cydevia.subterra.base.data.identification.IContextId;

import javax.inject.Inject;

public class SimpleListenerContribution extends ListenerContribution {

    private Injector injector;
    private final Class<? extends IPersistenceListener> listenerClass;

    public SimpleListenerContribution(Class<? extends IPersistenceListener> listenerClass, IContextId contextId) {
        super(contextId, true);
        this.listenerClass = listenerClass;
    }

    public SimpleListenerContribution(Class<? extends IPersistenceListener> listenerClass) {
        this.listenerClass = listenerClass;
    }

    @Override
    public IPersistenceListener createListener() {
        return injector.getInstance(listenerClass);
    }

    @Inject
    public void setInjector(Injector injector) {
        this.injector = injector;
    }
}
