package com.cydevia.platform.jobs.spi;

import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.JobState;

/**
 * Job state listener which formats the job state and status information for a
 * hidden status file.
 */
public abstract class DotStatusFileCreator implements IJobStateListener {
	/** status file name */
	public static final String STATUS_FILENAME = ".status";
	/** file encoding to use */
	public static final String STATUS_FILE_ENCODING = "UTF-8";

	public void stateChanged(final IJob job, final JobState state) {
		final IJobStatus status = job.getStatus();

		String statusStr;
		// First line: the status type once the job is finished, otherwise the state name.
		if (state == JobState.STATE_FINISHED) {
			statusStr = status.getType().toString();
		} else {
			statusStr = state.toString();
		}

		// The message and stack trace are appended only for finished or aborted jobs, each on its
		// own line: type, then message, then trace.
		if (status != null && (state == JobState.STATE_FINISHED
				|| state == JobState.STATE_ABORTED)) {
			String statusMsg = status.getMessage();
			if (statusMsg != null) {
				statusStr += "\n" + statusMsg;
			}

			Throwable statusError = status.getError();
			if (statusError != null) {
				statusStr += "\n" + ExceptionUtils.getStackTrace(statusError);
			}
		}

		stateChangedInternal(job, state, statusStr);
	}

	/**
	 * Save status file.
	 * 
	 * @param job source job, never <code>null</code>
	 * @param state job state
	 * @param status formatted status information
	 */
	protected abstract void stateChangedInternal(IJob job, JobState state, String status);
}
