package com.cydevia.platform.jobs.internal.service;

import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.ICleanupJobUnit;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Creates job units that delete old entries next to the unit's own working folder.
 */
public class CleanupJobUnitFactory implements IJobUnitFactory {
    private static final String JOB_LABEL = Localization.getString("cydevia.jobs.cleanup");
    private static final int DEFAULT_PRESERVE_AGE_HOURS = 24;
    /**
     * This is set through the setter and used by getWorkDirsOfRunningJobs. It must be set before a
     * unit runs.
     */
    private IJobService jobService;
    
    public void setJobService(IJobService jobService) {
        this.jobService = jobService;
    }
    
    /**
     * Deletes job working folders older than the preserve age, skipping folders of running jobs.
     */
    private final class CleanupJobUnit extends AbstractJobUnit implements ICleanupJobUnit {
        public CleanupJobUnit(String name, IJobUnitFactory creator) {
            super(name, creator);
        }

        /**
         * Defaults to 24 hours unless setPreserveAgeHours is called before activate().
         */
        private int preserveAgeHours = DEFAULT_PRESERVE_AGE_HOURS; 
        private File[] foldersToDelete;
        
        /* (non-Javadoc)
         * @see com.cydevia.platform.jobs.spi.AbstractJobUnit#activate()
         */
        @Override
        public void activate() throws GenericJobException {
            // Using 60L makes the product long, so large hour counts don't overflow int. For
            // example, 24 hours is 86,400,000 ms before now. A value of zero or less puts the
            // limit at now or later, so almost every entry is selected.
            final long limit = System.currentTimeMillis() - preserveAgeHours * 60L * 60 * 1000;
            File workDirRoot = getWorkDir().getParentFile();
            getLogger().info("Will delete folders from " + workDirRoot.getAbsolutePath() + " which are older than " + preserveAgeHours + " hours");
            // The filter accepts plain files as well as folders. If the root cannot be listed,
            // listFiles returns null and foldersToDelete stays null.
            foldersToDelete = workDirRoot.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.lastModified() < limit) {
                        return true;
                    }
                    return false;
                }});
        }

        /* (non-Javadoc)
         * @see com.cydevia.platform.jobs.spi.AbstractJobUnit#getWorkLength()
         */
        @Override
        public int getWorkLength() {
            if (foldersToDelete == null) {
                throw new IllegalStateException("Called before activate()");
            }
            return foldersToDelete.length;
        }

        /* (non-Javadoc)
         * @see com.cydevia.platform.jobs.spi.AbstractJobUnit#runInternal(com.cydevia.platform.jobs.IProgressMonitor)
         */
        @Override
        protected IJobStatus runInternal(IProgressMonitor progress) {
            progress.beginTask(getName(), 0);
            try {
                // This is collected once before the loop. Jobs started during the loop are not
                // protected.
                Collection<File> workDirsOfRunningJobs = getWorkDirsOfRunningJobs();
                getLogger().info("Found " + foldersToDelete.length + " folders to be deleted");
                int errors = 0;
                for(File folder : foldersToDelete) {
                    // Cancellation is checked before each entry. Entries already deleted stay
                    // deleted.
                    if (progress.isCanceled()) {
                        return getStatusCancelled(null);
                    }
                    progress.setTaskName("Processing folder " + folder.getAbsolutePath());
                    try {
                        // The path is made canonical so it compares equal to the canonical paths
                        // collected for running jobs. An IOException from this call or from the
                        // deletion goes to the catch below.
                        folder = folder.getCanonicalFile();
                        if (workDirsOfRunningJobs.contains(folder) == false) {
                            getLogger().info("Deleting folder " + folder.getAbsolutePath());
                            // NOTE: Could it delete folder with running job's data? This is the reason for skipping running job's folders
                            FileHelper.delete(folder);
                        } else {
                            getLogger().info("Skipping folder of running job " + folder.getAbsolutePath());
                        }
                    } catch (IOException e) {
                        // Falls back to a best-effort recursive delete. The entry still counts as
                        // an error even if the purge succeeds.
                        purgeFolder(folder);
                        getLogger().error("Unable to delete folder " + folder.getAbsolutePath());
                        ++errors;
                    }
                    // Progress advances for deleted, skipped and failed entries alike.
                    progress.worked(1);
                }
                // A single failed entry makes the whole run fail. The message reports the failure
                // count and the total count.
                if (errors > 0) {
                    return getStatusFailed(Localization.getString("core.job.cleanup.failed.foldersDelete", new String[] {
                            errors + "", foldersToDelete.length + ""}), null);
                }
                return getStatusOK(null);
            } finally {
                progress.done();
            }
        }

        /**
         * Returns the working folders of root jobs that are neither finished nor aborted.
         */
        private Collection<File> getWorkDirsOfRunningJobs() {
            Collection<File> workDirs = new HashSet<File>();
            List<IJob> rootJobs = jobService.getJobManager().getRootJobs();
            for(IJob rootJob : rootJobs) {
                // Any state other than finished or aborted counts as running, so those folders are
                // protected.
                boolean running = rootJob.getState() != JobState.STATE_FINISHED && rootJob.getState() != JobState.STATE_ABORTED;
                if (running == false) {
                    continue;
                }
                try {
                    if (rootJob.getJobUnit() instanceof AbstractJobUnit) {
                        AbstractJobUnit abstractJobUnit = (AbstractJobUnit) rootJob.getJobUnit();
                        File jobWorkDir = abstractJobUnit.getWorkDir();
                        if (jobWorkDir != null) {
                            workDirs.add(jobWorkDir.getCanonicalFile());
                        }
                    } else {
                        // Units that are not AbstractJobUnit are located through the parent folder
                        // of their log file.
                        File logFile = rootJob.getJobUnit().getLogger().getLogFile();
                        if (logFile != null && logFile.getParent() != null) {
                            workDirs.add(logFile.getParentFile().getCanonicalFile());
                        }
                    }
                } catch (IOException e) {
                    // The scan continues after this error, but that job's folder is not protected.
                    getLogger().error("Unable to get working directory of job " + rootJob.getName());
                }
            }
            return workDirs;
        }

        /**
         * Deletes depth-first so each directory is emptied before its own delete. A null or
         * missing file is a no-op. Failed deletes are ignored.
         */
        private void purgeFolder(File file) {
            if (file == null) {
                return;
            }
            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File child : files) {
                            purgeFolder(child);
                        }
                    }
                }
                file.delete();
            }
        }

        @Override
        public void setPreserveAgeHours(int preserveAgeHours) {
            this.preserveAgeHours = preserveAgeHours;
        }
    };
    
    /* (non-Javadoc)
     * @see com.cydevia.platform.jobs.IJobUnitFactory#getJobDescriptor(com.cydevia.platform.jobs.IJobUnit)
     */
    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        BasicJobDescriptor desc = new BasicJobDescriptor(JOB_LABEL, jobUnit);
        JobParameterPrimitiveType integerType = new JobParameterPrimitiveType("Integer", Integer.class);
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "preserveAgeHours", "Preserve age (in hours)", integerType));
        return desc;
    }

    /* (non-Javadoc)
     * @see com.cydevia.platform.jobs.IJobUnitFactory#getName()
     */
    @Override
    public String getName() {
        return "jobs.cleanup";
    }

    /* (non-Javadoc)
     * @see com.cydevia.platform.jobs.IJobUnitFactory#createJobUnit(java.lang.String)
     */
    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        return new CleanupJobUnit(name, this);
    }


}
