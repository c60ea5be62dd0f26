package com.cydevia.platform.repository.driver.svn.internal;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Every repository obtained here should be handed back through returnRepository once the caller is
 * done with it.
 */
public interface ISVNRepositoryPool {
    /**
     * Get repository by URL. It may be new one or reused already created.
     */
    @NotNull
    SVNRepository getRepository(@NotNull SVNURL svnUrl) throws SVNException;

    /**
     * Return repository to pool after using.
     */
    void returnRepository(@NotNull SVNRepository repository);
}
