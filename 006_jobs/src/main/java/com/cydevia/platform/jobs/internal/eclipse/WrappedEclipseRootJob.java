/*
 * Runs a root job and its whole tree of child jobs inside one Eclipse job. run collects the root
 * and all descendants and sorts them by priority. It then repeatedly runs each job whose children
 * have all run, so the root runs last and its status becomes the Eclipse result. Each job runs
 * under its own subject, in the context of the payload set before scheduling, and its progress
 * goes to both its own monitor and the Eclipse monitor. After each job, a transaction left open is
 * rolled back and the job is marked failed; a cancellation finishes the jobs not yet run as
 * cancelled.
 */
package com.cydevia.platform.jobs.internal.eclipse;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.core.util.threads.ThreadNDC;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.internal.security.SubjectNDC;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobMultiStatus;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.spi.IJobContextService;
import com.cydevia.platform.jobs.spi.service.IInternalJob;
import com.cydevia.platform.jobs.spi.service.JobStatus;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WrappedEclipseRootJob extends Job {

	/**
	 * The associated {@link EclipseRootJob}.
	 */
	@NotNull
	private final EclipseRootJob associatedJob;

	private IJobContextService<Object> jobContextService;

	private ITransactionService txService;

	/**
	 * Set by EclipseRootJob just before scheduling and passed unchanged to doInContext for every
	 * job in the tree.
	 */
	private Object payload;

	/**
	 * Creates a new instance.
	 */
	public WrappedEclipseRootJob(@NotNull EclipseRootJob associatedJob) {
		super(associatedJob.getName());
		this.associatedJob = associatedJob;

		// Fills jobContextService and txService, which runJob and checkOpenTransactionLeft use.
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	@Inject
	protected void setJobContextService(IJobContextService jobContextService) {
		this.jobContextService = jobContextService;
	}

	@Inject
	public void setTransactionService(@NotNull ITransactionService txService) {
		this.txService = txService;
	}

	/**
	 * Returns the status of the last job run, which is the root. A cancellation
	 * OperationCanceledException escapes from here, after the jobs not run yet (the root
	 * among them) were finished as cancelled.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// The root is always in the list, and runJob never returns null, so the wrapper always
			// receives the root's status.
			return new WrappedJobStatus(runJobs(monitor));
		} catch (OperationCanceledException oce) {
			// Jobs that already finished keep their status; the root and every job not yet run are
			// set to cancelled before the exception reaches Eclipse.
			finishCancelled(associatedJob, oce);
			throw oce;
		}
	}

	/**
	 * Children before their parent, so that a root finishes last and whoever joins it is released.
	 */
	private static void finishCancelled(IInternalJob job, OperationCanceledException oce) {
		// Depth first, so every descendant is finished before its ancestor and the root is
		// finished last.
		for (Iterator iter = job.getChildren().iterator(); iter.hasNext();) {
			finishCancelled((IInternalJob) iter.next(), oce);
		}
		// Keeps the status of jobs that completed before the cancellation.
		if (job.getState() != JobState.STATE_FINISHED) {
			job.setStatus(new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED, job, "", oce));
			job.setState(JobState.STATE_FINISHED);
		}
	}

	/**
	 * Appends descendants in pre-order: each child comes right before its own children.
	 */
	private static void addChildJobs(IJob job, List list) {
		if (job == null) {
			throw new IllegalArgumentException("job is null");
		}
		if (list == null) {
			throw new IllegalArgumentException("list is null");
		}
		Iterator childrenIter = job.getChildren().iterator();
		while (childrenIter.hasNext()) {
			IInternalJob childJob = (IInternalJob) childrenIter.next();
			list.add(childJob);
			addChildJobs(childJob, list);
		}
	}

	private IJobStatus runJobs(IProgressMonitor monitor) {
		if (monitor == null) {
			throw new IllegalArgumentException("monitor is null");
		}
		// The total work is the root's work length; the work of every job in the tree reaches this
		// one Eclipse monitor through ProgressMonitorWrapper.
		monitor.beginTask(associatedJob.getName(), associatedJob.getWorkLength());
		List jobsToRun = new ArrayList();
		// jobs
		jobsToRun.add(associatedJob);
		// subjobs
		addChildJobs(associatedJob, jobsToRun);

		// sort by priority
		Collections.sort(jobsToRun, new Comparator() {

			// A lower priority value sorts first, but the children-first rule below still
			// overrides it: with root at priority 1 and its child at 5 the list is [root, child],
			// yet the child runs before the root.
			public int compare(Object o1, Object o2) {
				IJob job1 = (IJob) o1;
				IJob job2 = (IJob) o2;
				return job1.getPriority() - job2.getPriority();
			}
		});

		IJobStatus jobStatus = null;
		// iterate through children first
		while (!jobsToRun.isEmpty()) {
			Iterator iter = jobsToRun.iterator();
			while (iter.hasNext()) {
				IInternalJob job = (IInternalJob) iter.next();
				boolean allChildsFinished = true;
				Iterator childrenIter = job.getChildren().iterator();
				while (childrenIter.hasNext()) {
					IInternalJob childJob = (IInternalJob) childrenIter.next();
					if (jobsToRun.contains(childJob)) {
						allChildsFinished = false;
						break;
					}
				}
				if (allChildsFinished) {
					// Overwritten on every run; the root is removed last, so its status is the one
					// returned.
					jobStatus = runJob(job, monitor);
					iter.remove();
				}
			}
		}
		return jobStatus;
	}

	private IJobStatus runJob(final IInternalJob job, final IProgressMonitor monitor) {
		if (job == null) {
			throw new IllegalArgumentException("job is null");
		}
		if (monitor == null) {
			throw new IllegalArgumentException("monitor is null");
		}
		// The action's result, this job's status, is what runJob returns.
		return (IJobStatus) SubjectNDC.doAsPrivileged(job.getSubject(), new PrivilegedAction() {
			public Object run() {
				IJobStatus jobStatus = null;
				try {
					try {
						// Only a job without a parent may finish, cancel or rename the Eclipse
						// task through the wrapper.
						boolean rootJob = job.getParent() == null;
						final com.cydevia.platform.jobs.IProgressMonitor wrapperPM = new ProgressMonitorWrapper(monitor,
								job.getProgressMonitor(), rootJob);
						// The job and its ancestors are marked running before its unit starts.
						job.setStateIncludingParents(JobState.STATE_RUNNING);
						final IJobUnit jobUnit = job.getJobUnit();
						// The unit runs in the payload's context. Its name, taken from the factory
						// when there is one, tags both the transaction log block and the thread
						// context, which are closed in reverse order.
						jobStatus = jobContextService.doInContext(payload, new RunnableWEx<IJobStatus>() {
							public IJobStatus runWEx() throws Exception {
								IJobUnitFactory factory = jobUnit.getCreator();
								final String name = factory != null ? factory.getName() : jobUnit.getName();
								TxLogger.blockBegan("job: " + name);
								ThreadNDC.push("job: " + name);
								try {
									return jobUnit.run(wrapperPM);
								} finally {
									ThreadNDC.pop();
									TxLogger.blockEnded();
								}
							}
						});
					} catch (ProgressMonitorContext.OperationCanceled opec) {
						// The status is recorded before rethrowing, so the finally block still
						// stores a cancelled status and finishes this job before the exception
						// reaches run.
						OperationCanceledException oce = opec.asOCE();
						jobStatus = new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED, job, "", oce);
						throw oce;
					} catch (Throwable e) {
						jobStatus = new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, job,
								"Exception occurred during job unit execution: " + e.getMessage(), e);
						logUnexpectedFailedJobStatus(job, jobStatus);
					}
				} finally {
					// Runs on every exit path. A transaction left open turns the result into a
					// failed status that nests the unit's own status, so a successful status ends
					// up inside a failed one.
					if (checkOpenTransactionLeft(job)) {
						String message = "Open transaction detected when the job finished. "
								+ "The transaction has been rolled back.";
						JobStatus newjobStatus = new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, job, message,
								null);
						if (jobStatus != null) {
							newjobStatus.addNestedStatus(jobStatus);
						}
						jobStatus = newjobStatus;
						logUnexpectedFailedJobStatus(job, jobStatus);
					}
					// Reached when the unit or the context returned null.
					if (jobStatus == null) {
						jobStatus = new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, job,
								"Job did not supply its status", null);
						logUnexpectedFailedJobStatus(job, jobStatus);
					}
					job.setStatus(jobStatus);
					// Finishing can itself signal a cancellation; it is rethrown as an Eclipse
					// cancellation after the status has already been stored.
					try {
						job.setState(JobState.STATE_FINISHED);
					} catch (ProgressMonitorContext.OperationCanceled opec) {
						throw opec.asOCE();
					}
				}
				return jobStatus;
			}
		}, null);
	}

	/**
	 * If the check itself throws, the error is logged and the job counts as having left no
	 * transaction. A failed rollback is logged, but the job is still reported as having left one.
	 */
	private boolean checkOpenTransactionLeft(IInternalJob job) {
		boolean txExists = false;
		try {
			txExists = txService.txExists();
		} catch (Exception e) {
			logJobError(job, "Failed to check open transaction possibly left by the job.", e);
		}

		if (txExists) {
			try {
				txService.rollbackTx();
			} catch (Exception e) {
				logJobError(job, "Failed to rollback open transaction left by the job.", e);
			}
			return true;
		} else {
			return false;
		}
	}

	void logUnexpectedFailedJobStatus(@NotNull IInternalJob job, @NotNull IJobStatus jobStatus) {
		logJobError(job, jobStatus.getMessage(), jobStatus.getError());
	}

	void logJobError(@NotNull IInternalJob job, @NotNull String message, @Nullable Throwable t) {
		// Errors go only to the unit's own logger; with no logger, or with error logging off,
		// nothing is written.
		final ILogger logger = job.getJobUnit().getLogger();
		if (logger != null) {
			if (logger.isErrorEnabled()) {
				logger.error(message, t);
			}
		}
	}

	/**
	 * Forwards every call to the job's own monitor and mirrors it to the shared Eclipse monitor.
	 * Child job task names appear there only as subtasks.
	 */
	private static class ProgressMonitorWrapper implements com.cydevia.platform.jobs.IProgressMonitor {
		private final IProgressMonitor eclipsePM;
		private final com.cydevia.platform.jobs.IProgressMonitor jobsPM;
		private final boolean rootJob;

		public ProgressMonitorWrapper(IProgressMonitor eclipsePM, com.cydevia.platform.jobs.IProgressMonitor jobsPM,
				boolean rootJob) {
			if (eclipsePM == null) {
				throw new IllegalArgumentException("eclipsePM is null");
			}
			if (jobsPM == null) {
				throw new IllegalArgumentException("jobsPM is null");
			}
			this.eclipsePM = eclipsePM;
			this.jobsPM = jobsPM;
			this.rootJob = rootJob;
		}

		public void beginTask(String name, int totalWork) {
			jobsPM.beginTask(name, totalWork);
			// note: the Eclipse progress monitor is not started here
		}

		public void done() {
			jobsPM.done();
			if (rootJob) {
				// only the root job finishes the Eclipse progress monitor
				eclipsePM.done();
			}
		}

		/**
		 * Cancellation is copied only from the Eclipse monitor to the job monitor here, never the
		 * other way.
		 */
		public boolean isCanceled() {
			if (eclipsePM.isCanceled()) {
				// if eclipse job was canceled, it's necessary to synchronize
				// the cancel state with the jobs monitor if it didnt have the
				// flag set yet
				if (!jobsPM.isCanceled()) {
					jobsPM.setCanceled(true);
				}
			}

			return jobsPM.isCanceled();
		}

		public void setCanceled(boolean value) {
			jobsPM.setCanceled(value);
			if (rootJob) {
				eclipsePM.setCanceled(value);
			}
		}

		public void setTaskName(String name) {
			jobsPM.setTaskName(name);
			if (rootJob) {
				eclipsePM.setTaskName(name);
			} else {
				eclipsePM.subTask(name);
			}
		}

		public void subTask(String name) {
			jobsPM.subTask(name);
			eclipsePM.subTask(name);
		}

		/**
		 * Both monitors get the same units, so the Eclipse monitor counts the work of all jobs
		 * against the root's work length.
		 */
		public void worked(int work) {
			jobsPM.worked(work);
			eclipsePM.worked(work);
		}
	}

	/**
	 * Exposes a job status as an Eclipse status, so the Eclipse job framework can take the result
	 * of run.
	 */
	public static class WrappedJobStatus implements IStatus {

		/**
		 * The wrapped Cydevia job status.
		 */
		private final IJobStatus jobStatus;

		/**
		 * Creates a new instance.
		 * 
		 * @param jobStatus
		 *            the Cydevia job status the new instance should
		 *            wrap.
		 */
		public WrappedJobStatus(IJobStatus jobStatus) {
			if (jobStatus == null) {
				throw new IllegalArgumentException("jobStatus is null");
			}
			this.jobStatus = jobStatus;
		}

		/**
		 * Each nested status of a multi status is wrapped in turn, and its own children are
		 * wrapped when asked; any other status has no children.
		 */
		public IStatus[] getChildren() {
			if (jobStatus instanceof IJobMultiStatus) {
				IJobMultiStatus multi = (IJobMultiStatus) jobStatus;
				Collection nestedCol = multi.getNestedStatuses();
				List ret = new ArrayList(nestedCol.size());
				Iterator iter = nestedCol.iterator();
				while (iter.hasNext()) {
					IJobStatus nested = (IJobStatus) iter.next();
					IStatus child = new WrappedJobStatus(nested);
					ret.add(child);
				}
				return (IStatus[]) ret.toArray(new IStatus[ret.size()]);
			} else {
				return new IStatus[0];
			}
		}

		public int getCode() {
			return 0;
		}

		public Throwable getException() {
			return jobStatus.getError();
		}

		public String getMessage() {
			return jobStatus.getMessage();
		}

		public String getPlugin() {
			return "com.cydevia.platform.jobs";
		}

		/**
		 * FAILED maps to ERROR, CANCELLED to CANCEL, and every other type to OK; isOK and matches
		 * build on this.
		 */
		public int getSeverity() {
			IJobStatus.JobStatusType type = jobStatus.getType();
			if (type.equals(IJobStatus.JobStatusType.STATUS_TYPE_FAILED)) {
				return IStatus.ERROR;
			} else if (type.equals(IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED)) {
				return IStatus.CANCEL;
			} else {
				return IStatus.OK;
			}
		}

		public boolean isMultiStatus() {
			return jobStatus instanceof IJobMultiStatus;
		}

		public boolean isOK() {
			if (getSeverity() == IStatus.OK) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * The mask combines Eclipse severity bits: a failed status (ERROR) matches ERROR | WARNING
		 * but not CANCEL.
		 */
		public boolean matches(int severityMask) {
			if ((getSeverity() & severityMask) != 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * EclipseRootJob calls this before schedule, so the value is in place before run reads it.
	 */
	public void setPayload(Object payload) {
		this.payload = payload;
	}
}
