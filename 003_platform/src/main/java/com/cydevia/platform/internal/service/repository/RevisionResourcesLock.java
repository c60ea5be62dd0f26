package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRevisionMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Sequences locking of resources used by revision processing. Revision locks specified locations
 * and blocks only the next revisions using one or several of locked locations.
 */
public class RevisionResourcesLock {

    private static final Logger log = Logger.getLogger(RevisionResourcesLock.class);
    /**
     * One lock per repository name, kept for the life of the class. A later info with the same
     * name is ignored. Guarded by the class monitor.
     */
    private static final Map instances = new HashMap();

    public synchronized static RevisionResourcesLock get(IRepositoryInfo info){
        final String repoName = info.getRepositoryName();
        RevisionResourcesLock lock = (RevisionResourcesLock) instances.get(repoName);
        if(lock == null){
            instances.put(repoName, lock = new RevisionResourcesLock(info));
        }
        return lock;
    }

    /**
     * Ordering, equality and hashing all use the revision name. The comparator must return 0 only
     * for equal names so that equals and hashCode agree.
     */
    private static class EnqueuedRevision implements Comparable<EnqueuedRevision> {
        private final Comparator revisionComparator;

        public final IRevisionMetaData revMeta;
        public final Collection locChanges;
        public final Set waitingForRevisions = new HashSet();
        /**
         * Only used to decide whether to log the start of processing.
         */
        public boolean waited = false;

        public EnqueuedRevision(Comparator revisionComparator, IRevisionMetaData revMeta, Collection locChanges){
            this.revisionComparator = revisionComparator;
            this.revMeta = revMeta;
            this.locChanges = locChanges;
        }

        @Override
        public int compareTo(EnqueuedRevision that){
            return revisionComparator.compare(this.revMeta.getName(), that.revMeta.getName());
        }

        @Override
        public boolean equals(Object o){
            if(o instanceof EnqueuedRevision && this.compareTo((EnqueuedRevision)o) == 0)
                return true;
            return false;
        }

        @Override
        public int hashCode(){
            return revMeta.getName().hashCode();
        }

        @Override
        public String toString(){
            return revMeta.getName();
        }

    }

    public interface ILockingPolicy{

        /**
         * @param locChanges changes (locations) of an enqueued revision
         * @param previousLocChanges changes (locations) of previous revisions in the queue
         * @return true if at least one location of intersection of <code>locChanges</code> and
         * <code>previousLocChanges</code> requires revision with <code>locChanges</code> to
         * wait previous one with <code>previousLocChanges</code>
         */
        boolean isAnyOfLocationsAffectedByPrevious(Collection locChanges, Collection previousLocChanges);
    }

    public interface IRunnableCallback {
        /**
         * @param changes change of a single revision (Map: single IRevisionMetaData to its location changes)
         */
        void processChanges(Map changes);
    }

    private final IRepositoryInfo info;

    private final List queue = new ArrayList();

    private final ResponsibleThreadsCache responsibleThreadsCache = new ResponsibleThreadsCache();

    private RevisionResourcesLock(IRepositoryInfo info) {
        this.info = info;
    }

    /**
     * Put changes into queue (send to enqueueRevisions actually). Revisions without location changes are skipped.
     * @param changes changes from one or several revisions (all revisions changed from some state to some other)
     * @param lockingPolicy decides which previously enqueued revisions must be waited for
     */
    public void enqueue(Map changes, ILockingPolicy lockingPolicy) {
        final List revisionsToEnqueue = new ArrayList(changes.size());
        for (Iterator i = changes.entrySet().iterator(); i.hasNext();) {
            final Map.Entry e = (Map.Entry) i.next();
            final Collection locChanges = (Collection) e.getValue();
            // Revisions with no location changes are never queued. A null value throws
            // NullPointerException.
            if (locChanges.isEmpty()) {
                continue;
            }
            revisionsToEnqueue.add(new EnqueuedRevision(info.getRevisionComparator(),
                                                        (IRevisionMetaData) e.getKey(),
                                                        locChanges));
        }
        enqueueRevisions(revisionsToEnqueue, lockingPolicy);
    }

    /**
     * Put changes into queue. Each change contains change metadata and Collection of affected locations.
     * @param revisionsToEnqueue revisions to add to the queue
     * @param lockingPolicy decides which previously enqueued revisions must be waited for
     */
    private void enqueueRevisions(List revisionsToEnqueue, ILockingPolicy lockingPolicy) {
        // Sorting first lets each revision in the batch also wait for lower revisions of the same
        // batch, because those are appended to the queue before it is checked.
        Collections.sort(revisionsToEnqueue);
        synchronized (queue) {
            for (int i = 0; i < revisionsToEnqueue.size(); i++) {
                final EnqueuedRevision toEnqueue = (EnqueuedRevision) revisionsToEnqueue.get(i);
                for (int j = 0; j < queue.size(); j++) {
                    final EnqueuedRevision previous = (EnqueuedRevision) queue.get(j);
                    // If current locChanges require previous revision, add it into waitingForRevisions (wait to its end).
                    if (lockingPolicy.isAnyOfLocationsAffectedByPrevious(toEnqueue.locChanges, previous.locChanges)) {
                        toEnqueue.waitingForRevisions.add(previous);
                    }
                }
                queue.add(toEnqueue);
            }
            // Keeping the queue sorted makes getNextRevisionForCurrentThread return the lowest
            // queued revision this thread is responsible for.
            Collections.sort(queue);
            audit();
        }
    }

    /**
     * Processes this thread's queued revisions one by one until none are left. The callback runs
     * outside the queue lock so other threads can enqueue and dequeue meanwhile.
     */
    public void runLocked(final boolean systemThread, IRunnableCallback r) {
        while (true) {
            EnqueuedRevision er;
            synchronized (queue) {
                er = getNextRevisionForCurrentThread(systemThread);
                if(er == null){
                    break;
                }
                // A loop rather than a single wait, because notifyAll wakes every waiter and only
                // some of their dependencies are finished.
                while(!er.waitingForRevisions.isEmpty()){
                	String mess = er + " going to wait for " + er.waitingForRevisions;
                	TxLogger.logTxInfo(mess);
                    er.waited = true;
                    try {
                        queue.wait();
                    } catch(InterruptedException ie){
                        // The revision is dequeued here so that revisions waiting for it are
                        // released.
                        dequeue(er);
                        queue.notifyAll();
                        throw new RuntimeException(ie);
                    }
                }
            }
            try {
                if(er.waited) {
                	String mess = "Going to process " + er;
                	TxLogger.logTxInfo(mess);
                }
                r.processChanges(Collections.singletonMap(er.revMeta, er.locChanges));
            } finally {
                // Dequeuing in finally releases waiting revisions even when the callback throws.
                // notifyAll is used because several waiters may become runnable.
                synchronized (queue) {
                    dequeue(er);
                    queue.notifyAll();
                }
            }
        }
    }

    private EnqueuedRevision getNextRevisionForCurrentThread(boolean systemThread) {
        for (int i = 0; i < queue.size(); i++) {
            final EnqueuedRevision er = (EnqueuedRevision) queue.get(i);
            // The queue monitor is held while this call locks the responsible threads cache, so
            // the lock order is queue first, then cache.
            if(responsibleThreadsCache.isCurrentThreadResponsibleFor(er.revMeta, systemThread))
                return er;
        }
        return null;
    }

    /**
     * Also drops this revision from every other revision's wait set and clears its responsible
     * thread.
     */
    private void dequeue(EnqueuedRevision er) {
        queue.remove(er);
        for(int i = 0; i < queue.size(); i++){
            ((EnqueuedRevision)queue.get(i)).waitingForRevisions.remove(er);
        }
        responsibleThreadsCache.remove(er.revMeta.getName());
    }

    /**
     * Remember time and commit message for producing commit
     * @param timestamp commit time
     * @return commit message of specified commit
     */
    @NotNull
    public String registerCommit(@NotNull Date timestamp) {
        return responsibleThreadsCache.registerCommit(timestamp);
    }

    /**
     * Forget about commit (after commit done)
     * @param commitMessage commit message of specified commit
     */
    public void unregisterCommit(@NotNull String commitMessage) {
        responsibleThreadsCache.unregisterCommit(commitMessage);
    }

    /**
     * Mark current thread as responsible for processing particular revision (should be called when update to revision).
     * @param revision revision key
     */
    public void markResponsible(String revision) {
        responsibleThreadsCache.markResponsible(revision);
    }

    /**
     * Is current executing thread responsible for processing some revisions?
     * This method is thread-safe.
     * @return true if the current thread is marked responsible for at least one revision
     */
    public boolean isCurrentThreadResponsibleForAny(){
        return responsibleThreadsCache.isCurrentThreadResponsibleForAny();
    }

    private void audit() {
        final int s = queue.size();
        // Only logged; the queue is not limited.
        if(s > 1000){
            log.error("Queue audit: suspicious size: " + s); // not critical but suspicious
        }
    }

}
