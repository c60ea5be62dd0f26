/*
 * Forwards every persistence event to one delegate chosen once in initializeService from the
 * calculator's mode. The three setters must run before initializeService, which hands their values
 * to the CalculatedFieldsListener it builds. Until initializeService runs the delegate is null, so
 * an event sent earlier throws NullPointerException.
 */
package com.cydevia.platform.persistence.internal.calcfields;

import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class DelegatingCalculatedFieldsListener implements IObjectPersistenceListener {
    private static final Logger log = Logger.getLogger(DelegatingCalculatedFieldsListener.class);

    private IObjectPersistenceListener delegate;

    private IObjectResolver objResolver;
    private IFieldsCalculator calculator;
    private IShutdownService shutdownService;

    public void setObjectResolver(IObjectResolver objResolver) {
        this.objResolver = objResolver;
    }

    public void setCalculator(IFieldsCalculator calculator) {
        this.calculator = calculator;
    }

    public void setShutdownService(IShutdownService shutdownService) {
        this.shutdownService = shutdownService;
    }

    public void initializeService() {
        String mode = calculator.getMode();
        log.info("Calculated fields mode: " + mode);
        // Only "async" and "sync" create a real listener, with asynchronous true only for "async".
        // "off" or any other mode string installs the no-op listener, which drops every event.
        if (IFieldsCalculator.MODE_ASYNC.equals(mode) ||
                IFieldsCalculator.MODE_SYNC.equals(mode)) {
            boolean asynchronous = IFieldsCalculator.MODE_ASYNC.equals(mode);
            // The new listener gets the same calculator, resolver and shutdown service and is
            // initialized before it is assigned to delegate.
            CalculatedFieldsListener listener = new CalculatedFieldsListener(asynchronous);
            listener.setCalculator(calculator);
            listener.setObjectResolver(objResolver);
            listener.setShutdownService(shutdownService);
            listener.initializeService();
            delegate = listener;
        } else {
            delegate = new VoidCalculatedFieldsListener();
        }
    }

    @Override
    public void objectsCreated(Collection ids) {
        delegate.objectsCreated(ids);
    }

    @Override
    public void objectsModified(Collection ids) {
        delegate.objectsModified(ids);
    }

    @Override
    public void objectsNotAccessible(Collection ids) {
        delegate.objectsNotAccessible(ids);
    }

    @Override
    public void objectsRemoved(Collection ids) {
        delegate.objectsRemoved(ids);
    }

    @Override
    public void revisionStart(@Nullable String revision) {
        delegate.revisionStart(revision);
    }

    @Override
    public void revisionEnd(String revision) {
        delegate.revisionEnd(revision);
    }

    @Override
    public void setReindex(boolean reindexEventsWillFollow) {
        delegate.setReindex(reindexEventsWillFollow);
    }

    /**
     * No-op listener used when calculation is not enabled; every method ignores its arguments.
     */
    private static class VoidCalculatedFieldsListener implements IObjectPersistenceListener {

        @Override
        public void objectsCreated(Collection ids) {
        }

        @Override
        public void objectsModified(Collection ids) {
        }

        @Override
        public void objectsNotAccessible(Collection ids) {
        }

        @Override
        public void objectsRemoved(Collection ids) {
        }

        @Override
        public void revisionStart(@Nullable String revision) {
        }

        @Override
        public void revisionEnd(String revision) {
        }

        @Override
        public void setReindex(boolean reindexEventsWillFollow) {
        }
    }
}
