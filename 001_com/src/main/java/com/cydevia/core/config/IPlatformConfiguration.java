package com.cydevia.core.config;

/**
 * Tuning of the platform: worker counts, caches and the Subversion access.
 */
public interface IPlatformConfiguration
{
    int numOfWorkersContextInit();

    int numOfWorkersObjectIndexing();

    int numOfWorkersAttachmentIndexer();

    int numOfWorkersDbHistory();

    int numOfWorkersPullingJob();

    boolean txLoggingOfFieldPermissionsEnabled();

    boolean idgenDoNotSkipHoles();

    boolean liveDocs2010Enabled();

    int subterraURITableCacheSize();

    int svnRetryLimit();

    /**
     * @return milliseconds between two attempts
     */
    int svnRetryDelay();

    int svnIterateChangesChunkSize();

    boolean svnOptimizeGetChangesForSpeed();

    boolean svnUseCommitLock();

    int svnCommitRestartLimit();
}
