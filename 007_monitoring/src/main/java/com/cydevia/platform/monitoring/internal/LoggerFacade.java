/*
 * Each logging call goes first to the shared log4j category "com.cydevia.platform.monitoring" and
 * then, if a job logger was given to the constructor, the same message and throwable go to that
 * job logger too. Queries for log events and log files are answered only by the job logger, and
 * give an empty list or null when there is none. The is*Enabled checks look only at the log4j
 * category. One instance can therefore be handed to a monitoring action so that its output lands
 * both in the global monitoring log and in the running job's own log.
 */
package com.cydevia.platform.monitoring.internal;

import com.cydevia.platform.jobs.ILogger;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Facade of the logger with an option to pipe out to another logger.
 */
public final class LoggerFacade implements ILogger {

    /**
     * Logger for all monitoring actions, their results and some events.
     */
    public static final Logger log = Logger.getLogger("com.cydevia.platform.monitoring");

    /**
     * Optional; when null, messages reach only the static log4j logger and the event and file
     * queries return empty results.
     */
    private final ILogger jobLog;

    /**
     * Constructs new logger.
     *
     * @param jobLog job logger to pipe into, or null.
     */
    public LoggerFacade(final ILogger jobLog) {
        this.jobLog = jobLog;
    }

    @Override
    public void debug(final Object message) {
        // The log4j call comes first, so the global log receives the message even if the job
        // logger throws afterwards.
        log.debug(message);
        if (jobLog != null) {
            jobLog.debug(message);
        }
    }

    @Override
    public void debug(final Object message, final Throwable t) {
        log.debug(message, t);
        if (jobLog != null) {
            jobLog.debug(message, t);
        }
    }

    @Override
    public void error(final Object message) {
        log.error(message);
        if (jobLog != null) {
            jobLog.error(message);
        }
    }

    @Override
    public void error(final Object message, final Throwable t) {
        log.error(message, t);
        if (jobLog != null) {
            jobLog.error(message, t);
        }
    }

    @Override
    public void fatal(final Object message) {
        log.fatal(message);
        if (jobLog != null) {
            jobLog.fatal(message);
        }
    }

    @Override
    public void fatal(final Object message, final Throwable t) {
        log.fatal(message, t);
        if (jobLog != null) {
            jobLog.fatal(message, t);
        }
    }

    @Override
    public List getLogEvents() {
        // Collections.EMPTY_LIST is a shared, immutable raw list, so callers must not try to add
        // to the result when there is no job logger.
        return jobLog != null ? jobLog.getLogEvents() : Collections.EMPTY_LIST;
    }

    @Override
    public Collection getLogFiles() {
        return jobLog != null ? jobLog.getLogFiles() : Collections.EMPTY_LIST;
    }

    @Override
    public File getLogFile() {
        // With no job logger there is no file to report, so null is returned rather than an empty
        // value.
        return jobLog != null ? jobLog.getLogFile() : null;
    }

    @Override
    public void info(final Object message) {
        log.info(message);
        if (jobLog != null) {
            jobLog.info(message);
        }
    }

    @Override
    public void info(final Object message, final Throwable t) {
        log.info(message, t);
        if (jobLog != null) {
            jobLog.info(message, t);
        }
    }

    /**
     * These checks reflect only the log4j category level; the logging methods forward to jobLog
     * regardless, so a level disabled here can still reach the job log.
     */
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isErrorEnabled() {
        return log.isEnabledFor(Priority.ERROR);
    }

    public boolean isFatalEnabled() {
        return log.isEnabledFor(Priority.FATAL);
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return log.isEnabledFor(Priority.WARN);
    }

    @Override
    public void warn(final Object message) {
        log.warn(message);
        if (jobLog != null) {
            jobLog.warn(message);
        }
    }

    @Override
    public void warn(final Object message, final Throwable t) {
        log.warn(message, t);
        if (jobLog != null) {
            jobLog.warn(message, t);
        }
    }
}
