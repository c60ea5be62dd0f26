/*
 * Drives the monitoring service of the shared test server through the job scheduler and checks
 * what each run leaves behind: stored results, result files, job status and log, and the alert
 * mail. runMonitoringJob schedules a "monitoring" job that names either one check, through
 * "action", or a group of checks, through "stage" and "speed". It waits up to 60 s for the job to
 * finish. lastResult reads the newest stored result of a check. The assertions depend on the
 * server configuration making the disk check fail and running the fast checks every minute.
 */
package com.cydevia.platform.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Monitoring in the started program: its boot stage, the "monitoring" job, the alert mail and the periodic
 * timer (the shared server's configuration sets the disk limit to 100% free space and the fast checks to every
 * minute).
 */
class MonitoringTest
{
    /**
     * Action ids; the JVM version id also names that action's file in the storage directory.
     */
    private static final String JVM_VERSION = "system.info.jvm.version";
    private static final String DISK = "system.info.disk.data.free";
    private static final String NORMAL_GC = "system.info.garbageCollector.normal.cycles";

    /**
     * Set once in start and read by every helper, so they need the before-all step to have run.
     */
    private static IPlatform platform;
    private static IMonitoringService monitoring;

    @BeforeAll
    static void start() throws Exception
    {
        platform = TestServer.platform();
        monitoring = platform.lookupService(IMonitoringService.class);
    }

    private static IJob runMonitoringJob(String label, Map<String, Object> parameters) throws Exception
    {
        IJob job = platform.lookupService(IJobSchedulerService.class).scheduleImmediately(new JobExecutionRequest("monitoring", label,
                parameters));
        // The preemptive timeout fails a hung job after 60 s. FINISHED only says the job ended;
        // callers check its status type to see whether the checks passed.
        assertTimeoutPreemptively(Duration.ofSeconds(60), job::join);
        assertEquals(JobState.STATE_FINISHED, job.getState());
        return job;
    }

    private static Result lastResult(String actionId)
    {
        // getLastResult is null while the action has not run yet; the timer test polls around
        // that.
        return monitoring.getStorage(monitoring.getAction(actionId), null).getLastResult();
    }

    @Test
    void theStartRunsTheBootStageAndTheMonitoringJobRunsAnActionOrAStageAndStoresTheResults() throws Exception
    {
        // This result can only exist because starting the server ran the PREBOOT stage; its
        // timestamp is compared below.
        Result boot = lastResult(JVM_VERSION);
        assertNotNull(boot, "the PREBOOT stage ran at start");
        assertEquals(Result.Status.OK, boot.getStatus());

        Map<String, Object> action = new HashMap<String, Object>();
        action.put("action", JVM_VERSION);
        IJob job = runMonitoringJob("jvm", action);
        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());
        String jvm = System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version");
        // The job log writes each check as "id (title) = title", a newline, then the content.
        assertTrue(FileHelper.readToString(job.getJobUnit().getLogger().getLogFile()).contains(JVM_VERSION + " (JVM Version) = JVM Version \n" + jvm));
        // Each action stores its results in a file named by its id, next to results.bin and a
        // readable results.txt.
        File storage = new File(TestServer.home().toFile(), "data/monitoring");
        assertTrue(new File(storage, JVM_VERSION).isFile());
        assertTrue(new File(storage, "results.bin").isFile());
        assertTrue(FileHelper.readToString(new File(storage, "results.txt")).contains(jvm));
        // A later timestamp shows the job stored a new result rather than leaving the boot one.
        assertTrue(lastResult(JVM_VERSION).getValue().getTimestamp().after(boot.getValue().getTimestamp()));

        Map<String, Object> stage = new HashMap<String, Object>();
        stage.put("stage", "PERIODIC");
        stage.put("speed", "FAST");
        Date before = new Date();
        IJob stageJob = runMonitoringJob("fast", stage);
        // The fast periodic stage includes the disk check, and a limit of 100% free space cannot
        // be met. So the stage job fails while that check records PREDICTED_FAILURE.
        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, stageJob.getStatus().getType());
        assertEquals("Some monitoring actions from stage PERIODIC and speed FAST failed", stageJob.getStatus().getMessage());
        assertEquals(Result.Status.PREDICTED_FAILURE, lastResult(DISK).getStatus());
        assertEquals(Result.Status.OK, lastResult(NORMAL_GC).getStatus());
        // Not before the test's start means this result came from the stage job just run.
        assertTrue(!lastResult(NORMAL_GC).getValue().getTimestamp().before(before));
        // the disk check keeps its history (boot stage and this run at least); the others their last value
        assertTrue(monitoring.getStorage(monitoring.getAction(DISK), null).getValues(IReadOnlyStorage.KEY_RESULT).size() >= 2);
        assertEquals(1, monitoring.getStorage(monitoring.getAction(NORMAL_GC), null).getValues(IReadOnlyStorage.KEY_RESULT).size());
    }

    @Test
    void aFailingCheckSendsTheAlertMail() throws Exception
    {
        // The SMTP server listens on localhost at the port the test server sends mail to.
        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.smtpPort(), "127.0.0.1", "smtp"));
        smtp.start();
        // Receivers and sender are system properties for this test only; the finally block clears
        // them and stops the server, so that other tests send no mail.
        System.setProperty(IMonitoringService.PROP_MONITORING_NOTIFICATIONS_RECEIVERS, "admin@example.org");
        System.setProperty(IMonitoringService.PROP_MONITORING_NOTIFICATIONS_SENDER, "monitoring@example.org");
        try
        {
            Map<String, Object> action = new HashMap<String, Object>();
            action.put("action", DISK);
            IJob job = runMonitoringJob("disk", action);
            assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, job.getStatus().getType());
            assertEquals("Monitoring action " + DISK + " failed.", job.getStatus().getMessage());

            // Waits up to 10 s for the first mail rather than assuming it is already there when
            // the job ends.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("Monitoring Alert for Cydevia Administrator", mail.getSubject());
            assertEquals("admin@example.org", mail.getAllRecipients()[0].toString());
            String body = GreenMailUtil.getBody(mail);
            // The failing check replaces its title to say the resource runs low, and the mail
            // shows that title underlined.
            assertTrue(body.contains("<u>Disk Space running low</u>"), body);
        }
        finally
        {
            System.clearProperty(IMonitoringService.PROP_MONITORING_NOTIFICATIONS_RECEIVERS);
            System.clearProperty(IMonitoringService.PROP_MONITORING_NOTIFICATIONS_SENDER);
            smtp.stop();
        }
    }

    @Test
    void theTimerRunsTheFastChecksOnItsInterval() throws Exception
    {
        final Date since = new Date();
        // No job is scheduled here: only the timer, set to run the fast checks every minute, can
        // store a newer GC result. The 90 s limit covers one interval with margin.
        assertTimeoutPreemptively(Duration.ofSeconds(90), () ->
        {
            // The null check comes first because lastResult returns null before the check has ever
            // run.
            while (lastResult(NORMAL_GC) == null || lastResult(NORMAL_GC).getValue().getTimestamp().before(since))
            {
                Thread.sleep(200);
            }
        });
        assertEquals(Result.Status.OK, lastResult(NORMAL_GC).getStatus());
    }
}
