/*
 * Holds a cron expression, the request it triggers and a disabled flag, all fixed at construction.
 * ScheduleDataHandler builds these and uses an empty expression for jobs that have no cron
 * expression. Equality and hash code use only the expression and the request, so a disabled
 * schedule equals its enabled twin.
 */
package com.cydevia.platform.jobs.scheduler;

/**
 * Class for immutable job scheduling to repeatedly run periodically
 * according to a cron expression.
 * 
 */
public final class JobSchedule {
	private final String cronExpression;
	private final JobExecutionRequest executionRequest;
	private final boolean disabled;
	
	/**
	 * Null is rejected for the expression and the request, but an empty expression is accepted.
	 */
	public JobSchedule(String cronExpression, JobExecutionRequest executionRequest, boolean disabled) {
        if (cronExpression == null)
            throw new IllegalArgumentException("cronExpression is null");
        if (executionRequest == null)
            throw new IllegalArgumentException("executionRequest is null");
		this.cronExpression = cronExpression;
		this.executionRequest = executionRequest;
		this.disabled = disabled;
	}

	/**
	 * Schedules built without the flag are enabled.
	 */
	public JobSchedule(String cronExpression, JobExecutionRequest executionRequest) {
		this(cronExpression, executionRequest, false);
	}

	public String getCronExpression() {
		return cronExpression;
	}
	public JobExecutionRequest getExecutionRequest() {
		return executionRequest;
	}
	public boolean isDisabled() {
		return disabled;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof JobSchedule) {
			JobSchedule other = (JobSchedule) obj;
			// This matches hashCode: the disabled flag is left out of both, which keeps them
			// consistent for hashed collections.
			if (!cronExpression.equals(other.cronExpression) || !executionRequest.equals(other.executionRequest))
				return false;
			// disabled does not affect equality
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// disabled does not affect hashcode
		return cronExpression.hashCode() ^ executionRequest.hashCode();
	}
	
	@Override
	public String toString() {
		return new StringBuilder("JobSchedule[").append(disabled ? "disabled, " : "").append("cronExpression=")
			.append(cronExpression).append(", executionRequest=").append(executionRequest).append("]").toString();
	}
}
