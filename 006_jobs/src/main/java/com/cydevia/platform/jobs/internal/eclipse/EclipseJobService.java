package com.cydevia.platform.jobs.internal.eclipse;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.spi.service.AbstractJobService;

import java.io.File;

/**
 * An implementation of the job service which uses Eclipse jobs for the
 * scheduling.
 * 
 */
public class EclipseJobService extends AbstractJobService {
	/**
	 * A null directory is rejected here, before the manager is built, because the manager requires
	 * a non-null root work directory.
	 */
	protected IJobManager createJobManager(File rootWorkDir) throws GenericJobException {
		if (rootWorkDir == null) {
			throw new IllegalArgumentException("rootWorkDir is null");
		}
		return new EclipseJobManager(rootWorkDir);
	}
}
