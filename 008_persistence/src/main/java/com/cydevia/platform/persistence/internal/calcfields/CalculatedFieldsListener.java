/*
 * Collects object create, modify and remove notifications per thread and hands them to the fields
 * calculator when a revision ends. During reindexing it instead records which contexts hold
 * affected objects, and it recalculates those contexts once reindexing is switched off. In
 * asynchronous mode, events go through a queue served by one daemon worker thread started in
 * initializeService, which must run before any event is queued. Event delivery can be deferred to
 * a registered transactional command. All per-thread data lives in a ThreadLocal and is dropped
 * after each revision or reindex pass.
 */
package com.cydevia.platform.persistence.internal.calcfields;

import com.cydevia.platform.DeferredTransactionalCommands;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class CalculatedFieldsListener implements IObjectPersistenceListener
{
    private static final Logger log = Logger.getLogger(CalculatedFieldsListener.class);

    private boolean asynchronous;
    private IObjectResolver objResolver;
    private IFieldsCalculator calculator;
    /**
     * The queue is created only in asynchronous mode; in synchronous mode it stays null.
     */
    private BlockingQueue<Event> queue;
    private IShutdownService shutdownService;
    
    /**
     * Holds what one thread has gathered since its last revision end or reindex pass: the pending
     * event, whether reindexing is active, and the contexts to recalculate afterwards.
     */
    private static class ThreadState
    {
        public Event event = new Event();
        public boolean isReindex;
        public Set<IContextId> contextsToReindex = new HashSet<IContextId>();
    }
    
    private ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>();
    
    public CalculatedFieldsListener(boolean asynchronous)
    {
        this.asynchronous = asynchronous;
    }
    
    public void setObjectResolver(IObjectResolver objResolver)
    {
        this.objResolver = objResolver;
    }
    
    public void setCalculator(IFieldsCalculator calculator)
    {
        this.calculator = calculator;
    }
    
    public void setShutdownService(IShutdownService shutdownService)
    {
        this.shutdownService = shutdownService;
    }
    
    public void initializeService()
    {
        if (asynchronous)
        {
            // The terminator is matched by identity, so only this instance stops the worker loop,
            // never an ordinary event.
            final Event terminator = new Event();
            queue = new LinkedBlockingQueue<Event>();
            Runnable calcRunnable = new Runnable() {
                @Override
                public void run()
                {
                    for (;;)
                    {
                        try
                        {
                            Event e = queue.take();
                            if (e == terminator)
                            {
                                break;
                            }
                            fireEvent(e);
                        }
                        catch (InterruptedException e)
                        {
                            // On interruption the worker keeps running while the queue still holds
                            // events, and only ends with an exception when the queue is empty.
                            if (queue.peek() == null)
                            {
                                throw new RuntimeException("Fields calculating thread interrupted", e);
                            }
                        }
                    }
                }
            };
            Thread thread = new Thread(calcRunnable, "FieldsCalculator");
            // As a daemon, the worker does not keep the JVM alive; the shutdown hook enqueues the
            // terminator behind any pending events, so those events are processed first.
            thread.setDaemon(true);
            thread.start();
            shutdownService.registerShutdownHook(new Runnable(){
                @Override
                public void run()
                {
                    queue.add(terminator);
                }});
        }
    }
    
    private ThreadState getState()
    {
        // Each thread's state is created lazily on first use and replaced by a fresh one after
        // clearState.
        ThreadState state = threadState.get();
        if (state == null)
        {
            state = new ThreadState();
            threadState.set(state);
        }
        return state;
    }
    
    private void clearState()
    {
        threadState.set(null);
    }
    
    public void objectsCreated(Collection ids)
    {
        ThreadState state = getState();
        // Outside reindexing, ids are buffered until revisionEnd. During reindexing they are only
        // used for context collection, and only once the calculator's storage exists.
        if (! state.isReindex)
        {
            state.event.created.addAll(ids);
        }
        else if (calculator.isStorageCreated())
        {
            //During reindex only the affected contexts are remembered for recalculation
            collectContextsToReindex(ids);
        }
    }

    public void objectsModified(Collection ids)
    {
        ThreadState state = getState();
        if (! state.isReindex)
        {
            state.event.modified.addAll(ids);
        }
        else if (calculator.isStorageCreated())
        {
            //During reindex only the affected contexts are remembered for recalculation
            collectContextsToReindex(ids);
        }
    }

    public void objectsRemoved(Collection ids)
    {
        ThreadState state = getState();
        if (! state.isReindex)
        {
            state.event.removed.addAll(ids);
        }
        else if (calculator.isStorageCreated())
        {
            //During reindex only the affected contexts are remembered for recalculation
            collectContextsToReindex(ids);
        }
    }
    
    public void objectsNotAccessible(Collection ids)
    {
        // Inaccessible objects are handled exactly like removed ones.
        objectsRemoved(ids);
    }

    public void revisionStart(@Nullable String revision)
    {
        //DO nothing
    }

    public void revisionEnd(String revision)
    {
        ThreadState state = getState();
        // During reindexing the end of a revision is ignored and the state is kept, so contexts
        // keep accumulating until setReindex(false).
        if (! state.isReindex)
        {
            state.event.revision = revision;
            if (calculator.isStorageCreated())
            {
                // The event is captured before clearState, so the deferred or queued work still
                // holds this revision's data after the thread's state is reset.
                final Event event = state.event;
                // When registration is enabled, the delivery runs as a deferred transactional
                // command instead of immediately.
                if (DeferredTransactionalCommands.isRegistrationEnabled())
                {
                    DeferredTransactionalCommands.registerCommand(new Runnable()
                    {
                        public void run()
                        {
                            if (asynchronous)
                            {
                                queue.add(event);
                            }
                            else
                            {
                                fireEvent(event);
                            }
                        }
                    });
                }
                else if (asynchronous)
                {
                    queue.add(event);
                }
                else
                {
                    fireEvent(event);
                }
            }
            // The state is cleared even when the storage does not exist, so events gathered in
            // that case are discarded.
            clearState();
        }
    }

    private void fireEvent(Event e)
    {
        try
        {
            // Exceptions are logged and not rethrown, so a failing calculation does not stop the
            // asynchronous worker or the caller's thread.
            calculator.processEvent(e.created, e.modified, e.removed, e.revision);
        }
        catch (Exception ex)
        {
            log.error("Error in fields calculation, calculated fields may be incorrect!", ex);
        }
    }
    
    private void collectContextsToReindex(Collection uris)
    {
        Set<IContextId> contextsToReindex = getState().contextsToReindex;
        for (Object ouri: uris)
        {
            // Each element must be a SubterraURI; the resolved object's context is kept only if
            // its prototype is one the calculator handles.
            SubterraURI uri = (SubterraURI)ouri;
            IObjectId id = objResolver.getObjectIdForSubterraURI(uri);
            if (calculator.getPrototypes().contains(id.getLocalId().getPrototypeName()))
            {
                contextsToReindex.add(id.getContextId());
            }
        }
    }

    public void setReindex(boolean reindexEventsWillFollow)
    {
        ThreadState state = getState();
        // Passing true starts collecting contexts. Passing false recalculates each collected
        // context once, because the contexts are held in a set, and then clears the thread's
        // state.
        state.isReindex = reindexEventsWillFollow;
        if (!state.isReindex)
        {
            if (calculator.isStorageCreated())
            {
                for (IContextId contextId: state.contextsToReindex)
                {
                    calculator.recalculateAfterReindex(contextId);
                }
            }
            clearState();
        }
    }
    
    /**
     * The created, modified and removed collections are raw and are filled with whatever id
     * collections the notifications pass in.
     */
    public static class Event
    {
        public Collection created = new ArrayList();
        public Collection modified = new ArrayList();
        public Collection removed = new ArrayList();
        public String revision;
    }
}
