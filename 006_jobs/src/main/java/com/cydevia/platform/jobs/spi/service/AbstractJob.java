package com.cydevia.platform.jobs.spi.service;

import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.UUID;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobResource;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.JobState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

/**
 * Implements the {@link IInternalJob} base functionality.
 */
public abstract class AbstractJob implements IInternalJob {

	public AbstractJob(final IJobManager mgr, final IJobUnit unit, final IInternalJob parent) {
		if (mgr == null) throw new IllegalArgumentException("mgr is null");
		if (unit == null) throw new IllegalArgumentException("unit is null");

		id = UUID.nextUUID();
		this.mgr = mgr;
		this.unit = unit;
		this.parent = parent;
		this.priority = unit.getPriority();

		// The field starts null, so this initial transition is never skipped and listeners already
		// known to the manager are notified.
		setState(JobState.STATE_UNSCHEDULED);
	}

	public boolean isInaccessible() {
		return false;
	}

	// ////////////////////////////////////////
	// basics
	private final String id;

	private final long creationTime = System.currentTimeMillis();
	private long startTime;
	private long finishTime;

	private int priority;

	/**
	 * Returns a unique identifier for the represented job.
	 */
	public String getId() {
		return id;
	}

	private final IJobManager mgr;

	/**
	 * Returns the manager of this job.
	 */
	public IJobManager getJobManager() {
		return mgr;
	}

	/**
	 * Returns the system time in milliseconds when this job got created.
	 */
	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * Returns the system time in milliseconds when this job got started or 0 if
	 * it has not be started yet.
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Returns the system time in milliseconds when this job got finished.
	 * Returns 0 if it has not finished yet.
	 */
	public long getFinishTime() {
		return finishTime;
	}

	/**
	 * Returns the name of this job.
	 */
	public String getName() {
		return unit.getName();
	}

	/**
	 * Returns the node ID of the cluster node this job is executed on.
	 * Returns <code>null</code>, if the platform is not running as a cluster.
	 */
	public String getNodeId() {
		ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
		if (clusterService.isCluster()) {
			return clusterService.info().getThisNode().getNodeId();
		}
		return null;
	}

	// ////////////////////////////////////////
	// hierarchy

	private final IJobUnit unit;
	private final IInternalJob parent;

	/**
	 * Returns the unit of work that is represented by this job.
	 */
	public IJobUnit getJobUnit() {
		return unit;
	}

	/**
	 * Returns the parent of this job or <code>null</code> if this job is a root
	 * job.
	 */
	public IJob getParent() {
		return parent;
	}

	/**
	 * Returns the priority of this job. The initial value is taken from the job unit.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Sets the priority of this job.
	 */
	public void setPriority(int value) {
		priority = value;
	}

	// ////////////////////////////////////////
	// state and state listeners
	private volatile JobState state;

	public void setState(JobState newState) {
		if (newState == null) throw new IllegalArgumentException("state is null");
		// Re-setting the current state does nothing: no timestamp, no listener call, no second
		// finalization.
		if (newState.equals(state)) return;

		state = newState;

		// Timestamps are set before listeners run so they can read them; entering RUNNING again
		// overwrites startTime.
		if (newState.equals(JobState.STATE_RUNNING)) startTime = System.currentTimeMillis();
		if (newState.equals(JobState.STATE_FINISHED)) finishTime = System.currentTimeMillis();

		try {
			for (IJobStateListener l : getJobManager().getListeners(this)) {
				try {
					l.stateChanged(this, newState);
				} catch (RuntimeException e) {
					ILogger log = getJobUnit().getLogger();
					if (log != null) log.error("Job state listener " + l + " threw an exception: " + e.getLocalizedMessage(), e);
				}
			}
		} finally {
			// Runs even if looking up or iterating the listeners throws, so a root job is still
			// finalized and joining threads are still released after every terminal state.
			if (newState.equals(JobState.STATE_ABORTED) || newState.equals(JobState.STATE_FINISHED)) {
				if (parent == null) mgr.finalizeFinishedRootJob(this);

				synchronized (jobFinishedNotifier) {
					// The flag is set under the same lock join() checks, so a join arriving after
					// the finish returns at once instead of waiting for a notify already sent.
					jobFinishedNotifierTrigger = true;
					jobFinishedNotifier.notifyAll();
				}

			}
		}
	}

	/**
	 * Bottom-up: descendants reach the new state before this job does.
	 */
	public void setStateIncludingChildren(JobState newState) {
		Iterator<?> iter = getChildren().iterator();
		while (iter.hasNext()) {
			IInternalJob child = (IInternalJob) iter.next();
			child.setStateIncludingChildren(newState);
		}

		setState(newState);
	}

	public void setStateIncludingParents(JobState newState) {
		// Top-down: this job first, then each ancestor.
		setState(newState);

		if (parent != null) parent.setStateIncludingParents(newState);
	}

	private final Object jobFinishedNotifier = new Object();
	private boolean jobFinishedNotifierTrigger = false;

	/**
	 * Allows threads to use the finish of this job as a base for
	 * synchronization. Calling join blocks the executing thread until this was
	 * finished respectively aborted.
	 */
	public void join() throws InterruptedException {
		// Returns immediately if the job has already finished or been aborted.
		synchronized (jobFinishedNotifier) {
			while (!jobFinishedNotifierTrigger) {
				jobFinishedNotifier.wait();
			}
		}
	}

	/**
	 * Returns the current state of this job.
	 */
	public JobState getState() {
		return state;
	}

	/**
	 * Adds a job state listener to the job and its current children. Listeners
	 * are notified about changes in state of the respective job.
	 */
	public void addJobStateListener(final IJobStateListener l) {
		getJobManager().addJobStateListener(this, l);

		// Only current children get the listener here; later children receive it through addChild.
		synchronized (children) {
			for (IJob child : (List<IJob>) children)
				child.addJobStateListener(l);
		}
	}

	/**
	 * Removes a job state listener from the job.
	 */
	public void removeJobStateListener(final IJobStateListener l) {
		getJobManager().removeJobStateListener(this, l);

		synchronized (children) {
			for (IJob child : (List<IJob>) children)
				child.removeJobStateListener(l);
		}
	}

	// ////////////////////////////////////////
	// children
	private final List children = Collections.synchronizedList(new ArrayList());

	/**
	 * Returns a copy of the children list of this job.
	 */
	public List getChildren() {
		synchronized (children) {
			// A snapshot taken under the lock, so callers can iterate while children are added
			// concurrently.
			return Collections.unmodifiableList(new ArrayList(children));
		}
	}

	/**
	 * @throws IllegalStateException
	 *             if the given job is not a child of this job or the given job
	 *             was already added before.
	 */
	public void addChild(IJob child) {
		if (child == null) throw new IllegalArgumentException("job is null");

		synchronized (children) {
			if (children.contains(child)) throw new IllegalStateException("Job " + child + " was already added as a child to " + this);
			// The child must already name this job as its parent, keeping the list consistent with
			// getParent().
			if (!equals(child.getParent())) throw new IllegalStateException("Job " + child + " has another parent than " + this);

			children.add(child);
		}

		// Listeners of this job are copied to the new child and told it is UNSCHEDULED; this runs
		// outside the children lock.
		for (IJobStateListener l : getJobManager().getListeners(this)) {
			child.addJobStateListener(l);
			l.stateChanged(child, JobState.STATE_UNSCHEDULED);
		}

		// A child added after this job was canceled is canceled immediately.
		if (getProgressMonitor().isCanceled()) child.cancel();
	}

	// ////////////////////////////////////////
	// status
	private volatile IJobStatus status;

	public IJobStatus getStatus() {
		return status;
	}

	public void setStatus(IJobStatus newStatus) {
		if (newStatus == null) throw new IllegalArgumentException("status is null");
		// The stored status always names this job; a status of another job, such as a parent's
		// passed down by setStatusIncludingChildren, is copied with this job as owner.
		if (!equals(newStatus.getJob())) newStatus = new JobStatus(newStatus.getType(), this, newStatus.getMessage(), newStatus.getError());

		status = newStatus;
	}

	public void setStatusIncludingChildren(IJobStatus newStatus) {
		Iterator<?> iter = getChildren().iterator();
		while (iter.hasNext()) {
			IInternalJob child = (IInternalJob) iter.next();
			child.setStatusIncludingChildren(newStatus);
		}

		setStatus(newStatus);
	}

	// ////////////////////////////////////////
	// security infos
	private Subject subject = null;

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		if (subject == null) throw new IllegalArgumentException("subject is null");
		this.subject = subject;
	}

	// ////////////////////////////////////////
	// progress information
	private static final int UNCOMPUTED_WORK_LENGTH = -2;

	private volatile int workLength = UNCOMPUTED_WORK_LENGTH;

	/**
	 * Returns the number of work items or -1, if this information is not
	 * available. The returned work length represents the whole job and may
	 * differ from the internal accounting of this job.
	 * 
	 * @throws IllegalStateException
	 *             if the job was not yet scheduled.
	 */
	public int getWorkLength() {
		if (getState().equals(JobState.STATE_UNSCHEDULED)) throw new IllegalStateException("Job " + getName() + " was not yet scheduled");

		// While ACTIVATING the length is recomputed on every call, because children can still be
		// added; after that the first computed value is kept. Example: unit 10, children 5 and 7
		// give 22, and any child reporting -1 makes the whole -1.
		if (workLength == UNCOMPUTED_WORK_LENGTH || getState().equals(JobState.STATE_ACTIVATING)) {
			// Any negative length from the unit is normalized to -1.
			workLength = Math.max(-1, getJobUnit().getWorkLength());

			if (workLength > -1) {
				Iterator<?> iter = getChildren().iterator();
				while (iter.hasNext()) {
					IJob child = (IJob) iter.next();

					int childWorkLength = Math.max(-1, child.getWorkLength());
					if (childWorkLength <= -1) {
						workLength = -1;
						break;
					}

					workLength += childWorkLength;
				}
			}
		}

		return workLength;
	}

	private volatile int workDone = 0;
	private volatile String currentTaskName;

	protected void increaseWorkDone(int amount) {
		// Zero and negative amounts are ignored, so workDone never decreases.
		if (amount <= 0) return;

		workDone += amount;
	}

	/**
	 * This method only works, if the overall work length of this job is known.
	 * Otherwise 0 is returned. The work done by this job and its children is
	 * divided by the work length, limited to the range from 0 to 1.
	 * 
	 * @see #getWorkLength()
	 */
	public float getCompletness() {
		// A job that finished with OK status reports 1 no matter how much work was counted.
		if (state.equals(JobState.STATE_FINISHED) && status != null && status.getType().equals(IJobStatus.JobStatusType.STATUS_TYPE_OK)) return 1.0f;
		if (state.equals(JobState.STATE_UNSCHEDULED)) return 0.0f;

		int totalWorkLength = getWorkLength();
		// Unknown or zero length yields 0 instead of a division.
		if (totalWorkLength <= 0) return 0.0f;

		int totalWorkDone = workDone;
		Iterator<?> iter = getChildren().iterator();
		while (iter.hasNext()) {
			IJob child = (IJob) iter.next();
			// A child counts as its completeness times its own length, converted back to int by
			// truncation. Example: own work done 3, one child at 0.5 of 8 gives 7 of a total of
			// 22.
			totalWorkDone += child.getCompletness() * child.getWorkLength();
		}

		return Math.max(0f, Math.min(1f, ((float) totalWorkDone) / totalWorkLength));
	}

	/**
	 * Returns the name of the task currently under execution or <code>null</code> if no such task exists.
	 */
	public String getCurrentTaskName() {
		Iterator<?> iter = getChildren().iterator();
		while (iter.hasNext()) {
			IJob child = (IJob) iter.next();
			String childTaskName = child.getCurrentTaskName();
			if (childTaskName != null) return childTaskName;
		}

		// A child's task name takes precedence; this job's own name is reported only while
		// RUNNING.
		if (!getState().equals(JobState.STATE_RUNNING)) return null;

		return currentTaskName;
	}

	protected void setCurrentTaskName(String taskName) {
		currentTaskName = taskName;
	}

	// ////////////////////////////////////////
	// progress monitor
	private final IProgressMonitor progress = new IProgressMonitor() {

		private volatile boolean canceled = false;

		public void beginTask(String name, int totalWork) {
			setCurrentTaskName(name);
		}

		public void done() {
			// nothing to do
		}

		public void worked(int amount) {
			increaseWorkDone(amount);
		}

		public void subTask(String name) {
			setCurrentTaskName(name);
		}

		public void setTaskName(String name) {
			setCurrentTaskName(name);
		}

		public void setCanceled(boolean value) {
			canceled = value;
		}

		public boolean isCanceled() {
			return canceled;
		}

	};

	/**
	 * Used to inform the currently executing job about progress and user
	 * demanded cancelation.
	 */
	public IProgressMonitor getProgressMonitor() {
		return progress;
	}

	/**
	 * Marks the progress monitor as canceled, executing jobs need to check for
	 * this from time to time. This method is interchangeable with calling the
	 * following snippet manually (for the whole job branch):
	 * 
	 * <pre>
	 * IJob job = ...;
	 * job.getProgressMonitor().setCanceled(true);
	 * </pre>
	 */
	public void cancel() {
		getProgressMonitor().setCanceled(true);

		Iterator<?> iter = getChildren().iterator();
		while (iter.hasNext()) {
			IJob child = (IJob) iter.next();
			child.cancel();
		}
	}

	// ////////////////////////////////////////
	// resources
	private final Collection resources = Collections.synchronizedCollection(new HashSet());

	/**
	 * Union of this job's resources and those of all descendants, with duplicates merged by the
	 * set.
	 */
	public Collection getResources() {
		final Collection ret = new HashSet();

		synchronized (resources) {
			ret.addAll(resources);
		}

		Iterator<?> iter = getChildren().iterator();
		while (iter.hasNext()) {
			IInternalJob child = (IInternalJob) iter.next();
			ret.addAll(child.getResources());
		}

		return Collections.unmodifiableCollection(ret);
	}

	public void addResource(IJobResource resource) {
		// Resources may only be added while ACTIVATING.
		if (!getState().equals(JobState.STATE_ACTIVATING)) throw new IllegalStateException("Job " + getName() + " is not being activated");

		resources.add(resource);
	}

}
