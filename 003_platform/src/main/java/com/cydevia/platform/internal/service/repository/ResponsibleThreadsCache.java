package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.service.repository.IRevisionMetaData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Caches association of a revision with the thread responsible for processing it
 * (system thread or requester/committer thread).
 */
public class ResponsibleThreadsCache {

    /**
     * Maps a revision name to the id of the thread that marked it. Guarded by this object's
     * monitor.
     */
    @NotNull
    private final Map<String, Long> cache = new HashMap<>();
    @NotNull
    private final CommitRegistry commitRegistry = new CommitRegistry();

    /**
     * Remember time and commit message for producing commit
     *
     * @param timestamp commit time
     * @return commit message of specified commit
     */
    @NotNull
    public String registerCommit(@NotNull Date timestamp) {
        return commitRegistry.registerCommit(timestamp);
    }

    /**
     * Forget about commit (after commit done)
     *
     * @param commitMessage commit message of specified commit
     */
    public void unregisterCommit(@NotNull String commitMessage) {
        commitRegistry.unregisterCommit(commitMessage);
    }

    /**
     * Mark current thread as responsible for processing particular revision (should be called when update to revision).
     *
     * @param revision revision key
     */
    public synchronized void markResponsible(@NotNull String revision) {
        cache.put(revision, Thread.currentThread().getId());
    }

    /**
     * Revision processed, not responsible anymore.
     *
     * @param revision revision key
     */
    public synchronized void remove(@NotNull String revision) {
        cache.remove(revision);
    }

    /**
     * A system thread handles only revisions that no thread has marked and whose description is
     * not a registered commit message, meaning external commits. Any other thread handles only the
     * revisions it marked itself. So a marked revision is never picked by a system thread.
     */
    public synchronized boolean isCurrentThreadResponsibleFor(@NotNull IRevisionMetaData revisionData, boolean systemThread) {
        final Long tid = cache.get(revisionData.getName());
        final boolean externalCommit = tid == null && !commitRegistry.isRegisteredCommit(revisionData.getDescription());
        return systemThread && externalCommit || !systemThread && tid != null && tid == Thread.currentThread().getId();
    }

    public synchronized boolean isCurrentThreadResponsibleForAny() {
        // Scans every entry, so cost grows with the number of marked revisions.
        return cache.containsValue(Thread.currentThread().getId());
    }

}
