package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.context.IContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobMultiStatus;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.service.JobStatus;

import java.io.File;
import java.util.Iterator;

/**
 * Abstract job unit base class. Provides implementations for methods which are
 * not likely that they will need overriding.
 * <p>
 * The child classes should at least override the {@link #runInternal} method.
 * <p>
 * Implement {@link #runInternal(IProgressMonitor)} method and use the various
 * status-creation methods when creating return values of the
 * {@link #runInternal(com.cydevia.platform.jobs.IProgressMonitor)} method in
 * order to properly carry forward status from any child jobs.
 */
public abstract class AbstractJobUnit implements IJobUnit {
	/**
	 * Constructor.
	 * <p>
	 * Typically, {@link GenericJobUnitFactory#createJobUnit} constructs the
	 * job unit.
	 *
	 * @param name
	 *            job unit name, never <code>null</code>
	 * @param creator
	 *            job unit factory, never <code>null</code>
	 */
	public AbstractJobUnit(final String name, final IJobUnitFactory creator) {
		// Name and creator are required, and the creator is never replaced after construction.
		if (name == null) {
			throw new IllegalArgumentException("name is null"); //$NON-NLS-1$
		}
		if (creator == null) {
			throw new IllegalArgumentException("creator is null"); //$NON-NLS-1$
		}
		this.name = name;
		this.creator = creator;
	}

	/** associated creator, never <code>null</code> */
	private IJobUnitFactory creator;

	public IJobUnitFactory getCreator() {
		return creator;
	}

	/** associated job name, never <code>null</code> */
	private final String name;

	public String getName() {
		return name;
	}

	/** associated job, <code>null</code> until set */
	private IJob job;

	public IJob getJob() {
		return job;
	}

	public void setJob(final IJob newJob) {
		// A unit binds to exactly one job: a second call throws even when it passes the same job
		// again.
		if (newJob == null) {
			throw new IllegalArgumentException("job is null"); //$NON-NLS-1$
		}
		if (job != null) {
			throw new IllegalStateException("job was already associated: " //$NON-NLS-1$
					+ job + " vs " + newJob); //$NON-NLS-1$
		}
		job = newJob;
	}

	public void activate() throws GenericJobException {
		// nothing required
	}

	public int getWorkLength() {
		return -1;
	}

	public int getPriority() {
		return 0;
	}

	/** associated work directory, <code>null</code> until set */
	private File workDir;

	/**
	 * Unlike the job, the work directory may be replaced by later calls, but never with null.
	 */
	public void setWorkDir(final File newWorkDir) {
		if (newWorkDir == null) {
			throw new IllegalArgumentException("workDir is null"); //$NON-NLS-1$
		}
		workDir = newWorkDir;
	}

	/**
	 * @return work directory
	 */
	public File getWorkDir() {
		return workDir;
	}

	/** associated job logger, <code>null</code> until set */
	private ILogger logger;

	public void setLogger(final ILogger newLogger) {
		if (newLogger == null) {
			throw new IllegalArgumentException("logger is null"); //$NON-NLS-1$
		}
		logger = newLogger;
	}

	public ILogger getLogger() {
		return logger;
	}

	/** associated scope, <code>null</code> if no scope */
	private IContext scope;

	/**
	 * Scope is the only association that accepts null, meaning the unit has no scope.
	 */
	public void setScope(final IContext newScope) {
		scope = newScope;
	}

	public IContext getScope() {
		return scope;
	}

	/**
	 * Run the job unit.
	 * <p>
	 * If the progress monitor is cancelled, a cancelled status is returned. If
	 * any of the child jobs failed or was cancelled, a failed status carrying
	 * the last such child's message and error is returned.
	 * <p>
	 * Otherwise the work is done by {@link #runInternal(IProgressMonitor)}.
	 *
	 * @param progress
	 *            a progress monitor, never <code>null</code>
	 * @return job status
	 * @see com.cydevia.platform.jobs.IJob
	 */
	@SuppressWarnings({
			"unchecked", "rawtypes"
					}) //$NON-NLS-1$
	public IJobStatus run(final IProgressMonitor progress) {
		if (progress == null) {
			throw new IllegalArgumentException("progress is null"); //$NON-NLS-1$
		}

		// run reads the child statuses through the job, so setJob must be called before run.
		if (job == null) {
			throw new IllegalStateException("No associated job"); //$NON-NLS-1$
		}

		// if the current task has been cancelled, simply return
		if (progress.isCanceled()) {
			// Cancellation is checked before the children, so a cancelled monitor wins even when a
			// child failed, and runInternal is not called.
			return fillJobStatusWithChildren(new JobStatus(
					IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED, getJob(),
					null, null));
		}

		// find the last failed or cancelled child job
		IJobStatus lastFailedChildStatus = null;
		// Every child is scanned; a later failed or cancelled child overwrites an earlier one, so
		// the message and error come from the last such child in iteration order.
		for (final Iterator iter = getJob().getChildren().iterator(); iter
				.hasNext();) {
			final IJob child = (IJob)iter.next();
			final IJobStatus status = child.getStatus();
			if (status.getType() == IJobStatus.JobStatusType.STATUS_TYPE_FAILED) {
				lastFailedChildStatus = status;
			}
			if (status
					.getType() == IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED) {
				lastFailedChildStatus = status;
			}
		}

		// skip this parent job if any child did not succeed
		if (lastFailedChildStatus != null) {
			// A cancelled child is reported here as a failure of this unit, and runInternal is
			// skipped.
			return fillJobStatusWithChildren(new JobStatus(
					IJobStatus.JobStatusType.STATUS_TYPE_FAILED, getJob(),
					lastFailedChildStatus.getMessage(),
					lastFailedChildStatus.getError()));
		}

		// all child jobs are fine, run parent job
		return runInternal(progress);
	}

	/**
	 * Every child status is nested, whatever its type, in the order the children are iterated.
	 */
	private IJobMultiStatus fillJobStatusWithChildren(IJobMultiStatus status) {
		for (final Iterator iter = getJob().getChildren().iterator(); iter
				.hasNext();) {
			final IJob child = (IJob)iter.next();
			final IJobStatus childStatus = child.getStatus();
			status.addNestedStatus(childStatus);
		}
		return status;
	}

	@SuppressWarnings("unchecked")
	private String getCombinedStatusMessageFromChildren(final String message) {
		// Override message applies
		if (message != null) {
			return message;
		}

		// Example: child messages "a", null, "b" give "a\nb"; null messages are skipped without
		// leaving blank lines.
		final StringBuilder buf = new StringBuilder();
		for (final Iterator iter = getJob().getChildren().iterator(); iter
				.hasNext();) {
			final IJob child = (IJob)iter.next();
			final IJobStatus childStatus = child.getStatus();
			final String childMsg = childStatus.getMessage();
			if (childMsg != null) {
				if (buf.length() > 0) {
					buf.append('\n');
				}
				buf.append(childMsg);
			}
		}
		if (buf.length() > 0) {
			return buf.toString();
		}
		// No child had a message, so the status carries null.
		return null;
	}

	/**
	 * Create OK job status. Children statuses appear as nested statuses.
	 *
	 * @param message
	 *            override text status message, <code>null</code> indicates none
	 *            (combined from children)
	 * @return return an OK job status for the current job
	 */
	protected IJobStatus getStatusOK(String message) {
		// A non-null message replaces the children's messages entirely; the children still appear
		// as nested statuses.
		message = getCombinedStatusMessageFromChildren(message);
		return fillJobStatusWithChildren(new JobStatus(
				IJobStatus.JobStatusType.STATUS_TYPE_OK, getJob(), message,
				null));
	}

	/**
	 * Get job status for the failed job. Children statuses appear as nested
	 * statuses.
	 *
	 * @param message
	 *            optional additional text message describing the failure and if
	 *            <code>null</code> the status text will be taken from the
	 *            children jobs
	 * @param error
	 *            Throwable which caused the failure and triggered the job
	 *            failure, <code>null</code> indicates none specified
	 * @return failure job status
	 */
	protected IJobStatus getStatusFailed(String message, final Throwable error) {
		message = getCombinedStatusMessageFromChildren(message);
		return fillJobStatusWithChildren(new JobStatus(
				IJobStatus.JobStatusType.STATUS_TYPE_FAILED, getJob(), message,
				error));
	}

	/**
	 * Return cancelled job status.
	 *
	 * @param message
	 *            override text status message, <code>null</code> indicates none
	 *            (combined from children)
	 * @return cancel job status
	 */
	protected IJobStatus getStatusCancelled(String message) {
		message = getCombinedStatusMessageFromChildren(message);
		return fillJobStatusWithChildren(new JobStatus(
				IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED, getJob(),
				message, null));
	}

	/**
	 * Execute the actual work of this job unit with the provided monitor.
	 * Called by {@link #run(IProgressMonitor)} when no child job failed or was
	 * cancelled.
	 *
	 * @param progress
	 *            the job progress monitor, never <code>null</code>
	 * @return job completion status
	 */
	protected abstract IJobStatus runInternal(IProgressMonitor progress);
}
