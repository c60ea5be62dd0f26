/*
 * Logs periodic text dumps of every JVM thread from one shared daemon timer, and also formats a
 * single dump on demand. startDelayedSampling schedules a task and returns it as a handle, which
 * the caller must later pass to stopSampling. Only one task at a time may write dumps: the first
 * task to run claims a static owner field under the class lock and keeps it until it is stopped.
 * Other tasks stay silent until then. dumpThreads builds the report in memory, and toString
 * formats each thread with its locks and monitors.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.shutdown.IShutdownService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThreadDumper {

    /**
     * Daemon timer, so it never keeps the JVM alive. All sampling tasks share its single thread,
     * so a slow dump delays the others.
     */
    private static final Timer TIMER = new Timer("ThreadDumper", true);

    static {
        // Runs when the class is first initialized, so the platform and its shutdown service must
        // be available by then. Once cancelled, the timer rejects new schedules with
        // IllegalStateException.
        PlatformContext.getPlatform().lookupService(IShutdownService.class).registerShutdownHook(new Runnable() {
            @Override
            public void run() {
                TIMER.cancel();
            }
        });
    }
    
    // the only sampling task currently allowed to write thread dumps
    private static TimerTask threadDumpStartedBy = null;
    
    /**
     * Clears the owner only when it is this very task, so stopping a task that never won the slot
     * leaves the current owner in place.
     */
    private static void resetThreadDumpStartedBy(@NotNull TimerTask task) {
        synchronized (ThreadDumper.class) {
            if (threadDumpStartedBy != null && threadDumpStartedBy.equals(task)) {
                threadDumpStartedBy = null;
            }
        }
    }
    
    /**
     * @return true if the thread dump hasn't been set to a task different than given task yet.
     */
    private static boolean setThreadDumpStartedBy(@Nullable TimerTask task) {
        // The first caller claims the slot, and the owning task gets true again on each later run.
        // Any other task gets false until the owner is reset. A null task on a free slot returns
        // true without claiming it.
        synchronized (ThreadDumper.class) {
            if (threadDumpStartedBy == null) {
                threadDumpStartedBy = task;
                return true;
            }
            if (threadDumpStartedBy.equals(task)) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Schedules a new task on timer that periodically logs a dump of all threads.
     * 
     * @return pass this object back to {@link #stopSampling} method
     */
    public static Object startDelayedSampling(final String heading, final Logger log, long delayMillis, long periodMillis) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    // A task that loses the slot skips this run but keeps firing each period, so
                    // it takes over once the owner is stopped.
                    if (setThreadDumpStartedBy(this)) {
                        log.info(dumpThreads(heading));
                    }
                } catch (ThreadDeath e) {
                    throw e;
                } catch (Throwable e) {
                    log.error(e.getMessage(), e);
                }
            }
        };
        // Fixed-delay schedule. For example, a delay of 120000 and a period of 60000 give a first
        // dump after two minutes, then roughly one each minute.
        TIMER.schedule(task, delayMillis, periodMillis);
        return task;
    }
    
    /**
     * Considers the thread dump has conclusively finished
     * @param handle a handle returned from {@link #startDelayedSampling}. It can be null, then the function has no effect.
     */
    public static void stopSampling(Object handle) {
        // The handle must be the object from startDelayedSampling; any other type fails the cast.
        if (handle != null) {
            ((TimerTask) handle).cancel();
            TIMER.purge();
            // Cancelling before resetting keeps this task from claiming the slot again on a later
            // run.
            resetThreadDumpStartedBy((TimerTask) handle);
        }
    }
    
    public static String dumpThreads(String heading) throws IOException {
        MeasureTime time = new MeasureTime();
        // Both flags request locked monitors and synchronizers, which toString prints. The timing
        // shown in the heading covers only this call, since it is read before any formatting.
        final ThreadInfo[] ti = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
        StringWriter sw = new StringWriter();
        BufferedWriter bw = new BufferedWriter(sw);
        bw.write(heading);
        bw.newLine();
        bw.write("Creating the dump took: " + time);
        bw.newLine();
        for (ThreadInfo element : ti) {
            bw.write(toString(element));
        }
        // Closing flushes the buffered text into the StringWriter; without it, the returned string
        // could be incomplete.
        bw.close();
        return sw.toString();
    }

    /**
     * Prints a header line, then every stack frame with any lock details, then the owned
     * synchronizers, then a blank line to separate threads.
     */
    private static String toString(ThreadInfo ti) {
        String thName = ti.getThreadName();
        thName = '\"' + thName + '\"';
        StringBuilder sb = new StringBuilder(thName + " Id=" +
                ti.getThreadId() + " " + ti.getThreadState());
        if (ti.getLockName() != null) {
            sb.append(" on " + ti.getLockName());
        }
        if (ti.getLockOwnerName() != null) {
            sb.append(" owned by \"" + ti.getLockOwnerName() +
                    "\" Id=" + ti.getLockOwnerId());
        }
        if (ti.isSuspended()) {
            sb.append(" (suspended)");
        }
        if (ti.isInNative()) {
            sb.append(" (in native)");
        }
        sb.append('\n');
        int i = 0;
        StackTraceElement[] stackTrace = ti.getStackTrace();
        for (; i < stackTrace.length; i++) {
            StackTraceElement ste = stackTrace[i];
            sb.append("\tat " + ste.toString());
            sb.append('\n');
            // Lock details go only after the top frame, where the thread is actually blocked or
            // waiting. States other than these three print nothing here.
            if (i == 0 && ti.getLockInfo() != null) {
                Thread.State ts = ti.getThreadState();
                switch (ts) {
                    case BLOCKED:
                        sb.append("\t-  blocked on " + ti.getLockInfo());
                        sb.append('\n');
                        break;
                    case WAITING:
                        sb.append("\t-  waiting on " + ti.getLockInfo());
                        sb.append('\n');
                        break;
                    case TIMED_WAITING:
                        sb.append("\t-  waiting on " + ti.getLockInfo());
                        sb.append('\n');
                        break;
                    default:
                }
            }
 
            MonitorInfo[] lockedMonitors = ti.getLockedMonitors();
            for (MonitorInfo mi : lockedMonitors) {
                // Each monitor is printed under the frame that acquired it. For example, a depth
                // of 2 appears after the third frame.
                if (mi.getLockedStackDepth() == i) {
                    sb.append("\t-  locked " + mi);
                    sb.append('\n');
                }
            }
        }
        if (i < stackTrace.length) {
            sb.append("\t...");
            sb.append('\n');
        }
 
        LockInfo[] locks = ti.getLockedSynchronizers();
        // Lists ownable synchronizers the thread holds, such as explicit locks, which are not tied
        // to a stack frame.
        if (locks.length > 0) {
            sb.append("\n\tNumber of locked synchronizers = " + locks.length);
            sb.append('\n');
            for (LockInfo li : locks) {
                sb.append("\t- " + li);
                sb.append('\n');
            }
        }
        sb.append('\n');
        return sb.toString();
    }
    
    private ThreadDumper() {
        // Utility class constructor
    }

}
