package com.cydevia.platform.jobs.internal.eclipse;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.spi.service.AbstractJobManager;
import com.cydevia.platform.jobs.spi.service.IInternalRootJob;

import java.io.File;

/**
 * A job manager for a local cluster node.
 */
public class EclipseJobManager extends AbstractJobManager {
	/**
	 * Creates a new job manager.
	 * 
	 * @param rootWorkDir -
	 *            the root work directory. Must not be null.
	 */
	public EclipseJobManager(File rootWorkDir) {
		super(rootWorkDir);
	}

	/**
	 * Rejects a null unit before building the root job, which binds the unit to this manager and
	 * creates its Eclipse job.
	 */
	protected IInternalRootJob createRootJob(IJobUnit unit) throws GenericJobException {
		if (unit == null) {
			throw new IllegalArgumentException("unit is null");
		}
		return new EclipseRootJob(this, unit);
	}

	/**
	 * Nothing to remove here.
	 */
	protected void removeFinishedRootJobInternal(IJob job) {
	}

	/**
	 * Expects only jobs made by createRootJob; any other type fails the cast.
	 */
	protected void finalizeFinishedRootJobInternal(IJob job) {
		((EclipseRootJob) job).finalizeJob();
	}

	public boolean isRootJobPrioritySupported() {
		return false;
	}

}
