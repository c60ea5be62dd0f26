/*
 * Holds a job unit repository and a job manager that is created once by init. It must be
 * configured first, through setWorkDir or setConfiguration, and every setter throws once init has
 * succeeded. The getters throw until it has. The system property "bfh.jobs.workdir", when set,
 * replaces any configured work directory.
 */
package com.cydevia.platform.jobs.spi.service;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitRepository;
import com.cydevia.platform.jobs.internal.service.JobUnitRepository;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractJobService implements IJobService {

    /**
     * Exists from construction, so setConfiguration can register factories before init.
     */
    private final IJobUnitRepository jobUnitRepository = new JobUnitRepository();
    private IJobManager jobManager;

    protected abstract IJobManager createJobManager(File workDir) throws GenericJobException;

    @Override
    public IJobUnitRepository getJobUnitRepository() {
        failIfNotInitialized();
        return jobUnitRepository;
    }

    @Override
    public IJobManager getJobManager() {
        failIfNotInitialized();
        return jobManager;
    }

    private File workDir = null;

    public void setWorkDir(File workDir) {
        failIfInitialized();
        if (workDir == null) {
            throw new IllegalArgumentException("workDir is null");
        }
        this.workDir = workDir;
    }

    /**
     * Volatile so other threads calling the getters see the flag only after jobManager has been
     * assigned, because the flag is written last in init.
     */
    private volatile boolean initialized = false;

    /**
     * If createJobManager throws or returns null, initialized stays false and init may be called
     * again.
     */
    public void init() throws GenericJobException {
        failIfInitialized();

        String workDirStrProp = System.getProperty("bfh.jobs.workdir");
        if (workDirStrProp != null) {
            workDir = new File(workDirStrProp);
        }

        if (workDir == null) {
            throw new IllegalStateException("setWorkDir() was not called");
        }
        jobManager = createJobManager(workDir);
        if (jobManager == null) {
            throw new IllegalStateException("Job manager was not created");
        }
        initialized = true;
    }

    protected void failIfNotInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Service is not initialized");
        }
    }

    protected void failIfInitialized() {
        if (initialized) {
            throw new IllegalStateException("Service is initialized");
        }
    }

    /**
     * Entries are applied in order, so a later work directory entry overrides an earlier one. An
     * unknown entry throws, leaving the entries before it already applied.
     */
    public void setConfiguration(List configuration) {
        failIfInitialized();
        if (configuration == null) {
            throw new IllegalArgumentException("configuration is null");
        }

        for (Iterator iter = configuration.iterator(); iter.hasNext(); ) {
            Object cfg = iter.next();
            if (cfg instanceof ConfigurationWorkDir) {
                ConfigurationWorkDir icfg = (ConfigurationWorkDir) cfg;
                setWorkDir(new File(icfg.getDir()));
            } else if (cfg instanceof ConfigurationJobUnitFactory) {
                ConfigurationJobUnitFactory icfg = (ConfigurationJobUnitFactory) cfg;
                jobUnitRepository.registerJobUnitFactory(icfg.getName(), icfg.getFactory());
            } else {
                throw new IllegalArgumentException("Unknown configuration object " + cfg);
            }
        }
    }

}
