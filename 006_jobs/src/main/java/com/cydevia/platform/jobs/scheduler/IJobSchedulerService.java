package com.cydevia.platform.jobs.scheduler;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;

/**
 * Service interface for scheduling jobs.
 * 
 */
public interface IJobSchedulerService {
	/**
	 * Start the job scheduler.
	 * @throws GenericJobException
	 */
	public void startScheduler() throws GenericJobException;
	/**
	 * Stop the job scheduler.
	 * @throws GenericJobException
	 */
	public void stopScheduler() throws GenericJobException;
	/**
	 * @return <code>true</code> if scheduler is started
	 */
	public boolean isSchedulerRunning();
	/**
	 * @return any local job schedules
	 */
	public Collection getJobSchedules();
	/**
	 * @param scope
	 * @return all local job schedules for scope
	 */
	public Collection getJobSchedules(IContextId scope);
	/**
	 * Schedule job immediately on node defined in {@link JobExecutionRequest} class
	 * 
	 * @param request
	 * @return new {@link IJob} instance
	 * @throws GenericJobException
	 */
	public IJob scheduleImmediately(JobExecutionRequest request) throws GenericJobException;	

}
