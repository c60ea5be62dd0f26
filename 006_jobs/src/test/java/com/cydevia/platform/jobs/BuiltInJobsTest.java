package com.cydevia.platform.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The built-in jobs of the job service, run the way their users run them: through the job scheduler
 * service of the started program.
 */
class BuiltInJobsTest
{
    private static IPlatform platform;
    private static IJobSchedulerService scheduler;

    @BeforeAll
    static void start() throws Exception
    {
        platform = TestServer.platform();
        scheduler = platform.lookupService(IJobSchedulerService.class);
    }

    static IJob runToEnd(String factory, String label, Map<String, Object> parameters) throws Exception
    {
        IJob job = scheduler.scheduleImmediately(new JobExecutionRequest(factory, label, parameters));
        assertTimeoutPreemptively(Duration.ofSeconds(60), job::join);
        return job;
    }

    static void assertFinishedOk(IJob job)
    {
        assertEquals(JobState.STATE_FINISHED, job.getState());
        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType(), job.getStatus().getMessage());
    }

    static String log(IJob job) throws Exception
    {
        return FileHelper.readToString(job.getJobUnit().getLogger().getLogFile());
    }

    @Test
    void theDummyJobSleepsAndFinishes() throws Exception
    {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("sleepMillis", "10");
        IJob job = runToEnd("jobs.dummy", "dummy", parameters);
        assertFinishedOk(job);
        assertTrue(log(job).contains("Job \"dummy\" has id " + job.getId()), log(job));
    }
}
