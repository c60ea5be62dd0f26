/*
 * Checks that the job scheduler follows the schedule configuration stored in the repository, and
 * that it picks up a changed schedule. saveSchedule writes a schedule XML as the configuration.
 * awaitSchedule then polls until the scheduler lists a schedule with the expected job label, and
 * awaitRuns polls the job manager's root jobs until enough jobs with that name exist. The platform
 * and scheduler are shared static fields set once before any test. The after-all hook saves an
 * empty schedule so that no test job keeps firing afterwards.
 */
package com.cydevia.platform.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobSchedule;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.ContextId;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedAction;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The cron scheduler of the started program, on the "jobs:schedule" configuration kept in the repository.
 */
class JobSchedulerTest
{
    private static IPlatform platform;
    private static IJobSchedulerService scheduler;

    @BeforeAll
    static void start() throws Exception
    {
        platform = TestServer.platform();
        scheduler = platform.lookupService(IJobSchedulerService.class);
    }

    @AfterAll
    static void emptySchedule() throws Exception
    {
        // An empty jobs element leaves the scheduler without schedules, which stops the
        // every-second job.
        saveSchedule("<jobs/>");
    }

    @Test
    void scheduledJobsFireOnTheirCronExpressionAndAChangedScheduleIsPickedUp() throws Exception
    {
        saveSchedule("<jobs>"
                + "<job id=\"jobs.dummy\" name=\"every-second\" cronExpression=\"* * * * * ?\"><sleepMillis>1</sleepMillis></job>"
                + "<job id=\"jobs.dummy\" name=\"disabled\" cronExpression=\"* * * * * ?\" disabled=\"true\"/>"
                + "</jobs>");
        // Waiting first keeps the size and cron checks below from reading the scheduler before the
        // saved configuration shows up in it.
        awaitSchedule("every-second");
        // The disabled entry still counts as a schedule; it only never runs, as checked at the
        // end.
        assertEquals(2, scheduler.getJobSchedules().size());
        // Only the first schedule is read, but both entries use the same cron, so their order does
        // not matter.
        assertTrue(((JobSchedule) scheduler.getJobSchedules().iterator().next()).getCronExpression().equals("* * * * * ?"));
        // The cron fires every second, so two runs should come well within the 30 s timeout.
        awaitRuns("every-second", 2);

        saveSchedule("<jobs><job id=\"jobs.dummy\" name=\"changed\" cronExpression=\"* * * * * ?\"><sleepMillis>1</sleepMillis></job></jobs>");
        awaitSchedule("changed");
        awaitRuns("changed", 1);
        // Old runs stay among the root jobs, so the test compares counts rather than expecting
        // zero.
        int runs = runs("every-second");
        // 2.5 s spans at least two one-second firings, so an unchanged count shows the replaced
        // job no longer fires.
        Thread.sleep(2500);
        assertEquals(runs, runs("every-second"));
        assertEquals(0, runs("disabled"));
    }

    private static void saveSchedule(String xml) throws Exception
    {
        final Document schedule = DOMHelper.parseDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
        final IRepositoryConfigService configs = platform.lookupService(IRepositoryConfigService.class);
        // Saves as system user within a transaction, under "jobs:schedule" in the global "default"
        // context.
        platform.lookupService(ISecurityService.class).doAsSystemUser(new PrivilegedAction<Object>()
        {
            @Override
            public Object run()
            {
                return TransactionExecuter.execute(new RunnableWEx<Object>()
                {
                    @Override
                    public Object runWEx()
                    {
                        configs.saveConfiguration("jobs:schedule", ContextId.getGlobalContextId("default"), schedule);
                        return null;
                    }
                });
            }
        });
    }

    private static void awaitSchedule(final String label)
    {
        // The preemptive timeout aborts the poll after 30 s, so a schedule that never appears
        // fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () ->
        {
            // Matches on the execution request's job label; runs() matches on job name, and the
            // test uses the same string for both.
            while (scheduler.getJobSchedules().stream().noneMatch(s -> label.equals(((JobSchedule) s).getExecutionRequest().getJobLabel())))
            {
                Thread.sleep(50);
            }
        });
    }

    private static void awaitRuns(final String name, final int count)
    {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () ->
        {
            while (runs(name) < count)
            {
                Thread.sleep(50);
            }
        });
    }

    private static int runs(String name)
    {
        int runs = 0;
        // Counts every root job with the given name, so each firing of one schedule adds one.
        for (Object job : platform.lookupService(IJobService.class).getJobManager().getRootJobs())
        {
            if (name.equals(((IJob) job).getName()))
            {
                runs++;
            }
        }
        return runs;
    }
}
