/*
 * Base for import commands that keeps the logger, progress monitor and configuration passed to its
 * setters, leaving execute and getResult to subclasses.
 */
package com.cydevia.alm.tracker.importer;

import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;

/**
 * Abstract import command
 */
public abstract class AbstractImportCommand implements IImportCommand {

    /**
     * Each of these fields stays null until its setter is called.
     */
    protected ILogger log;
    protected IProgressMonitor progress;
    protected IImportConfiguration config;

    @Override
    public void setLogger(ILogger log) {
        this.log = log;
    }

    @Override
    public void setProgressMonitor(IProgressMonitor progress) {
        this.progress = progress;
    }

    @Override
    public void setImportConfiguration(IImportConfiguration config) {
        this.config = config;
    }

}
