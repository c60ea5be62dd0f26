/*
 * Collects, per thread, the URIs of objects reported as created, modified and removed, and skips
 * any whose resolved local id is temporary. On revisionEnd it pushes the three buffers, with the
 * revision, to the event queue. The push happens at once, or later as a deferred transactional
 * command when registration is enabled. Before pushing it stores the thread's event properties
 * under the revision, and afterwards it resets the buffers. A shared reindex flag, read and
 * written under the instance lock, makes the change callbacks and revisionEnd return without doing
 * anything while it is set.
 */
package com.cydevia.platform.persistence.internal.events;

import com.cydevia.platform.DeferredTransactionalCommands;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Listener that creates events based on low-level ACID events.
 */
public class EventCreatingListener implements IObjectPersistenceListener {

    private static final Logger log = Logger.getLogger(EventCreatingListener.class);

    private final IEventQueue queue;

    private final IObjectResolver objectResolver;

    /**
     * Per-thread buffers that addNonTempIds creates on first use and clearChangesToProcess resets
     * to null. An unset buffer and an empty one both count as "no changes".
     */
    private final ThreadLocal<List<SubterraURI>> threadCreated = new ThreadLocal<List<SubterraURI>>();
    private final ThreadLocal<List<SubterraURI>> threadModified = new ThreadLocal<List<SubterraURI>>();
    private final ThreadLocal<List<SubterraURI>> threadRemoved = new ThreadLocal<List<SubterraURI>>();
    /**
     * Accessed only inside synchronized methods, so a value set by setReindex on one thread is
     * seen by callbacks on all other threads.
     */
    private boolean isReindex;

    public EventCreatingListener(IEventQueue queue, IObjectResolver objectResolver) {
        if (queue == null) {
            throw new IllegalArgumentException("queue is null"); //$NON-NLS-1$
        }
        if (objectResolver == null) {
            throw new IllegalArgumentException("objectResolver is null"); //$NON-NLS-1$
        }

        this.queue = queue;
        this.objectResolver = objectResolver;
    }

    public void objectsCreated(Collection uris) {
        handleObjectsChange(threadCreated, uris);
    }

    public void objectsModified(Collection uris) {
        handleObjectsChange(threadModified, uris);
    }

    public void objectsRemoved(Collection uris) {
        handleObjectsChange(threadRemoved, uris);
    }

    public void objectsNotAccessible(Collection uris) {
        // no WSLCE we're interested in
    }

    /**
     * The raw Collection from the callbacks is treated as a collection of SubterraURI, so each
     * element must be one; otherwise the loop in addNonTempIds throws ClassCastException.
     */
    private void handleObjectsChange(ThreadLocal<List<SubterraURI>> target, Collection<SubterraURI> uris) {
        if (ignoreEvents()) {
            return;
        }

        addNonTempIds(target, uris);
    }

    private void addNonTempIds(ThreadLocal<List<SubterraURI>> threadTarget, Collection<SubterraURI> uris) {
        if (threadTarget.get() == null) {
            threadTarget.set(new ArrayList<SubterraURI>());
        }

        final List<SubterraURI> target = threadTarget.get();

        for (SubterraURI uri : uris) {
            IObjectId objectId = objectResolver.getObjectIdForSubterraURI(uri);
            // For example, two URIs where one resolves to a temporary local id add only the other
            // URI to the buffer.
            if (!objectId.getLocalId().isTemporary()) {
                target.add(uri);
            }
        }
    }

    public void revisionStart(@Nullable String revision) {
        // no WSLCE we're interested in
    }

    public void revisionEnd(final String revision) {
        if (log.isDebugEnabled()) {
            log.debug("revisionEnd: " + revision); //$NON-NLS-1$
        }
        if (ignoreEvents()) {
            return;
        }

        // A revision end with nothing buffered pushes no event, stores no properties and leaves
        // the buffers untouched.
        if (hasChangesToProcess()) {

            // Done before the push so that the event processor can look up the properties by
            // revision and later remove them.
            EventPropertiesManager.storeCurrentEventProperties(revision);


            List<SubterraURI> created = getList(threadCreated);
            List<SubterraURI> modified = getList(threadModified);
            List<SubterraURI> removed = getList(threadRemoved);

            if (DeferredTransactionalCommands.isRegistrationEnabled()) {
                // Snapshots the lists now, because the runnable runs later and the buffers are
                // reset below before it runs.
                final List<SubterraURI> createdCopy = new ArrayList<SubterraURI>(created);
                final List<SubterraURI> modifiedCopy = new ArrayList<SubterraURI>(modified);
                final List<SubterraURI> removedCopy = new ArrayList<SubterraURI>(removed);

                DeferredTransactionalCommands.registerCommand(new Runnable() {
                    public void run() {
                        if (log.isDebugEnabled()) {
                            String format = "pushing to queue (deferred): revision=%s\n" +
                                    "  created=%s\n" +
                                    "  modified=%s\n" +
                                    "  removed=%s"; //$NON-NLS-1$
                            log.debug(String.format(format, revision, createdCopy, modifiedCopy, removedCopy));
                        }
                        queue.push(createdCopy, modifiedCopy, removedCopy, revision);
                    }
                });
            } else {
                if (log.isDebugEnabled()) {
                    String format = "pushing to queue: revision=%s\n" +
                            "  created=%s\n" +
                            "  modified=%s\n" +
                            "  removed=%s"; //$NON-NLS-1$
                    log.debug(String.format(format, revision, created, modified, removed));
                }
                // Any of the three lists may be the shared immutable empty list if that kind of
                // change never occurred on this thread.
                queue.push(created, modified, removed, revision);
            }

            // Runs in both branches, so the next revision on this thread starts with empty buffers
            // even when the push is still deferred.
            clearChangesToProcess();
        }
    }

    private boolean hasChangesToProcess() {
        if (isEmpty(threadCreated) && isEmpty(threadModified) &&
                isEmpty(threadRemoved)) {
            return false;
        } else {
            return true;
        }
    }

    private void clearChangesToProcess() {
        threadCreated.set(null);
        threadModified.set(null);
        threadRemoved.set(null);
    }

    private synchronized boolean ignoreEvents() {
        return isReindex;
    }

    /**
     * The check covers only the calling thread's buffers. The buffered changes are kept, not
     * dropped, when the error is logged.
     */
    public synchronized void setReindex(boolean reindexEventsWillFollow) {
        isReindex = reindexEventsWillFollow;
        if (hasChangesToProcess())
            log.error("Reindexing flag is switched while the buffers are not empty:\n" + //$NON-NLS-1$
                    "created: " + threadCreated.get() + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "modified: " + threadModified.get() + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "removed: " + threadRemoved.get());//$NON-NLS-1$
    }

    private boolean isEmpty(ThreadLocal<List<SubterraURI>> threadList) {
        return getList(threadList).isEmpty();
    }

    /**
     * Returns an immutable empty list for an unset buffer, so callers must not add to the result.
     */
    private List<SubterraURI> getList(ThreadLocal<List<SubterraURI>> threadList) {
        List list = threadList.get();
        return list != null ? list : Collections.<SubterraURI>emptyList();
    }
}
