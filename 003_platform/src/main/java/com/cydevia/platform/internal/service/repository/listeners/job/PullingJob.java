/*
 * Polls one repository on a timer, turns the revisions committed since the last seen state into
 * per-location change notifications and delivers them to registered listeners. run and forcedRun
 * enter runInternal, which as the system user calls collectChanges to read the current state,
 * fetch changes since the shared last seen state and enqueue them on the repository's
 * RevisionResourcesLock. runLocked then calls back with change maps that fireNotifications
 * delivers. Listeners are kept with the locations they watch, and each delivery works on a copy of
 * that registry, either inline or in a worker pool. The last seen state is a one-element String
 * array per repository name, shared by all jobs of that repository and guarded by synchronizing on
 * the array, while a thread-local id marks threads running inside a pulling pass.
 */
package com.cydevia.platform.internal.service.repository.listeners.job;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.DisposableContext;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ParallelExecutionWaitPoints;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.threads.DaemonThreadFactory;
import com.cydevia.core.util.threads.ParallelWorkers;
import com.cydevia.core.util.threads.ThreadNDC;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.internal.security.DoAsUserThreadFactory;
import com.cydevia.platform.internal.service.repository.LastRevision;
import com.cydevia.platform.internal.service.repository.LocationUtils;
import com.cydevia.platform.internal.service.repository.LocationsLockingPolicy;
import com.cydevia.platform.internal.service.repository.RevisionResourcesLock;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IExtendedFileChangesListener;
import com.cydevia.platform.service.repository.IFileChangesListener;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.subterra.base.location.ILocation;

import lombok.SneakyThrows;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class PullingJob extends TimerTask {

    private static final Logger log = Logger.getLogger(PullingJob.class);

    /**
     * Joins the thread name and current millis, so thread T at millis 123 gives "T_123"; the value
     * only serves as a non-null marker and is never parsed.
     */
    private static String createXid() {
        return Thread.currentThread().getName() + "_" + System.currentTimeMillis();
    }

    /**
     * Holds an id only while the current thread is inside run or a worker task; isPullingJobThread
     * reads it to decide pool use and to pass as the flag to runLocked.
     */
    private static final ThreadLocal<String> currentTl = new ThreadLocal<String>();

    /**
     * True only between currentTl.set and currentTl.remove in run or a worker task; a forcedRun
     * from an unmarked thread leaves it false.
     */
    public static boolean isPullingJobThread() {
        if (currentTl.get() != null) {
            return true;
        }
        return false;
    }

    public static final long PERIOD = 3000;

    /**
     * Warning: need global lock for various action on the same repository. Use object as String[1] because of String is immutable.
     */
    private static final Map repoName2lastSeenState = new HashMap();
    /**
     * Stays null when the property is absent, which ignoreRevisionFromLocation treats as ignoring
     * nothing.
     */
    private static Set<String> revisionsToIgnore = null;
    static {
        // Changes of the revisions listed in "bfh.revisionsToIgnore" (comma separated) are skipped.
        String property = System.getProperty("bfh.revisionsToIgnore");
        if (property != null) {
            String[] revisions = property.split(",");
            for (int i = 0; i < revisions.length; i++) {
                // Trimming makes "5, 7" yield the revisions "5" and "7" rather than "5" and " 7".
                revisions[i] = revisions[i].trim();
            }
            revisionsToIgnore = new HashSet<String>(Arrays.asList(revisions));
        }
    }

    /**
     * Slot 0 holds the last pulled state and is null until the first pull or a call to
     * setLastSeenState.
     */
    private static String getLastSeenState(Object stateLock) {
        return ((String[]) stateLock)[0];
    }

    private static void setLastSeenState(String lastSeenState, Object stateLock) {
        ((String[]) stateLock)[0] = lastSeenState;
    }

    /**
     * Delivers one revision's changes to one listener. Extended listeners may opt out of
     * per-resource callbacks but still receive revisionAdded with the revision name, after any
     * resource callbacks; other listeners get only resource callbacks.
     */
    public static void fireNotifications(String repoName, IFileChangesListener listener, Set<ILocation> locations, IRevisionMetaData rmd,
            Collection<ILocationChangeMetaData> locChanges) {
        if (listener instanceof IExtendedFileChangesListener) {
            IExtendedFileChangesListener exListener = (IExtendedFileChangesListener) listener;
            if (!exListener.ignoresResourceChanges()) {
                // Hint to skip listener which doesn't care about resource modifications (File was changed etc.)
                processResourceChanges(listener, locations, locChanges);
            }
            // Let the listener process our state update
            exListener.revisionAdded(repoName, rmd.getName());
        } else {
            // Nothing to do for other known listeners, proceed to notifying them
            processResourceChanges(listener, locations, locChanges);
        }
    }

    /**
     * Walks the change list once. For internal listeners, plain removals in a set of more than one
     * change are gathered and reported by one resourcesRemoved call after all others; everything
     * else goes through processResourceChange in list order. Example: [remove /a, modify /b] gives
     * resourceModified(/b) then resourcesRemoved([/a]), while a lone removal goes to
     * resourceRemoved.
     */
    private static void processResourceChanges(IFileChangesListener listener, Set<ILocation> locations, Collection<ILocationChangeMetaData> locChanges) {
        Collection<ILocation> removed = new ArrayList<ILocation>();
        for (ILocationChangeMetaData locChange : locChanges) {
            ILocation to = locChange.getChangeLocationTo();

            // A removal also flagged as copied or moved is left to processResourceChange, which
            // reports it as a copy or move.
            boolean isRemoval = locChange.isRemoved() && !locChange.isCopied() && !locChange.isMoved();
            if (listener instanceof IInternalFileChangesListener && isRemoval && to != null && locChanges.size() > 1
                    && !containsCopyFrom(locChanges, to.removeRevision())) {
                // Plain removals are collected and reported to internal listeners at once,
                // unless the removed location is also a copy source in the same change set.
                if (LocationUtils.isLocationAffective(to, locations)) {
                    removed.add(to);
                }
            } else {
                processResourceChange(listener, locations, locChange);
            }
        }
        // Only watched locations are collected, so resourcesRemoved is never called with an empty
        // collection.
        if (!removed.isEmpty()) {
            ((IInternalFileChangesListener) listener).resourcesRemoved(removed);
        }
    }

    /**
     * Both sides are compared without revisions, so a copy from /a at any revision matches a
     * removal of /a.
     */
    private static boolean containsCopyFrom(Collection locChanges, ILocation from) {
        for (Iterator i = locChanges.iterator(); i.hasNext();) {
            ILocationChangeMetaData locChange = (ILocationChangeMetaData) i.next();
            if (locChange.isCopied()) {
                ILocation copyFrom = locChange.getChangeLocationFrom();
                if (copyFrom != null && copyFrom.removeRevision().equals(from)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null locations are never ignored.
     */
    private static boolean ignoreRevisionFromLocation(ILocation location) {
        if (revisionsToIgnore == null || location == null) {
            return false;
        }
        final String revision = location.getRevision();
        return revision != null && revisionsToIgnore.contains(revision);
    }

    /**
     * Checks flags in the fixed order created, copied, moved, removed, else modified, so a change
     * flagged both copied and removed is reported only as a copy. Creation and modification need
     * the target inside a watched location; copy, move and removal use isLocationAffective, and
     * copy or move fire when either end matches.
     */
    public static void processResourceChange(IFileChangesListener listener, Set locations, ILocationChangeMetaData metadata) {
        ILocation from = metadata.getChangeLocationFrom();
        ILocation to = metadata.getChangeLocationTo();
        if (!ignoreRevisionFromLocation(from) && !ignoreRevisionFromLocation(to)) {
            if (metadata.isCreated()) {
                if (LocationUtils.isLocationInside(to, locations)) {
                    listener.resourceCreated(to);
                }
            } else if (metadata.isCopied()) {
                if (LocationUtils.isLocationAffective(to, locations) || LocationUtils.isLocationAffective(from, locations)) {
                    listener.resourceCopied(from, to);
                }
            } else if (metadata.isMoved()) {
                if (LocationUtils.isLocationAffective(to, locations) || LocationUtils.isLocationAffective(from, locations)) {
                    listener.resourceMoved(from, to);
                }
            } else if (metadata.isRemoved()) {
                if (LocationUtils.isLocationAffective(to, locations)) {
                    listener.resourceRemoved(to);
                }
            } else if (to != null && LocationUtils.isLocationInside(to, locations)) {
                listener.resourceModified(to);
            }
        } else {
            // A change touching an ignored revision at either end is dropped for every listener
            // and only logged.
            log.info("IGNORED CHANGE: " + from + " -> " + to);
        }
    }

    private final IRepositoryInfo info;

    /**
     * Shared per repository through RevisionResourcesLock.get; collected changes are enqueued on
     * it and come back through runLocked.
     */
    private final RevisionResourcesLock lock;

    /**
     * The LinkedHashMap's insertion order fixes the order listeners are notified in; addLocation
     * stores a new set instead of changing the old one.
     */
    private final Map listeners = new LinkedHashMap(); /* IFileChangesListener -> Set of locations */

    private final IRepositoryReadOnlyConnection connection;
    /**
     * Null when the configured worker count is 1 or less, so every notification pass then runs on
     * the calling thread.
     */
    private final ParallelWorkers<Void> workers;
    private final ISecurityService securityService;

    public PullingJob(IRepositoryService repService, IRepositoryInfo info, ISecurityService securityService) throws RepositoryException {
        this.info = info;
        this.lock = RevisionResourcesLock.get(info);
        this.connection = repService.getReadOnlyConnection(info.getRepositoryName());
        this.securityService = securityService;
        int numOfWorkers = Configuration.getInstance().platform().numOfWorkersPullingJob();
        // Worker threads are daemons that run as the system user.
        this.workers = numOfWorkers > 1 ? new ParallelWorkers<Void>(numOfWorkers, DoAsUserThreadFactory.doAsSystemUser(new DaemonThreadFactory("PullingJob-fireNotification"))) : null;
    }

    public void addFileChangesListener(IFileChangesListener listener) throws RepositoryException {
        // Without explicit locations the listener watches the whole repository root.
        addFileChangesListener(listener, Collections.singletonList(info.getRootLocation()));
    }

    /**
     * Locations of other repositories are skipped by addLocation, and registering the same
     * listener again adds to its existing set.
     */
    public void addFileChangesListener(IFileChangesListener listener, Collection locations) throws RepositoryException {
        for (Iterator iter = locations.iterator(); iter.hasNext();) {
            ILocation location = (ILocation) iter.next();
            addLocation(listener, location);
        }
    }

    public synchronized void removeFileChangesListener(IFileChangesListener listener) throws RepositoryException {
        // Lock on "listeners" is necessary because notification thread can be executing on listeners
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private boolean addLocation(IFileChangesListener listener, ILocation location) {
        // Returns false for locations of another repository and for a location already registered
        // for this listener.
        if (!location.getRepositoryName().equals(info.getRepositoryName())) {
            return false;
        }
        // Lock on "listeners" is necessary because notification thread can be executing
        boolean add = false;
        synchronized (listeners) {
            Set locationSet = (Set) listeners.get(listener);
            // Copy the set so that a set handed to a notification pass is never changed.
            locationSet = locationSet == null ? new HashSet() : new HashSet(locationSet);
            add = locationSet.add(location);
            listeners.put(listener, locationSet);
        }
        return add;
    }

    /**
     * Union of all watched locations, passed to getChanges; each listener is filtered again later
     * against its own set.
     */
    private Collection getLocations() {
        synchronized (listeners) {
            Set result = new HashSet();
            Collection values = listeners.values();
            for (Iterator iter = values.iterator(); iter.hasNext();) {
                Collection locationsForListener = (Collection) iter.next();
                result.addAll(locationsForListener);
            }
            return result;
        }
    }

    /**
     * The array is created on first use under the map's monitor, so every PullingJob for the same
     * repository name gets the same array and shares both the state and the lock.
     */
    private Object getStateLock() {
        String repoName = info.getRepositoryName();
        synchronized (repoName2lastSeenState) {
            String[] lock = (String[]) repoName2lastSeenState.get(repoName);
            if (lock == null) {
                lock = new String[1];
                repoName2lastSeenState.put(repoName, lock);
            }
            return lock;
        }
    }

    /**
     * Executed by timer.
     */
    @Override
    public void run() {
        TxLogger.blockBegan("PullingJob");
        // Marks the timer thread so fireNotifications may use the worker pool; removed in finally
        // so a reused timer thread is not left marked.
        currentTl.set(createXid());
        try {
            runInternal();
        } finally {
            currentTl.remove();
            TxLogger.blockEnded();
        }
    }

    /**
     * Runs a pass synchronously only when the current thread is responsible for some resources in
     * the lock; it sets no marker, so from an unmarked thread notifications stay on that thread.
     */
    public void forcedRun() {
        if (lock.isCurrentThreadResponsibleForAny()) {
            TxLogger.markTxWrite();
            runInternal();
        }
    }

    /**
     * Judged by info.compareRevisions: with 10 stored, 8 is ignored and 12 is stored; null is
     * ignored entirely.
     */
    public void setLastSeenState(String revision) {
        if (revision == null) {
            return;
        }
        Object stateLock = getStateLock();
        synchronized (stateLock) {
            // The last seen state only moves forward.
            String oldRevision = getLastSeenState(stateLock);
            if (oldRevision == null || info.compareRevisions(oldRevision, revision) < 0) {
                setLastSeenState(revision, stateLock);
            }
        }
    }

    private void runInternal() {
        // The whole pass, collection and listener callbacks included, runs as the system user
        // whatever the calling thread's identity.
        securityService.doAsSystemUser(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                runInternalImpl();
                return null;
            }
        });
    }

    private void runInternalImpl() {
        MeasureTime mt = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug(hashCode() + "| START pulling for repo " + info.getRepositoryName() + ", last seen state: "
                        + getLastSeenState(getStateLock()));
                mt = new MeasureTime();
                log.debug("collectChanges");
            }
            // collectChanges only enqueues on the lock; listeners are called from the callback
            // runLocked invokes below.
            collectChanges();
            if (log.isDebugEnabled()) {
                log.debug("collectChanges" + mt);
            }
            MeasureTime mt2 = null;
            if (log.isDebugEnabled()) {
                mt2 = new MeasureTime();
                log.debug("fireNotifications");
            }

            lock.runLocked(PullingJob.isPullingJobThread(), new RevisionResourcesLock.IRunnableCallback() {
                @Override
                public void processChanges(Map changes) {
                    fireNotifications(changes);
                }
            });

            if (log.isDebugEnabled()) {
                log.debug("fireNotifications" + mt2);
            }
        } catch (Exception ex) {
            // Exceptions are logged and not rethrown, so they never leave run, where an uncaught
            // one would end the Timer thread.
            log.error("Error occurred when collecting changes from Subversion repository", ex);
        } finally {
            if (log.isDebugEnabled()) {
                log.debug(hashCode() + "| END pulling for repo " + info.getRepositoryName() + ", last seen state: "
                        + getLastSeenState(getStateLock()) + mt);
            }
        }
    }

    private void collectChanges() {
        // With no listeners nothing is fetched and the last seen state stays put, so those changes
        // are still fetched once a listener registers.
        if (listeners.isEmpty()) {
            return;
        }
        Object stateLock = getStateLock();
        // Holding the per-repository monitor keeps jobs of the same repository from fetching the
        // same revision range twice.
        synchronized (stateLock) {
            String currentState = null;
            String lastSeenState = null;
            try {
                currentState = connection.getCurrentRepositoryState();
                lastSeenState = getLastSeenState(stateLock);
                // Equal states mean nothing was committed; on the first pass lastSeenState is null
                // and getChanges receives null as the start.
                if (!currentState.equals(lastSeenState)) {
                    Map/* <IRevisionMetaData, <List<ILocationChangeMetaData>> */changes = connection.getChanges(getLocations(), lastSeenState, currentState);
                    // Set only after getChanges succeeded, so a failure there leaves the range to
                    // be fetched again on the next pass.
                    setLastSeenState(currentState, stateLock);
                    if (!changes.isEmpty()) {
                        for (Iterator<IRevisionMetaData> i = changes.keySet().iterator(); i.hasNext();) {
                            IRevisionMetaData key = i.next();
                            TxLogger.addProcessedRevision(key.getName());
                        }
                        lock.enqueue(changes, LocationsLockingPolicy.INSTANCE);
                    }
                    log.info("Changes between the revisions: " + lastSeenState + " and " + currentState + " were collected successfully");
                }
            } catch (Exception e) {
                // Both still null means the failure came from reading the current state.
                if (currentState == null && lastSeenState == null) {
                    throw new RepositoryException("There was an error while reading last repository state", e);
                } else {
                    throw new RepositoryException("There was an error while processing revisions between: " + lastSeenState + " and " + currentState, e);
                }
            }
        }
    }

    /**
     * Copies the listener entries under the registry monitor so registrations or removals during
     * delivery do not change the list being iterated.
     */
    private void fireNotifications(final Map changes) {
        // With this system property set, the pass waits at a named point so performance tests can
        // order threads.
        if (Boolean.getBoolean("com.cydevia.platform.testing.performance")) {
            ParallelExecutionWaitPoints.performWait("PullingJob-fireNotifications-start");
        }

        if (changes.isEmpty()) {
            return;
        }

        final List listenersCopy;

        synchronized (listeners) {
            Set s = listeners.entrySet();
            if (s.isEmpty()) {
                return;
            }
            listenersCopy = new ArrayList(s);
        }

        // Pool use requires the thread marker, so forcedRun from an unmarked thread always
        // delivers synchronously.
        if (isPullingJobThread() && workers != null) {
            // We parallelize only when fireNotifications runs in context of a PullingJob thread.
            workers.addTask(new Callable<Void>() {
                @Override
                public Void call() {
                    TxLogger.blockBegan("PullingJob Task");
                    // Marks the worker thread so calls made from listeners there also see
                    // isPullingJobThread as true.
                    currentTl.set(createXid());
                    try {
                        fireNotificationsImpl(changes, listenersCopy);
                    } finally {
                        currentTl.remove();
                        TxLogger.blockEnded();
                    }
                    return null;
                }
            });
        } else {
            fireNotificationsImpl(changes, listenersCopy);
        }
    }

    @SneakyThrows
    private void fireNotificationsImpl(Map changes, List listenersCopy) {
        try (DisposableContext context = new DisposableContext()) {
            for (Iterator i = changes.entrySet().iterator(); i.hasNext();) {
                Map.Entry changeSet = (Map.Entry) i.next();
                IRevisionMetaData revisionMetaData = (IRevisionMetaData) changeSet.getKey();
                String revision = revisionMetaData.getName();
                long then = revisionMetaData.getDate().getTime();
                // Stored on the thread before listeners run, so code they call can read which
                // revision is being handled.
                LastRevision.setLastRevisionCommitedByCurrentThread(revision);
                MeasureTime mt = new MeasureTime();
                // Tags log lines with the revision, e.g. "r:42"; popped in finally so the context
                // stack stays balanced even when a listener throws.
                ThreadNDC.push("r:" + revision);
                log.info("Started processing of revision " + revision + " commited " + getDelay(then) + " seconds ago");
                try {
                    // calling the listeners
                    for (int j = 0; j < listenersCopy.size(); j++) {
                        Map.Entry listenerInfo = (Map.Entry) listenersCopy.get(j);
                        IFileChangesListener listener = (IFileChangesListener) listenerInfo.getKey();
                        if (log.isDebugEnabled()) {
                            log.debug("notifying: " + listener.getClass().getName() + ": " + listener);
                        }
                        Set locations = (Set) listenerInfo.getValue();
                        fireNotifications(info.getRepositoryName(), listener, locations, (IRevisionMetaData) changeSet.getKey(),
                                (Collection) changeSet.getValue());
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("all listeners notified for revision: " + revision);
                    }
                    // Reached only if every listener returned normally; an exception skips it and
                    // all remaining revisions.
                    firePullingFinished((IRevisionMetaData) changeSet.getKey());
                } finally {
                    log.info("Finished processing of revision " + revision + ", took" + mt);
                    TxLogger.addProcessedRevision(revision + " (delay " + getDelay(then) + "s)");
                    ThreadNDC.pop();
                }
            }
        }
    }

    /**
     * Whole seconds since the commit, truncated: a commit 2500 ms ago gives "2".
     */
    private String getDelay(long then) {
        return String.valueOf((System.currentTimeMillis() - then) / 1000);
    }

    /**
     * Static and synchronized like setPullingListener, so one hook serves all jobs and a
     * concurrent swap is seen consistently.
     */
    private static synchronized void firePullingFinished(final IRevisionMetaData metaData) {
        if (listener != null) {
            listener.pullingFinished(metaData.getName());
        }
    }

    /**
     * One hook for the whole process; while null, nothing is told when a revision finishes.
     */
    private static PullingListener listener;

    public static synchronized void setPullingListener(PullingListener listener) {
        PullingJob.listener = listener;
    }

    public interface PullingListener {
        void pullingFinished(String revision);
    }

}
