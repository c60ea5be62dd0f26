/*
 * Keeps the data object cache and the object index in step with persistence engine events, and
 * forwards each event to a second listener for calculated values. Until doFinishStartup ends,
 * events are queued in startupEvents instead of updating the index. doFinishStartup drains that
 * queue in rounds, reindexes the net set of changed and deleted URIs, then replays the events to
 * the second listener in their original order. Each change also invalidates and refreshes objects
 * whose derived fields depend on the changed ones. The revision opened on a thread by
 * revisionStart is registered as the latest known revision of objects modified on that thread.
 */
package com.cydevia.platform.persistence.internal.pe;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.internal.startup.StartupConfig;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.cache.IDataObjectCache;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.index.IObjectIndex;
import com.cydevia.subterra.index.IndexException;
import com.cydevia.subterra.index.impl.AsyncIndexers;
import com.cydevia.subterra.index.impl.DBHelper;
import com.cydevia.subterra.index.impl.DerivedLinkedRevisionsCache;
import com.cydevia.subterra.persistence.IDerivedFieldsProvider;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IObjectPersistenceListenerEx;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistenceEngineListener implements IObjectPersistenceListenerEx {

    private static final Logger log = Logger.getLogger(PersistenceEngineListener.class);

    private final IObjectIndex index;
    private final IDataObjectCache cache;
    private final IDataService ds;
    private final IPersistenceEngine pe;
    private final IObjectResolver resolver;
    private final IDerivedFieldsProvider derivedFieldsProvider;
    /**
     * Receives every event after the cache and index work, or during the replay in
     * doFinishStartup.
     */
    private final IObjectPersistenceListener calcListener;

    /**
     * True until doFinishStartup finds the queue empty; read and written only while holding the
     * startupEvents monitor.
     */
    private boolean startup = true;
    /**
     * Queue of deferred events; it is also the lock that guards startup.
     */
    private final List<Event> startupEvents = new ArrayList<Event>();
    private ModuleAttachmentModificationHandler moduleAttachmentModificationHandler;
    @NotNull
    private ThreadLocal<String> currentRevision = new ThreadLocal<String>();

    public PersistenceEngineListener(IObjectIndex index, IDataObjectCache cache, IDataService ds,
            IPersistenceEngine pe, IObjectPersistenceListener calcListener, IContextService contextService) {
        this.index = index;
        this.cache = cache;
        this.ds = ds;
        this.pe = pe;
        // The resolver and the derived fields provider are taken from the engine once, here.
        this.resolver = pe.getObjectResolver();
        this.startup = true;
        this.derivedFieldsProvider = pe.getDerivedFieldsProvider();
        this.calcListener = calcListener;
        this.moduleAttachmentModificationHandler = new ModuleAttachmentModificationHandler(index, cache, resolver,
                contextService);
    }

    public void doFinishStartup() {
        log.info("Flushing startup index events, starting iterations.");
        MeasureTime mt = new MeasureTime(); 
        int iteration = 1;
        try {
            // Each round takes a snapshot under the lock and processes it outside the lock, so
            // events queued meanwhile fall into the next round.
            while (true) {
                List<Event> events = new ArrayList<Event>();
                synchronized (startupEvents) {
                    if (startupEvents.isEmpty()) {
                        // The flag is switched under the same lock the event methods check, so no
                        // event can be queued after the final empty check and then never
                        // processed.
                        startup = false;
                        return;
                    }
                    events.addAll(startupEvents);
                    startupEvents.clear();
                }
                log.info("Iteration " + iteration + " - processing " + events.size() + " events");
                Set<SubterraURI> toReindex = new HashSet<SubterraURI>();
                Set<SubterraURI> toReindexDeleted = new HashSet<SubterraURI>();
                // In the first round, derived-field invalidation skips events inside SET_REINDEX
                // ranges; the reindex sets below still use all events.
                if (iteration == 1) {
                    // first iteration ignores events that arrived within reindex ranges
                    invalidateObjectsWithDerivedFields(filterReindexEvents(events), toReindex);
                } else {
                    invalidateObjectsWithDerivedFields(events, toReindex);
                }
                // Later events override earlier ones for the same URI: created then removed ends
                // only in toReindexDeleted, and removed then modified ends only in toReindex.
                for (Event event : events) {
                    if (event.type == Event.EEventType.CREATED || event.type == Event.EEventType.MODIFIED) {
                        toReindex.addAll(event.ids);
                        toReindexDeleted.removeAll(event.ids);
                    } else if (event.type == Event.EEventType.REMOVED) {
                        toReindex.removeAll(event.ids);
                        toReindexDeleted.addAll(event.ids);
                    }
                }
                executeReindex(iteration, toReindex, toReindexDeleted);
                // The replay to calcListener runs after the index update and in queued order.
                for (Event event : events) {
                    switch (event.type) {
                    case CREATED:
                        calcListener.objectsCreated(event.ids);
                        break;
                    case MODIFIED:
                        calcListener.objectsModified(event.ids);
                        break;
                    case REMOVED:
                        calcListener.objectsRemoved(event.ids);
                        break;
                    case REVISION_START:
                        calcListener.revisionStart(event.revision);
                        break;
                    case REVISION_END:
                        calcListener.revisionEnd(event.revision);
                        break;
                    case SET_REINDEX:
                        calcListener.setReindex(event.reindexEventsWillFollow);
                        break;
                    }
                }
                ++iteration;
            }
        } finally {
            log.info("Flushing took " + mt);
        }
    }

    private void executeReindex(int iteration, @NotNull Set<SubterraURI> toReindex,
            @NotNull Set<SubterraURI> toReindexDeleted) {
        log.info(" - reindexing " + toReindex.size() + " existing objects and " + toReindexDeleted.size()
                + " deleted objects.");
        try {
            AsyncIndexers asyncIndexers = index.getReindexAsyncIndexers();
            // Only the first round of a startup reindex handles deleted objects separately.
            // DerivedLinkedRevisionsCache is active during the head-and-history pass and is
            // stopped in finally.
            if (StartupConfig.isReindex() && iteration == 1) {
                try {
                    DerivedLinkedRevisionsCache.startUsing(false);
                    index.reindexHeadAndHistory(toReindex, asyncIndexers);
                } finally {
                    DerivedLinkedRevisionsCache.stopUsing();
                }
                index.reindexHistoryDeleted(toReindexDeleted, asyncIndexers);
            } else {
                /* deleted objects are reindexed together with the existing ones */
                toReindex.addAll(toReindexDeleted);
                index.reindexHeadAndHistory(toReindex, asyncIndexers);
            }
            // asyncIndexers may be null; when present, the work queued by the reindex calls runs
            // here.
            if (asyncIndexers != null) {
                asyncIndexers.run(false);
            }
        } catch (IndexException e) {
            log.error("Error on index update, reindex suggested.", e);
        }

    }

    /**
     * Drops every SET_REINDEX event and every event between a true one and the next false one. For
     * example, [created a, SET_REINDEX true, modified b, SET_REINDEX false, removed c] gives
     * [created a, removed c].
     */
    private List<Event> filterReindexEvents(List<Event> events) {
        List<Event> filtered = new ArrayList<Event>();
        boolean reindexEvents = false;
        for (Event event : events) {
            if (event.type == Event.EEventType.SET_REINDEX) {
                reindexEvents = event.reindexEventsWillFollow;
            } else if (!reindexEvents) {
                filtered.add(event);
            }
        }
        return filtered;
    }

    @Override
    public void objectsCreated(Collection ids) {
        objectsCreated(ids, null);
    }
    
    @NotNull
    private Collection filterOutTemporaryIds(@NotNull Collection ids) {
        Collection<SubterraURI> result = new ArrayList<SubterraURI>(ids.size());
        for (Iterator iter = ids.iterator(); iter.hasNext();) {
            SubterraURI uri = (SubterraURI) iter.next();
            IObjectId objectId = resolver.getObjectIdForSubterraURI(uri);
            if (!objectId.getLocalId().isTemporary()) {
                result.add(uri);
            }
        }
        return result;
    }

    public void objectsCreated(@NotNull Collection ids, @Nullable String revision) {
        // When the platform's liveDocs2010Enabled setting is on, temporary objects are left out
        // before any other step.
        if (Configuration.getInstance().platform().liveDocs2010Enabled()) {
            ids = filterOutTemporaryIds(ids);
        }
        synchronized (startupEvents) {
            // During startup a creation is only queued, and its cache eviction is not done here.
            if (startup) {
                startupEvents.add(new Event(Event.EEventType.CREATED, ids, revision));
                return;
            }
        }
        // Created objects are evicted together with their history before they are indexed.
        removeObjectsFromCache(ids, true);
        try {
            index.addToIndex(ids);
		} catch (IndexException e) {
			log.error("Error on index update", e);
        }
        invalidateObjectsWithDerivedFields(ids);
        calcListener.objectsCreated(ids);
    }

    @Override
    public void objectsModified(Collection ids) {
        objectsModified(ids, null);
    }

    public void objectsModified(@NotNull Collection ids, @Nullable String revision) {
        if (Configuration.getInstance().platform().liveDocs2010Enabled()) {
            ids = filterOutTemporaryIds(ids);
        }
        if (log.isDebugEnabled()) {
            log.debug("objectsModified: " + ids);
        }
        // This path passes false, so async fields are not refreshed.
        objectsModified(ids, revision, false);
    }

    /**
     * Unlike the two-argument form, this overload does not filter out temporary ids.
     */
    public void objectsModified(Collection ids, String revision, boolean includeAsyncFields) {
        // Uses the thread's open revision, not the revision argument.
        registerLatestRevision(ids, currentRevision.get());
        // Eviction runs before the startup check, so modified objects leave the cache even while
        // their index update is deferred.
        removeObjectsFromCache(ids, false);
        synchronized (startupEvents) {
            if (startup) {
                startupEvents.add(new Event(Event.EEventType.MODIFIED, ids, revision));
                return;
            }
        }
        try {
            index.refreshIndex(ids, includeAsyncFields);
        } catch (IndexException e) {
            log.error("Error on index update", e);
        }
        invalidateObjectsWithDerivedFields(ids);
        calcListener.objectsModified(ids);
    }

    private void registerLatestRevision(@NotNull Collection<SubterraURI> uris, @Nullable String newRevision) {
        // A null revision, meaning no revisionStart is open on this thread, registers nothing.
        if (newRevision != null) {
            for (SubterraURI uri : uris) {
                cache.registerLatestKnownRevision(uri, newRevision);
            }
        }
    }

    @Override
    public void objectsRemoved(Collection ids) {
        objectsRemoved(ids, null);
    }

    public void objectsRemoved(@NotNull Collection ids, @Nullable String revision) {
        if (Configuration.getInstance().platform().liveDocs2010Enabled()) {
            ids = filterOutTemporaryIds(ids);
        }
        // Removed objects are evicted with their history even during startup.
        removeObjectsFromCache(ids, true);
        synchronized (startupEvents) {
            if (startup) {
                startupEvents.add(new Event(Event.EEventType.REMOVED, ids, revision));
                return;
            }
        }
        try {
            // The URIs are tagged with the last revision committed by the current thread before
            // removal from the index.
            String rev = ds.getLastRevisionCommitedByCurrentThread();
            index.removeFromIndex(DBHelper.setRevision(resolver, ids, rev));
        } catch (IndexException e) {
            log.error("Error on index update", e);
        }
        invalidateObjectsWithDerivedFields(ids);
        calcListener.objectsRemoved(ids);
    }

    /**
     * Invalidates and reindexes objects whose derived fields depend on the updated objects.
     */
    private void invalidateObjectsWithDerivedFields(Collection updatedObjects) {
        // The provider decides which objects depend on the updated ones; an empty set skips both
        // eviction and refresh.
        Set uris = this.derivedFieldsProvider.getObjectsToInvalidate(updatedObjects);
        if (!uris.isEmpty()) {
            removeObjectsFromCache(uris, false);
            try {
                index.refreshIndex(uris);
            } catch (IndexException e) {
                log.error("Error on index update", e);
            }
        }
    }

    /**
     * Startup variant: it evicts the dependants at once but only collects their URIs into
     * toRefresh for the round's reindex. Events without ids, such as revision and reindex markers,
     * are skipped.
     */
    private void invalidateObjectsWithDerivedFields(List<Event> events, Set<SubterraURI> toRefresh) {
        for (Event event : events) {
            if (event.ids != null) {
                Set uris = this.derivedFieldsProvider.getObjectsToInvalidate(event.ids);
                removeObjectsFromCache(uris, false);
                toRefresh.addAll(uris);
            }
        }
    }

    /**
     * With includingHistory, each historical URI that DBHelper.collectHistory gathers is evicted
     * too. If collecting throws, the error is logged and the URI itself is still evicted. Every
     * URI is also passed to the module attachment handler.
     */
    private void removeObjectsFromCache(Collection ids, boolean includingHistory) {
        for (Iterator iter = ids.iterator(); iter.hasNext();) {
            SubterraURI uri = (SubterraURI) iter.next();
            if (includingHistory) {
                List<SubterraURI> history = new ArrayList<SubterraURI>();

                try {
                    DBHelper.collectHistory(uri, history, pe, resolver, false);
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }

                for (SubterraURI historical : history) {
                    cache.invalidateUri(historical);
                }
            }
            cache.invalidateUri(uri);
            moduleAttachmentModificationHandler.handleModification(uri);
        }
    }

    @Override
    public void revisionStart(@Nullable String revision) {
        synchronized (startupEvents) {
            // During startup the revision is only queued and the thread-local stays unset, so
            // modifications queued meanwhile register no revision.
            if (startup) {
                startupEvents.add(new Event(Event.EEventType.REVISION_START, revision));
                return;
            }
        }
        currentRevision.set(revision);
        calcListener.revisionStart(revision);
    }

    @Override
    public void revisionEnd(String revision) {
        synchronized (startupEvents) {
            if (startup) {
                startupEvents.add(new Event(Event.EEventType.REVISION_END, revision));
                return;
            }
        }
        // Clears this thread's revision so later modifications on the thread register none.
        currentRevision.remove();
        calcListener.revisionEnd(revision);
    }

    @Override
    public void setReindex(boolean reindexEventsWillFollow) {
        synchronized (startupEvents) {
            if (startup) {
                startupEvents.add(new Event(Event.EEventType.SET_REINDEX, reindexEventsWillFollow));
                return;
            }
        }
        // Outside startup, the flag only goes on to calcListener.
        calcListener.setReindex(reindexEventsWillFollow);
    }

    @Override
    public void objectsNotAccessible(Collection ids) {
        objectsNotAccessible(ids, null);
    }

    /**
     * Objects that are no longer accessible are handled exactly as removed ones.
     */
    public void objectsNotAccessible(@NotNull Collection ids, @Nullable String revision) {
    	objectsRemoved(ids, revision);
	}
}
