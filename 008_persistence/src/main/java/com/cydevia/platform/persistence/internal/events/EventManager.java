/*
 * Dispatches persistence events taken from the event queue to registered listeners, on one thread
 * that runs as the system user. Listeners live in two insertion-ordered maps, one for all nodes
 * and one that is used only in a cluster. Each entry has an optional set of prototype names and an
 * optional context id. For each popped event, the processor snapshots both maps under their locks
 * and collects the event's prototype names and context ids. It then calls every matching all-nodes
 * listener. In a cluster it calls the one-node listeners only if this node wins the revision in
 * the cluster event store, or, for events without a revision, only if this node runs the build's
 * job. Each listener gets a wrapper that reports revisions containing "-" as null. Once dispatch
 * completes, the oldest stored event-properties entry for the revision is removed.
 */
package com.cydevia.platform.persistence.internal.events;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.store.EventStoreManager;
import com.cydevia.core.util.DisposableContext;
import com.cydevia.core.util.SHA1;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.persistence.events.IEventManager;
import com.cydevia.platform.persistence.events.IPersistenceEvent;
import com.cydevia.platform.persistence.events.IPersistenceListener;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.UnsupportedEncodingException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class EventManager implements IEventManager {
    private static final Logger log = Logger.getLogger(EventManager.class);
    private static final Logger clusterLog = Logger.getLogger(EventManager.class.getName()
            + ".cluster"); //$NON-NLS-1$

    private final ISecurityService ss;
    private final IJobManager jobManager;
    /**
     * A LinkedHashMap keeps registration order, which is the order in which listeners are called.
     * Registering the same listener again replaces its params but keeps its original position.
     */
    private final Map<IPersistenceListener, ListenerParams> listenersForAllNodes = new LinkedHashMap<IPersistenceListener, ListenerParams>();
    /**
     * Filled only when a listener registers with singleNode set while running in a cluster.
     */
    private final Map<IPersistenceListener, ListenerParams> listenersForOneNode = new LinkedHashMap<IPersistenceListener, ListenerParams>();
    private final IEventQueue queue;
    private final ClusterService clusterService;
    /**
     * Assigned only in a cluster, so it stays null otherwise. It is read only on the one-node
     * path, which the processor enters only in a cluster.
     */
    private EventStoreManager storeManager;

    public EventManager(IEventQueue queue, ISecurityService ss, ClusterService clusterService, IJobService jobService) {
        if (queue == null) {
            throw new IllegalArgumentException("Event queue must not be null."); //$NON-NLS-1$
        }
        if (ss == null) {
            throw new IllegalArgumentException("The security service must not be null"); //$NON-NLS-1$
        }
        this.clusterService = clusterService;
        // jobService is dereferenced here without a check, so it must not be null, unlike
        // clusterService.
        this.jobManager = jobService.getJobManager();
        if (this.clusterService != null && clusterService.isCluster()) {
            final String clusterId = clusterService.info().getCluster().getId();
            this.storeManager = EventStoreManager.getInstance(clusterService.store(),
                    clusterService.location().cluster(clusterId).toLocation());
        }
        this.queue = queue;
        this.ss = ss;
    }

    @Override
    public void deregisterListener(IPersistenceListener l) {
        if (l == null) {
            throw new IllegalArgumentException("Listener can't be null!"); //$NON-NLS-1$
        }
        // The listener is removed from both maps, because the caller does not say which map it was
        // put in.
        synchronized (this.listenersForAllNodes) {
            this.listenersForAllNodes.remove(l);
        }
        synchronized (this.listenersForOneNode) {
            this.listenersForOneNode.remove(l);
        }
    }

    @Override
    public void registerListener(IPersistenceListener l, String[] prototypes, IContextId context, boolean singleNode) {
        if (l == null) {
            throw new IllegalArgumentException("Listener can't be null!"); //$NON-NLS-1$
        }
        // A singleNode request outside a cluster falls back to the all-nodes map, so the listener
        // still runs on the only node.
        if (singleNode && clusterService != null && clusterService.isCluster()) {
            synchronized (this.listenersForOneNode) {
                this.listenersForOneNode.put(l, new ListenerParams(prototypes, context));
            }
        } else {
            synchronized (this.listenersForAllNodes) {
                this.listenersForAllNodes.put(l, new ListenerParams(prototypes, context));
            }
        }
    }

    @Override
    public void registerListener(IPersistenceListener l, String[] prototypes, IContextId context) {
        registerListener(l, prototypes, context, false);
    }

    @Override
    public void registerListener(IPersistenceListener l) {
        registerListener(l, null, null);
    }

    @Override
    public void registerListener(IPersistenceListener l, String[] prototypes) {
        registerListener(l, prototypes, null);
    }

    @Override
    public void registerListener(IPersistenceListener l, IContextId context) {
        registerListener(l, null, context);
    }

    /**
     * Each call starts a new thread, and all such threads pop from the same queue.
     */
    public void startEventProcessing() {
        Thread processingThread = new Thread(new EventsProcessor(),
                "Persistence Events Processing Thread"); //$NON-NLS-1$
        processingThread.start();
    }

    private class EventsProcessor implements Runnable {
        @Override
        public void run() {
            ss.doAsSystemUser(new EventsProcessingAction());
        }
    }

    /**
     * True only for a non-null revision whose created list holds exactly one object and that
     * object is an IRevision. For example, two created objects give false.
     */
    public static boolean isIRevision(@NotNull IPersistenceEvent event) {
        List<?> created = event.getCreated();

        if (event.getRevision() != null &&
                created.size() == 1 &&
                created.get(0) instanceof IRevision) {
            return true;
        } else {
            return false;
        }
    }

    private class EventsProcessingAction implements PrivilegedAction {
        @Override
        public Object run() {
            IPersistenceEvent event;
            // The loop ends only when pop throws ShutdownException. Any other failure for an event
            // is caught below and logged, so the thread goes on to the next event.
            for (; ; ) {
                try {
                    event = queue.pop();
                } catch (ShutdownException e) {
                    break;
                }
                if (log.isDebugEnabled()) {
                    log.debug("Persistence event processing started."); //$NON-NLS-1$
                }
                try {
                    // Computed once per event and reused for every listener's matches check.
                    EventParams eParams = new EventParams(event);
                    Map<IPersistenceListener, ListenerParams> listenersForAllNodesCopy;
                    // Copies are taken under each map's lock, so listeners can register or
                    // deregister during dispatch without changing this iteration, and no lock is
                    // held while listeners run.
                    synchronized (EventManager.this.listenersForAllNodes) {
                        listenersForAllNodesCopy = new LinkedHashMap<IPersistenceListener, ListenerParams>(
                                EventManager.this.listenersForAllNodes);
                    }
                    Map<IPersistenceListener, ListenerParams> listenersForOneNodeCopy;
                    synchronized (EventManager.this.listenersForOneNode) {
                        listenersForOneNodeCopy = new LinkedHashMap<IPersistenceListener, ListenerParams>(
                                EventManager.this.listenersForOneNode);
                    }
                    if (EventManager.this.clusterService != null
                            && EventManager.this.clusterService.isCluster()) {
                        EventManager.clusterLog.info(("Got persistence event, following listeners will be executed on one node in cluster: " //$NON-NLS-1$
                                + listenersForOneNodeCopy));
                    }
                    // The TxLogger block is ended in the finally, before the DisposableContext is
                    // closed, even if a listener phase throws.
                    try (DisposableContext context = new DisposableContext()) {
                        try {
                            TxLogger.blockBegan("");
                            processListenersForAllNodes(listenersForAllNodesCopy, eParams, event);
                            if (!listenersForOneNodeCopy.isEmpty() && EventManager.this.clusterService != null && EventManager.this.clusterService.isCluster()) {
                                processListenersForOneNode(listenersForOneNodeCopy, eParams, event);
                            }
                        } finally {
                            TxLogger.blockEnded();
                        }
                    }
                    // Reached only when dispatch did not throw. It drops one stored properties
                    // entry for the revision, matching one earlier storeCurrentEventProperties
                    // call.
                    EventPropertiesManager.removeEventProperties(event);
                } catch (Throwable e) {
                    log.error("Persistence event processing failed", e); //$NON-NLS-1$
                } finally {
                    if (log.isDebugEnabled()) {
                        log.debug("Persistence event processing finished."); //$NON-NLS-1$
                    }
                }
            }
            return null;
        }

        protected void processListenersForOneNode(
                @NotNull Map<IPersistenceListener, ListenerParams> listenersForOneNodeCopy,
                @NotNull EventParams eParams, @NotNull IPersistenceEvent event) {
            String revision = event.getRevision();
            if (revision != null) {
                final ClusterNode node = clusterService.info().getThisNode();
                clusterLog.info(String.format(
                        "Trying to put revision %s into zookeeper storage by node: %s", //$NON-NLS-1$
                        revision, node));
                // If computing the checksum fails, this keeps its initial value, and that value is
                // what is passed to the store.
                String codeValue = ""; //$NON-NLS-1$
                try {
                    // The checksum covers the content from getContent: revision, previous revision
                    // and all object URIs. Nodes given the same event therefore pass the same
                    // value.
                    codeValue = SHA1.checksum(getContent(event), null);
                } catch (UnsupportedEncodingException e) {
                    log.info(e);
                }
                // Going by the log messages around it, a true result means this node recorded the
                // revision in the cluster store and so is the one node that runs these listeners.
                if (storeManager.isLocallyProcessed(revision, EventStoreManager.Usage.EVENT, codeValue)) {
                    clusterLog.info(String.format(
                            "Revision %s was sucessfully put into zookeeper storage by node: %s", //$NON-NLS-1$
                            revision, node));
                    final String message = String.format(
                            "Revision %s will be processed by one node in cluster, selected node: %s", //$NON-NLS-1$
                            revision, node);
                    clusterLog.info(message);
                    handleEventInternal(listenersForOneNodeCopy, eParams, event);
                    clusterLog.info(String.format(
                            "Revision %s was successfully processed by node: %s", //$NON-NLS-1$
                            revision, node));
                    try {
                        Long.parseLong(revision);
                    } catch (NumberFormatException e) {
                        return;
                    }
                }
            } else {
                // no revision: decide by the node running the build's job
                IPObjectList objects = event.getCreated();
                // The lists are tried in the order created, deleted, modified. Only the first
                // non-empty list is used; if all three are null or empty, no one-node listener
                // runs.
                if (objects == null || objects.isEmpty()) {
                    objects = event.getDeleted();
                }
                if (objects == null || objects.isEmpty()) {
                    objects = event.getModified();
                }
                if (objects == null || objects.isEmpty()) {
                    return;
                }

                // Only the first object's prototype is checked, whatever the other objects are.
                IPObject object = (IPObject) objects.get(0);
                // The prototype name decides, as in listener filtering.
                if (object.getPrototype().getName().equals("Build")) { //build
                    // The "jobId" value must be a String. Listeners run here only if the job
                    // exists and its node id equals this node's id; otherwise this node calls no
                    // one-node listener.
                    final String jobId = (String) object.getValue("jobId");
                    IJob job = jobManager.getJob(jobId);
                    if (job != null && job.getNodeId().equals(
                            clusterService.info().getThisNode().getNodeId())) {
                        handleEventInternal(listenersForOneNodeCopy, eParams, event);
                    }
                }
            }
        }

        /**
         * Each listener's exception is caught and logged, so the listeners after it in the map
         * still run.
         */
        private void handleEventInternal(
                Map<IPersistenceListener, ListenerParams> listenersForOneNodeCopy,
                EventParams eParams, IPersistenceEvent event) {
            for (Map.Entry<IPersistenceListener, ListenerParams> entry : listenersForOneNodeCopy
                    .entrySet()) {
                ListenerParams lParams = entry.getValue();
                if (lParams.matches(eParams)) {
                    try {
                        handleEventImpl(entry.getKey(), lParams, event);
                    } catch (Throwable e) {
                        log.error("Exception thrown by event listener.", e); //$NON-NLS-1$
                    }
                }
            }
        }

        private void handleEventImpl(@NotNull IPersistenceListener listener,
                @NotNull ListenerParams params, @NotNull IPersistenceEvent event) {
            // Each listener gets its own view, filtered by its own params and wrapped so that
            // artificial revisions are hidden.
            PersistenceEvent filteredEvent = new PersistenceEvent(
                    EventManager.this.createFilteredEvent(event, params));
            // began and ended bracket the listener call; ended runs in the finally even when the
            // listener throws.
            String name = TxLogger.contributionName(listener, IPersistenceListener.class);
            try {
                TxLogger.began("persistence listener", name);
                listener.handleEvent(filteredEvent);
            } finally {
                TxLogger.ended("persistence listener", name);
            }
        }

        protected void processListenersForAllNodes(
                @NotNull Map<IPersistenceListener, ListenerParams> listenersForAllNodesCopy,
                @NotNull EventParams eParams, @NotNull IPersistenceEvent event) {
            // call listeners
            for (Map.Entry<IPersistenceListener, ListenerParams> entry : listenersForAllNodesCopy
                    .entrySet()) {
                ListenerParams lParams = entry.getValue();
                if (lParams.matches(eParams)) {
                    try {
                        handleEventImpl(entry.getKey(), lParams, event);
                    } catch (Throwable e) {
                        log.error("Exception thrown by event listener.", e); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * With neither filter set, the listener gets the original event inside the PersistenceEvent
     * wrapper, with nothing filtered out.
     */
    private IPersistenceEvent createFilteredEvent(IPersistenceEvent event,
            ListenerParams params) {
        if (params.prototypes == null && params.contextId == null) {
            return event;
        }
        return new FilteringPersistenceEvent(event, params.prototypes, params.contextId);
    }

    /**
     * Plain string concatenation, so a null revision becomes "null". For example, revision "12",
     * previous "11" and one created object with URI u give "1211" followed by u. Every list
     * element is cast to IPObject.
     */
    public static String getContent(IPersistenceEvent event) {
        String content = event.getRevision() + event.getPreviousRevision();
        for (Object obj : event.getCreated()) {
            content += ((IPObject) obj).getUri();
        }
        for (Object obj : event.getModified()) {
            content += ((IPObject) obj).getUri();
        }
        for (Object obj : event.getDeleted()) {
            content += ((IPObject) obj).getUri();
        }
        return content;
    }

    private class ListenerParams {
        /**
         * Null means any prototype matches. An empty array gives an empty set, which never
         * matches.
         */
        private final Set prototypes;
        private final IContextId contextId;

        public ListenerParams(String[] prototypes, IContextId contextId) {
            if (prototypes == null) {
                this.prototypes = null;
            } else {
                this.prototypes = new HashSet(Arrays.asList(prototypes));
            }
            this.contextId = contextId;
        }

        /**
         * The context id, if set, must be among the event's context ids. Then any one listed
         * prototype present in the event is enough. For example, prototypes {A, B} against an
         * event with {B} match.
         */
        public boolean matches(EventParams eventParams) {
            if (contextId != null) {
                if (!eventParams.contextIds.contains(contextId)) {
                    return false;
                }
            }
            if (prototypes != null) {
                Iterator iter = prototypes.iterator();
                while (iter.hasNext()) {
                    String proto = (String) iter.next();
                    if (eventParams.prototypes.contains(proto)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Persistence event to be provided to the listener to hide internal implementation details.
     */
    public static class PersistenceEvent implements IPersistenceEvent {

        @NotNull
        private final IPersistenceEvent event;

        public PersistenceEvent(@NotNull IPersistenceEvent event) {
            this.event = event;
        }

        /**
         * @see IPersistenceEvent#getCreated()
         */
        @Override
        public IPObjectList getCreated() {
            return event.getCreated();
        }

        /**
         * @see IPersistenceEvent#getModified()
         */
        @Override
        public IPObjectList getModified() {
            return event.getModified();
        }

        /**
         * @see IPersistenceEvent#getDeleted()
         */
        @Override
        public IPObjectList getDeleted() {
            return event.getDeleted();
        }

        /**
         * @see IPersistenceEvent#getRevision()
         */
        @Override
        public String getRevision() {
            // For example, "5-2" is returned as null, while "5" is returned unchanged.
            final String revision = event.getRevision();
            return EventManager.isArtificialRevision(revision) ? null : revision;
        }

        /**
         * @see IPersistenceEvent#getPreviousRevision()
         */
        @Override
        public String getPreviousRevision() {
            final String prevRevision = event.getPreviousRevision();
            return EventManager.isArtificialRevision(prevRevision) ? null : prevRevision;
        }

        /**
         * Returns the raw revision, including artificial ones that getRevision hides.
         */
        public String getUnmodifiedRevision() {
            String revision = event.getRevision();
            return revision;
        }

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return "PersistenceEvent[\n" + //$NON-NLS-1$
                    "  Revision: " + getRevision() + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "  Previous Revision: " + getPreviousRevision() + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "  Created: " + getCreated() + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "  Modified: " + getModified() + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "  Deleted: " + getDeleted() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private class EventParams {
        /**
         * Union over the created, modified and deleted lists; duplicates collapse.
         */
        private final Set prototypes = new HashSet();
        private final Set contextIds = new HashSet();

        public EventParams(IPersistenceEvent event) {
            fill(event.getCreated());
            fill(event.getModified());
            fill(event.getDeleted());
        }

        private void fill(IPObjectList objs) {
            Iterator iter = objs.iterator();
            while (iter.hasNext()) {
                IPObject obj = (IPObject) iter.next();
                prototypes.add(obj.getPrototype().getName());
                contextIds.add(obj.getContextId());
            }
        }
    }

    /**
     * Any revision containing "-" counts as artificial; null does not.
     */
    static boolean isArtificialRevision(String revision) {
        if ((revision != null) && revision.contains("-")) { //$NON-NLS-1$
            return true;
        } else {
            return false;
        }
    }
}
