/*
 * Rebuilds, on the receiving node, where a remote job unit's logs are. Each stored path is
 * resolved against a local jobs directory. getLogFiles and getLogFile are the only methods that
 * return a value; every logging, level and event method throws UnsupportedOperationException.
 * RemoteJobUnitProxyBuilder makes a new one on each getLogger call.
 */
package com.cydevia.platform.jobs.internal.cluster;

import com.cydevia.platform.jobs.ILogger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteJobUnitLogger implements ILogger, Serializable {
    
    private static final long serialVersionUID = -1398195336522423131L;
    
    /**
     * Kept in the order of the given paths. getLogFiles returns this list itself, so callers share
     * it.
     */
    private Collection<File> logFiles = new ArrayList<File>();
    
    private File logFile;
    
    /**
     * Example: jobsDir "jobs" and path "x/run.log" give jobs/x/run.log. logFilePaths is iterated,
     * so it must not be null. A null logFilePath leaves logFile null, which getLogFile then
     * returns.
     */
    public RemoteJobUnitLogger(File jobsDir, Collection<String> logFilePaths, String logFilePath) {
        for (String path : logFilePaths) {
            logFiles.add(convertToFile(jobsDir, path));
        }
        if (logFilePath != null) {
            logFile = new File(jobsDir, logFilePath);    
        }
    }

    private File convertToFile(File jobsDir, String path) {
        return new File(jobsDir, path);
    }

    @Override
    @NotNull
    public Collection getLogFiles() {
        return logFiles;
    }

    @Override
    @Nullable
    public File getLogFile() {
        return logFile;
    }

    /**
     * This and every method below throw, so the logger can only locate files, not write or read
     * events.
     */
    @Override
    public void debug(Object message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void debug(Object message, Throwable exception) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDebugEnabled() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void info(Object message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void info(Object message, Throwable exception) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isInfoEnabled() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void warn(Object message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void warn(Object message, Throwable exception) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isWarnEnabled() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void error(Object message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void error(Object message, Throwable exception) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isErrorEnabled() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void fatal(Object message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void fatal(Object message, Throwable exception) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isFatalEnabled() {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public List getLogEvents() {
        throw new UnsupportedOperationException();
    }
}
