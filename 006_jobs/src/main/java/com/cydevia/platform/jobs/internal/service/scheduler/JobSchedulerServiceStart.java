package com.cydevia.platform.jobs.internal.service.scheduler;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;

import org.apache.log4j.Logger;

/**
 * Startup contributor of the job part: builds the job scheduler service, whose initialization starts the
 * scheduler on the "jobs:schedule" configuration (unless the configuration keeps it stopped).
 */
public class JobSchedulerServiceStart
{
    private static final Logger log = Logger.getLogger(JobSchedulerServiceStart.class);

    public JobSchedulerServiceStart()
    {
        IJobSchedulerService scheduler = PlatformContext.getPlatform().lookupService(IJobSchedulerService.class);
        log.info("Job scheduler " + (scheduler.isSchedulerRunning() ? "started" : "stays stopped") + " with "
                + scheduler.getJobSchedules().size() + " scheduled job(s)");
    }
}
