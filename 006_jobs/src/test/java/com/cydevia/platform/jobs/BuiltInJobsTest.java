/*
 * Runs built-in jobs through the started test program's job scheduler service and checks the
 * state, status, log, working folder and files each job leaves. The helpers schedule a request,
 * wait for the job to end and read its log and working folder. The platform and scheduler are set
 * once and shared by all tests. One test sets a system property and clears it in finally, and one
 * registers an extra job unit factory on the shared job service.
 */
package com.cydevia.platform.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.GenericJobUnitFactory;
import com.cydevia.platform.jobs.spi.service.IInternalRootJob;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The built-in jobs of the job service, run the way their users run them: through the job scheduler
 * service of the started program.
 */
class BuiltInJobsTest
{
    /**
     * The execute command test sets this to true so that the command may run, then clears it, so
     * other tests see it unset.
     */
    private static final String EXECUTE_COMMAND_ALLOWED = "com.cydevia.security.canRunExecuteCommandJob";

    private static IPlatform platform;
    private static IJobSchedulerService scheduler;

    @BeforeAll
    static void start() throws Exception
    {
        platform = TestServer.platform();
        scheduler = platform.lookupService(IJobSchedulerService.class);
    }

    /**
     * assertTimeoutPreemptively runs join on another thread and fails the test after 60 seconds,
     * so a job that never ends cannot block the suite.
     */
    static IJob runToEnd(String factory, String label, Map<String, Object> parameters) throws Exception
    {
        IJob job = scheduler.scheduleImmediately(new JobExecutionRequest(factory, label, parameters));
        assertTimeoutPreemptively(Duration.ofSeconds(60), job::join);
        return job;
    }

    /**
     * Pairs alternating names and values, e.g. ("sleepMillis", "10") gives {sleepMillis=10}. An
     * odd count reads past the end and throws ArrayIndexOutOfBoundsException, and a name that is
     * not a String throws ClassCastException.
     */
    static Map<String, Object> parameters(Object... namesAndValues)
    {
        Map<String, Object> parameters = new HashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            parameters.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return parameters;
    }

    static void assertFinished(IJobStatus.JobStatusType expected, IJob job)
    {
        // A job that ended with a failed status is also expected in STATE_FINISHED. The status
        // message is the assertion message, so a failure shows why the job ended that way.
        assertEquals(JobState.STATE_FINISHED, job.getState());
        assertEquals(expected, job.getStatus().getType(), job.getStatus().getMessage());
    }

    static String log(IJob job) throws Exception
    {
        return FileHelper.readToString(job.getJobUnit().getLogger().getLogFile());
    }

    static File workDir(IJob job)
    {
        // The cast throws ClassCastException unless the job is an IInternalRootJob, as the jobs
        // the scheduler starts here are.
        return ((IInternalRootJob) job).getWorkDir();
    }

    @Test
    void theDummyJobSleepsAndLogsToItsFilesAndEventStore() throws Exception
    {
        // sleepMillis is given as a string. Besides the text log, the working folder must hold a
        // non-empty log.bin, and the logger's events must include the change to RUNNING.
        IJob job = runToEnd("jobs.dummy", "dummy", parameters("sleepMillis", "10"));
        assertFinished(IJobStatus.JobStatusType.STATUS_TYPE_OK, job);
        assertTrue(log(job).contains("Job \"dummy\" has id " + job.getId()), log(job));
        assertTrue(new File(workDir(job), "log.bin").length() > 0);
        List<?> events = job.getJobUnit().getLogger().getLogEvents();
        assertTrue(events.stream().anyMatch(e -> ("State of job \"dummy\" changed to RUNNING").equals(((ILogEvent) e).getMessage())));
    }

    @Test
    void jobsCleanupRemovesOldJobFoldersButNotThoseOfRunningJobs() throws Exception
    {
        // Both folders are backdated two days, past the one-hour preserveAgeHours, so only the
        // first job still running can keep its folder.
        long twoDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
        // 4000 ms keeps this job running while the cleanup job runs. It is joined at the end of
        // the test.
        IJob running = scheduler.scheduleImmediately(new JobExecutionRequest("jobs.dummy", "long", parameters("sleepMillis", "4000")));
        File runningDir = workDir(running);
        // A sibling folder under the same parent as the running job's folder. mkdirs on its child
        // ch creates both, so removing it needs a recursive delete.
        File oldDir = new File(runningDir.getParentFile(), "20000101-0000");
        assertTrue(new File(oldDir, "ch").mkdirs());
        // Backdated after mkdirs, since creating ch changes the folder's modification time.
        assertTrue(oldDir.setLastModified(twoDaysAgo));
        assertTrue(runningDir.setLastModified(twoDaysAgo));

        IJob cleanup = runToEnd("jobs.cleanup", "cleanup", parameters("preserveAgeHours", "1"));
        assertFinished(IJobStatus.JobStatusType.STATUS_TYPE_OK, cleanup);
        assertFalse(oldDir.exists());
        assertTrue(runningDir.isDirectory());
        // The expected log text names the skipped folder by its canonical path.
        assertTrue(log(cleanup).contains("Skipping folder of running job " + runningDir.getCanonicalPath()), log(cleanup));
        assertTimeoutPreemptively(Duration.ofSeconds(30), running::join);
    }

    @Test
    void logsCleanupRemovesOldLogFilesAndKeepsTheNewestOfEachKind() throws Exception
    {
        File logs = Files.createTempDirectory("logs").toFile();
        long day = TimeUnit.DAYS.toMillis(1);
        long now = System.currentTimeMillis();
        // Three server.log files aged 3, 5 and 9 days, all past maxFileAgeDays 2. The newest,
        // server.log.1, must stay as the newest of its kind. notes.txt is just as old but must
        // stay because it does not match the pattern.
        File newest = touch(logs, "server.log.1", now - 3 * day);
        File older = touch(logs, "server.log.2", now - 5 * day);
        File oldest = touch(logs, "server.log.3", now - 9 * day);
        File other = touch(logs, "notes.txt", now - 9 * day);

        // The entry joins a folder and a file name pattern with |. The dot is escaped, so the
        // pattern matches server.log literally.
        IJob job = runToEnd("logs.cleanup", "logs", parameters("maxFileAgeDays", "2", "filePatterns",
                Arrays.asList(logs.getPath() + "|server\\.log")));
        assertFinished(IJobStatus.JobStatusType.STATUS_TYPE_OK, job);
        assertTrue(newest.exists());
        assertFalse(older.exists());
        assertFalse(oldest.exists());
        assertTrue(other.exists());
        assertTrue(log(job).contains("Deleting file " + oldest.getAbsolutePath()), log(job));
    }

    private static File touch(File dir, String name, long lastModified) throws Exception
    {
        // The name is written as content so the file exists before its modification time is set.
        // The assertion fails if the file system refuses the time.
        File file = new File(dir, name);
        FileHelper.writeString(file, name);
        assertTrue(file.setLastModified(lastModified));
        return file;
    }

    @Test
    void executeCommandRunsACommandWhereTheConfigurationAllowsIt() throws Exception
    {
        // Run through sh -c. The test expects $[jobDir] to become the job's working folder and [x]
        // to stay as written, out.txt to be written in that folder, and the second echo's output
        // to reach the job log.
        Map<String, Object> echo = parameters("command", "sh", "arguments", Arrays.asList("-c", "echo ran in $[jobDir] [x] > out.txt; echo said hello"));
        // Without the property the job runs to its end but fails with that message, and the
        // command writes no out.txt.
        IJob refused = runToEnd("execute.command", "refused", echo);
        assertFinished(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, refused);
        assertEquals("Running commands from jobs is disabled.", refused.getStatus().getMessage());
        assertFalse(new File(workDir(refused), "out.txt").exists());

        // Set before try, so finally clears it even when an assertion fails.
        System.setProperty(EXECUTE_COMMAND_ALLOWED, "true");
        try
        {
            IJob job = runToEnd("execute.command", "echo", echo);
            assertFinished(IJobStatus.JobStatusType.STATUS_TYPE_OK, job);
            assertEquals("ran in " + workDir(job).getAbsolutePath() + " [x]\n", FileHelper.readToString(new File(workDir(job), "out.txt")));
            assertTrue(log(job).contains("said hello"), log(job));

            // exit 3 must make the job fail with a status message that contains the exit code 3.
            IJob failing = runToEnd("execute.command", "exit3", parameters("command", "sh", "arguments", Arrays.asList("-c", "exit 3")));
            assertFinished(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, failing);
            assertTrue(failing.getStatus().getMessage().contains("3"), failing.getStatus().getMessage());
        }
        finally
        {
            System.clearProperty(EXECUTE_COMMAND_ALLOWED);
        }
    }

    @Test
    void aRequestWithAnUnknownParameterIsRefusedAndAFailingActivationAbortsTheJob() throws Exception
    {
        // A parameter the job does not know makes scheduleImmediately throw, so no job is
        // returned.
        GenericJobException refused = assertThrows(GenericJobException.class,
                () -> scheduler.scheduleImmediately(new JobExecutionRequest("jobs.dummy", "unknown", parameters("sleepSeconds", "1"))));
        assertEquals("Unknown job parameter sleepSeconds", refused.getMessage());

        // Without filePatterns the request is scheduled, but activation fails. The job ends
        // ABORTED, not FINISHED, with a FAILED status.
        IJob aborted = runToEnd("logs.cleanup", "no patterns", parameters());
        assertEquals(JobState.STATE_ABORTED, aborted.getState());
        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, aborted.getStatus().getType());
        assertEquals("Aborted during activation: setFilePatterns() was not called", aborted.getStatus().getMessage());
    }

    @Test
    void multiJobRunsItsJobsInSequenceAndInParallelAndFailsWhenOneFails() throws Exception
    {
        // The jobs are passed as an array of requests. In sequence, the first must finish no later
        // than the second starts.
        IJob sequence = runToEnd("multi.job", "sequence", parameters("jobs", new JobExecutionRequest[] {dummy("seq-1"), dummy("seq-2")}));
        assertFinished(IJobStatus.JobStatusType.STATUS_TYPE_OK, sequence);
        assertTrue(rootJob("seq-1").getFinishTime() <= rootJob("seq-2").getStartTime());

        // With parallel true the two 500 ms runs must overlap: each starts before the other
        // finishes.
        IJob parallel = runToEnd("multi.job", "parallel", parameters("parallel", "true", "jobs", new JobExecutionRequest[] {dummy("par-1"),
                dummy("par-2")}));
        assertFinished(IJobStatus.JobStatusType.STATUS_TYPE_OK, parallel);
        assertTrue(rootJob("par-2").getStartTime() < rootJob("par-1").getFinishTime());
        assertTrue(rootJob("par-1").getStartTime() < rootJob("par-2").getFinishTime());

        // The pattern lacks the | between folder and pattern, so this job is expected to fail.
        JobExecutionRequest failing = new JobExecutionRequest("logs.cleanup", "bad-patterns", parameters("maxFileAgeDays", "1", "filePatterns",
                Arrays.asList("no-folder-separator")));
        // With delegateFailure true the multi job must fail with a message that starts with the
        // failing job's label, while ok-1 still finishes OK.
        IJob failed = runToEnd("multi.job", "failing", parameters("delegateFailure", "true", "jobs", new JobExecutionRequest[] {dummy("ok-1"),
                failing}));
        assertFinished(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, failed);
        assertTrue(failed.getStatus().getMessage().startsWith("Job bad-patterns failed: "), failed.getStatus().getMessage());
        assertFinished(IJobStatus.JobStatusType.STATUS_TYPE_OK, rootJob("ok-1"));
    }

    private static JobExecutionRequest dummy(String label)
    {
        // 500 ms is long enough for the parallel runs to overlap measurably.
        return new JobExecutionRequest("jobs.dummy", label, parameters("sleepMillis", "500"));
    }

    private static IJob rootJob(String name)
    {
        // Keeps the last root job with that name, so labels must differ across the tests that
        // share the platform.
        IJob found = null;
        for (Object job : platform.lookupService(IJobService.class).getJobManager().getRootJobs())
        {
            if (name.equals(((IJob) job).getName()))
            {
                found = (IJob) job;
            }
        }
        assertNotNull(found, name);
        return found;
    }

    @Test
    void aJobCancelledWhileItsChildRunsEndsCancelledAndItsRootFinishes() throws Exception
    {
        platform.lookupService(IJobService.class).getJobUnitRepository().registerJobUnitFactory("test.cancellable",
                new GenericJobUnitFactory("test.cancellable", "Cancellable", CancellableRoot.class));
        // activate spawns the child, so the child is read right after scheduling. The loop then
        // waits, polling every 10 ms, until it runs before cancelling the root.
        IJob root = scheduler.scheduleImmediately(new JobExecutionRequest("test.cancellable", "cancellable", parameters()));
        IJob child = (IJob) root.getChildren().get(0);
        assertTimeoutPreemptively(Duration.ofSeconds(30), () ->
        {
            while (child.getState() != JobState.STATE_RUNNING)
            {
                Thread.sleep(10);
            }
        });
        // The test expects the cancel to reach the child's progress monitor, so that both jobs end
        // cancelled and the root finishes.
        root.cancel();
        assertTimeoutPreemptively(Duration.ofSeconds(30), root::join);
        assertFinished(IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED, child);
        assertFinished(IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED, root);
    }

    /** A job whose child works until it is cancelled and then stops as code under a job does. */
    public static class CancellableRoot extends AbstractJobUnit
    {
        public CancellableRoot(String name, IJobUnitFactory creator)
        {
            super(name, creator);
        }

        @Override
        public void activate() throws GenericJobException
        {
            // The child uses this root's factory as its creator and is spawned under this job.
            getJob().getJobManager().spawnJob(new WorkUntilCancelled("worker", getCreator()), getJob());
        }

        @Override
        protected IJobStatus runInternal(IProgressMonitor progress)
        {
            // The root's own work returns OK, yet after the cancel the test expects the root to
            // end CANCELLED.
            return getStatusOK(null);
        }
    }

    static class WorkUntilCancelled extends AbstractJobUnit
    {
        WorkUntilCancelled(String name, IJobUnitFactory creator)
        {
            super(name, creator);
        }

        @Override
        protected IJobStatus runInternal(IProgressMonitor progress)
        {
            // Polls the monitor every 10 ms. An interrupt ends the work with IllegalStateException
            // instead of a cancel.
            while (!progress.isCanceled())
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    throw new IllegalStateException(e);
                }
            }
            // The test expects this throw to give the child a CANCELLED status and a FINISHED
            // state.
            throw new ProgressMonitorContext.OperationCanceled();
        }
    }
}
