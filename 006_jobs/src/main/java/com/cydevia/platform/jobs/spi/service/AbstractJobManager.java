/*
 * Keeps a registry of every spawned job, keyed by id, with root jobs also listed in spawn order,
 * and manages each job's setup and teardown. spawnJob builds a root job through the subclass's
 * createRootJob, or a ChildJob under a parent that is still activating. It then registers the job
 * and gives it a logger; a root job also gets its own timestamped working directory and a copy of
 * the global state listeners, which are told it is unscheduled. If any step fails, everything done
 * so far is rolled back. Two monitors guard the shared state: jobs guards the jobs map and
 * rootJobs, and stateListeners guards the listener map. Where both are held at once, jobs is
 * always taken first. Removal and finalization check that the job is finished, call the subclass
 * hook and then release resources.
 */
package com.cydevia.platform.jobs.spi.service;

import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.internal.service.Log4jLogger;
import com.cydevia.platform.jobs.spi.DotStatusFileCreator;
import com.cydevia.platform.security.ISecurityService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.OperationCanceledException;

public abstract class AbstractJobManager implements IJobManager {

    /**
     * Static, so shared by all managers; logInfo and its siblings copy every message here as well
     * as to the job's own logger.
     */
    private static Logger log = Logger.getLogger(AbstractJobManager.class);
    /**
     * Every message sent through logInfo, logWarn, logError or logFatal is also written to this
     * shared logger, even when the job has no logger.
     */
    private static Logger infoLog = Logger.getLogger("com.cydevia.platform.jobs.info");

    public AbstractJobManager(File rootWorkDir) {
        if (rootWorkDir == null) {
            throw new IllegalArgumentException("rootWorkDir is null");
        }
        this.rootWorkDir = rootWorkDir;

        // Instance field initializers run before this body, so stateListeners already exists
        // although it is declared further down. No root jobs exist yet, so the listener is stored
        // only under the null key, and spawnJob copies it to every root job created later.
        addJobStateListener(new WorkDirDotStatusFileCreator());
    }

    /**
     * Must return a non-null root job; spawnJob turns a null result into an IllegalStateException
     * wrapped in GenericJobException.
     */
    protected abstract IInternalRootJob createRootJob(IJobUnit unit) throws GenericJobException;

    /**
     * Maps job id to job for roots and children alike; LinkedHashMap keeps spawn order for
     * getJobs. Its monitor also guards rootJobs.
     */
    @SuppressWarnings({"all"})
    private final LinkedHashMap jobs = new LinkedHashMap();
    /**
     * Only root jobs, in spawn order; always read and written while holding the jobs monitor.
     */
    @SuppressWarnings({"all"})
    private final List rootJobs = new ArrayList();
    private final File rootWorkDir;

    /**
     * The checks before the try throw unwrapped exceptions. A failure inside the try is wrapped in
     * GenericJobException after the job is unregistered, its logger shut down and, for a root job,
     * its work directory deleted. The parent must be in STATE_ACTIVATING, which lets a job spawn
     * children while its unit's activate() runs.
     */
    @Override
    @SuppressWarnings({"all"})
    public IJob spawnJob(IJobUnit unit, IJob parent) throws GenericJobException {
        if (unit == null) {
            throw new IllegalArgumentException("unit is null");
        }
        if (unit.getJob() != null) {
            throw new IllegalStateException("Job for given job unit " + unit.getName() + " was already spawned");
        }
        if (parent != null) {
            if (!parent.getState().equals(JobState.STATE_ACTIVATING)) {
                throw new IllegalStateException("Parent job " + parent.getName() + " is not in activation phase");
            }
        }
        IInternalJob job = null;
        try {
            // Snapshot of the global (null-key) listeners; it is copied under the lock so that
            // callbacks later run without holding stateListeners and cannot collide with
            // concurrent add or remove calls.
            Collection _stateListeners = null;  // used only if root job
            if (parent == null) {
                job = createRootJob(unit);
                if (job == null) {
                    throw new IllegalStateException("Root job was not created");
                }
                synchronized (jobs) {
                    jobs.put(job.getId(), job);
                    rootJobs.add(job);
                }
                synchronized (stateListeners) {
                    _stateListeners = (Collection) stateListeners.get(null);
                    if (_stateListeners != null) {
                        _stateListeners = new ArrayList(_stateListeners);
                    }
                }
                if (_stateListeners != null) {
                    for (Iterator iter = _stateListeners.iterator(); iter.hasNext(); ) {
                        IJobStateListener l = (IJobStateListener) iter.next();
                        job.addJobStateListener(l);
                    }
                }
            } else {
                // Child jobs go into the registry and the parent's child list, but not into
                // rootJobs, and they receive no global listeners. The parent must be an
                // IInternalJob.
                job = new ChildJob(this, unit, (IInternalJob) parent);
                synchronized (jobs) {
                    jobs.put(job.getId(), job);
                }
                ((IInternalJob) parent).addChild(job);
            }
            unit.setJob(job);

            // Only root jobs own a working directory; it is set on both the unit and the job
            // before any listener is notified.
            if (parent == null) {
                File workDir = createWorkDir(job);
                unit.setWorkDir(workDir);
                ((IInternalRootJob) job).setWorkDir(workDir);
            }
            unit.setLogger(new Log4jLogger(job));

            ClusterService clusterService = PlatformContext.getPlatform().lookupService(ClusterService.class);
            if (clusterService.isCluster()) {
                logInfo(unit.getLogger(), "Job \"" + job.getName() + "\" runs in cluster node " + clusterService.info().getThisNode(), null);
            }
            logInfo(unit.getLogger(), "Job \"" + job.getName() + "\" has id " + job.getId(), null);

            // The unscheduled notification comes after the logger and work directory are assigned,
            // because WorkDirDotStatusFileCreator writes to the unit's logger and to the root
            // job's work directory.
            if (parent == null) {
                if (_stateListeners != null) {
                    for (Iterator iter = _stateListeners.iterator(); iter.hasNext(); ) {
                        IJobStateListener l = (IJobStateListener) iter.next();
                        l.stateChanged(job, JobState.STATE_UNSCHEDULED);
                    }
                }

                logInfo(unit.getLogger(), "Working directory of root job \"" + job.getName() + "\" is " + ((IInternalRootJob) job).getWorkDir().getAbsolutePath(), null);
            }

            // The caller's current subject is stored on the job; AbstractRootJob later activates
            // and schedules the job as this subject.
            ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
            Subject subject = securityService != null ? securityService.getCurrentSubject() : null;
            if (subject != null) {
                job.setSubject(subject);
                logUser(unit.getLogger(), job);
            }
        } catch (Exception e) {
            if (job != null) {
                if (parent == null) {
                    cleanupAfterRootJob((IInternalRootJob) job);
                } else {
                    cleanupAfterChildJob((ChildJob) job);
                }
            }
            throw new GenericJobException(e);
        }

        return job;
    }

    /**
     * Minute resolution, so several root jobs spawned in the same minute share a stamp and are
     * told apart by the suffix loop in createWorkDir. The wrapper is used because SimpleDateFormat
     * on its own is not thread-safe.
     */
    private static final DateFormat stampDateFormat = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMdd-HHmm"));

    /**
     * Tries the name "stamp", then "stamp_0", "stamp_1" and so on until mkdirs succeeds. For
     * example, a second job in the same minute finds "stamp" already present and gets "stamp_0".
     */
    private File createWorkDir(IJob job) throws IOException {
        if (job == null) {
            throw new IllegalArgumentException("job is null");
        }
        String stamp = stampDateFormat.format(new Date());
        int i = -1;
        while (true) {
            File workDir = new File(rootWorkDir, i < 0 ? stamp : stamp + "_" + i);
            if (workDir.mkdirs()) {
                return workDir;
            }
            // mkdirs returned false but nothing is there, so another creator may be in the middle
            // of making it; waits 500 to 1499 ms, since (int)(random*1000) lies between 0 and 999.
            // If the directory has appeared, the next suffix is tried; otherwise the failure is
            // reported.
            if (!workDir.isDirectory()) {
                try {
                    Thread.sleep((int) (Math.random() * 1000) + 500);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it; the recheck below
                    // still runs.
                    Thread.currentThread().interrupt();
                }
                if (!workDir.isDirectory()) {
                    throw new IOException("Unable to create directory " + workDir);
                }
            }
            i++;
        }
    }

    @Override
    @SuppressWarnings({"all"})
    public List getJobs() {
        synchronized (jobs) {
            return Collections.unmodifiableList(new ArrayList(jobs.values()));
        }
    }

    @Override
    @SuppressWarnings({"all"})
    public List getRootJobs() {
        synchronized (jobs) {
            return Collections.unmodifiableList(new ArrayList(rootJobs));
        }
    }

    /**
     * Accepts only a finished or aborted root job. The subclass hook runs before cleanup, which
     * deletes the work directory, all while holding the jobs monitor; cleanup re-enters it, which
     * Java monitors allow.
     */
    @Override
    public void removeFinishedRootJob(IJob job) {
        if (job == null) {
            throw new IllegalArgumentException("job is null");
        }
        if (!job.getState().equals(JobState.STATE_FINISHED) && !job.getState().equals(JobState.STATE_ABORTED)) {
            throw new IllegalStateException("Unfinished job: " + job);
        }
        synchronized (jobs) {
            if (!rootJobs.contains(job)) {
                throw new IllegalStateException("Not a root job: " + job);
            }
            removeFinishedRootJobInternal(job);
            cleanupAfterRootJob((IInternalRootJob) job);
        }
    }

    /**
     * Drops the job from both collections and removes only its own listener entry, leaving the
     * global null-key listeners in place. It then cleans up the children recursively, shuts down
     * the logger and deletes the work directory. A deletion failure is logged, not thrown.
     */
    private void cleanupAfterRootJob(IInternalRootJob job) {
        if (job == null) {
            throw new IllegalArgumentException("job is null");
        }
        synchronized (jobs) {
            jobs.remove(job.getId());
            rootJobs.remove(job);
            synchronized (stateListeners) {
                stateListeners.remove(job.getId());
            }
        }
        // Runs outside the jobs monitor when called from spawnJob, because cleanupAfterChildJob
        // takes the monitor itself for each child.
        List children = job.getChildren();
        for (Iterator iter = children.iterator(); iter.hasNext(); ) {
            ChildJob child = (ChildJob) iter.next();
            cleanupAfterChildJob(child);
        }
        IJobUnit unit = job.getJobUnit();
        if (unit != null) {
            Log4jLogger logger = (Log4jLogger) unit.getLogger();
            if (logger != null) {
                logger.shutdown();
            }
        }

        File workDir = job.getWorkDir();
        if (workDir != null) {
            try {
                FileHelper.delete(workDir);
            } catch (IOException e) {
                log.error("Unable to delete working directory " + workDir, e);
            }
        }
    }

    /**
     * Same as root cleanup but without a rootJobs entry or work directory; recursion covers the
     * whole subtree.
     */
    private void cleanupAfterChildJob(ChildJob job) {
        if (job == null) {
            throw new IllegalArgumentException("job is null");
        }
        synchronized (jobs) {
            jobs.remove(job.getId());
            synchronized (stateListeners) {
                stateListeners.remove(job.getId());
            }
        }
        List children = job.getChildren();
        for (Iterator iter = children.iterator(); iter.hasNext(); ) {
            ChildJob child = (ChildJob) iter.next();
            cleanupAfterChildJob(child);
        }
        IJobUnit unit = job.getJobUnit();
        if (unit != null) {
            Log4jLogger logger = (Log4jLogger) unit.getLogger();
            if (logger != null) {
                logger.shutdown();
            }
        }
    }

    protected abstract void removeFinishedRootJobInternal(IJob job);

    /**
     * Unlike removeFinishedRootJob, this keeps the job registered and its work directory on disk;
     * it only shuts down the loggers of the tree after the subclass hook.
     */
    @Override
    public void finalizeFinishedRootJob(IJob job) {
        if (job == null) {
            throw new IllegalArgumentException("job is null");
        }
        if (!job.getState().equals(JobState.STATE_FINISHED) && !job.getState().equals(JobState.STATE_ABORTED)) {
            throw new IllegalStateException("Unfinished job: " + job);
        }
        synchronized (jobs) {
            if (!rootJobs.contains(job)) {
                throw new IllegalStateException("Not a root job: " + job);
            }
            finalizeFinishedRootJobInternal(job);
            finalizeJob(job);
        }
    }

    /**
     * Depth-first: each child's loggers are shut down before the logger of its parent.
     */
    private void finalizeJob(IJob job) {
        if (job == null) {
            throw new IllegalArgumentException("job is null");
        }
        List children = job.getChildren();
        for (Iterator iter = children.iterator(); iter.hasNext(); ) {
            IJob child = (IJob) iter.next();
            finalizeJob(child);
        }

        IJobUnit unit = job.getJobUnit();
        if (unit != null) {
            Log4jLogger logger = (Log4jLogger) unit.getLogger();
            if (logger != null) {
                logger.shutdown();
            }
        }
    }

    protected abstract void finalizeFinishedRootJobInternal(IJob job);

    // null key holds the listeners for all root jobs
    private final Map<String, Collection<IJobStateListener>> stateListeners = new HashMap<>();

    @Override
    public void addJobStateListener(IJobStateListener listener) {
        addJobStateListener(null, listener);
    }

    /**
     * A null job means a global listener. It is stored under the null key for future root jobs and
     * also added to each current root job. For example, with roots A and B, adding L gives null to
     * [L], A to [..., L] and B to [..., L]. Lists allow duplicates, so adding L twice registers it
     * twice.
     */
    @Override
    public void addJobStateListener(IJob job, IJobStateListener listener) {
        String key = job != null ? job.getId() : null;
        synchronized (stateListeners) {
            Collection<IJobStateListener> col = stateListeners.get(key);
            if (col == null) {
                stateListeners.put(key, col = new ArrayList<>());
            }
            col.add(listener);
        }
        // The stateListeners monitor is released before jobs is taken; the nested call then takes
        // stateListeners inside jobs, matching the order used in cleanup.
        if (key == null) {
            synchronized (jobs) {
                for (IJob j : (List<IJob>) rootJobs) {
                    addJobStateListener(j, listener);
                }
            }
        }
    }

    @Override
    public void removeJobStateListener(IJobStateListener listener) {
        removeJobStateListener(null, listener);
    }

    /**
     * Collection.remove drops one occurrence per call; an emptied entry is removed so the map
     * holds no empty lists. A global removal is also applied to every current root job.
     */
    @Override
    public void removeJobStateListener(IJob job, IJobStateListener listener) {
        String key = job != null ? job.getId() : null;
        synchronized (stateListeners) {
            Collection<IJobStateListener> col = stateListeners.get(key);
            if (col != null) {
                col.remove(listener);
                if (col.isEmpty()) {
                    stateListeners.remove(key);
                }
            }
        }
        if (key == null) {
            synchronized (jobs) {
                for (IJob j : (List<IJob>) rootJobs) {
                    removeJobStateListener(j, listener);
                }
            }
        }
    }

    /**
     * A null job returns the global listeners; the copy means later changes do not affect the
     * caller, and an unknown job yields an immutable empty list.
     */
    @Override
    public Collection<IJobStateListener> getListeners(IJob job) {
        String key = job != null ? job.getId() : null;
        synchronized (stateListeners) {
            Collection<IJobStateListener> col = stateListeners.get(key);
            return col != null ? new ArrayList<>(col) : Collections.EMPTY_LIST;
        }
    }

    /**
     * Registered as a global listener by the constructor, so each root job gets it. It logs every
     * state change, and on finished or aborted it also logs the status with its error. For root
     * jobs it writes the status string to ".status" in the job's work directory.
     */
    private static class WorkDirDotStatusFileCreator extends DotStatusFileCreator {

        public WorkDirDotStatusFileCreator() {
        }

        @Override
        protected void stateChangedInternal(IJob job, JobState state, String statusStr) {
            IJobUnit unit = job.getJobUnit();
            ILogger log = unit.getLogger();
            logInfo(log, "State of job \"" + job.getName() + "\" changed to " + state, null);

            if (state == JobState.STATE_FINISHED || state == JobState.STATE_ABORTED) {
                IJobStatus status = job.getStatus();
                if (status != null) {
                    String msg = status.getMessage();
                    Throwable th = status.getError();
                    // An OperationCanceledException on a cancelled status is the normal way
                    // cancellation shows up, so its stack trace is not logged; the status type and
                    // message still are.
                    if (IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED.equals(status.getType()) && th instanceof OperationCanceledException) {
                        // special case
                        th = null;
                    }
                    logInfo(log, "Status of job \"" + job.getName() + "\" is " + status.getType() + (msg != null ? ":\n" + msg : ""), th);
                }
            }

            // Only root jobs have a work directory, so child jobs get the log lines but no status
            // file.
            if (!(job instanceof IInternalRootJob)) {
                return;
            }

            IInternalRootJob rootJob = (IInternalRootJob) job;

            File statusFile = new File(rootJob.getWorkDir(), ".status");
            // A write failure is logged as fatal and not rethrown, so a disk problem does not
            // break the state change.
            try {
                ByteArrayInputStream is = new ByteArrayInputStream(statusStr.getBytes("UTF-8"));
                FileHelper.copyStreamToFile(is, statusFile);
            } catch (Exception e) {
                logFatal(log, "Error occurred while writing to " + statusFile, e);
            }
        }

    }

    @Override
    @SuppressWarnings({"all"})
    public IJob getJob(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        }
        synchronized (jobs) {
            return (IJob) jobs.get(id);
        }
    }

    protected static void logInfo(ILogger log, String msg, Throwable e) {
        if (log != null) {
            log.info(msg, e);
        }
        infoLog.info(msg, e);
    }

    protected static void logWarn(ILogger log, String msg, Throwable e) {
        if (log != null) {
            log.warn(msg, e);
        }
        infoLog.warn(msg, e);
    }

    protected static void logError(ILogger log, String msg, Throwable e) {
        if (log != null) {
            log.error(msg, e);
        }
        infoLog.error(msg, e);
    }

    protected static void logFatal(ILogger log, String msg, Throwable e) {
        if (log != null) {
            log.fatal(msg, e);
        }
        infoLog.fatal(msg, e);
    }

    /**
     * Logs nothing if the job has no subject or the security service yields no user name.
     */
    private void logUser(ILogger log, IInternalJob job) {
        Subject subject = job.getSubject();
        if (subject == null) {
            return;
        }
        String userName = getUserNameFromSubject(subject);
        if (userName == null) {
            return;
        }
        logInfo(log, "Job \"" + job.getName() + "\" runs as user \"" + userName + "\"", null);
    }

    /**
     * Overridable; returns null when no security service is registered.
     */
    protected String getUserNameFromSubject(Subject subject) {
        ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        if (securityService == null) {
            return null;
        }
        return securityService.getSubjectUser(subject);
    }
}
