package com.cydevia.platform.jobs.internal.service;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;

/**
 * A factory for creating DummyJob objects.
 */
public class DummyJobUnitFactory implements IJobUnitFactory {

	/** The Constant NAME. */
	private static final String NAME = "jobs.dummy";

	/**
	 * A job unit that only sleeps for a configurable time.
	 */
	public static class DummyJobUnit extends AbstractJobUnit {

		/** The sleep millis. */
		private long sleepMillis = 20000;

		/**
		 * Instantiates a new dummy job unit.
		 *
		 * @param name the name
		 * @param creator the creator
		 */
		public DummyJobUnit(String name, IJobUnitFactory creator) {
			super(name, creator);
		}

		/**
		 * Sets the sleep millis.
		 *
		 * @param sleepMillis the new sleep millis
		 */
		public void setSleepMillis(long sleepMillis) {
			// The name matches the "sleepMillis" parameter declared in getJobDescriptor.
			this.sleepMillis = sleepMillis;
		}

		/**
		 * @see com.cydevia.platform.jobs.spi.AbstractJobUnit#activate()
		 */
		@Override
		public void activate() {
			// Adds a new listener on every activation. It prints each state change to standard
			// output.
			getJob().addJobStateListener(new IJobStateListener() {

				@Override
				public void stateChanged(IJob job, JobState state) {
					System.out.println("Dummy job state changed: " + state.getName());					
				}

				});
		}

		/**
		 * @see com.cydevia.platform.jobs.spi.AbstractJobUnit#runInternal(com.cydevia.platform.jobs.IProgressMonitor)
		 */
		@Override
		protected IJobStatus runInternal(IProgressMonitor progress) {
			// The total work is 0 and worked() is never called.
			progress.beginTask(getName(), 0);
			/*
			 * The line below demonstrates, how can the jobunit set a different name to its
			 * child job, thus making the progress reporting more human friendly
			 */
			progress.setTaskName("Dummy name");
			try {
				// Blocks the job thread for the whole duration, 20000 ms (20 s) by default. The
				// progress monitor's cancel flag is not checked.
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				// Interruption is rethrown unchecked. progress.done() is then skipped and no
				// status is returned.
				throw new RuntimeException(e);
			}
			progress.done();
			return getStatusOK(null);
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.cydevia.platform.jobs.IJobUnitFactory#getName()
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/* (non-Javadoc)
	 * @see com.cydevia.platform.jobs.IJobUnitFactory#getJobDescriptor(com.cydevia.platform.jobs.IJobUnit)
	 */
	@Override
	public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
		BasicJobDescriptor desc = new BasicJobDescriptor("Dummy Job", jobUnit);
		// Long matches the type of the sleepMillis field.
		JobParameterPrimitiveType longType = new JobParameterPrimitiveType("Long", Long.class);
		desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(),
											"sleepMillis",
											"Sleep milliseconds",
											longType));
		return desc;
	}

	/* (non-Javadoc)
	 * @see com.cydevia.platform.jobs.IJobUnitFactory#createJobUnit(java.lang.String)
	 */
	@Override
	public IJobUnit createJobUnit(String name) throws GenericJobException {
		return new DummyJobUnit(name, this);
	}

}
