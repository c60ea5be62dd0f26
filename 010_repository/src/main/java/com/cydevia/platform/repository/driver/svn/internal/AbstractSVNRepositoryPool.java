/*
 * Opens repository connections for pool implementations: each one is a new SVNKit repository for
 * the given URL, wrapped for retrying and then for logging.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public abstract class AbstractSVNRepositoryPool implements ISVNRepositoryPool {

    protected @NotNull
    SVNRepository createNew(@NotNull SVNURL svnUrl) throws SVNException {
        SVNRepository repo = SVNRepositoryFactory.create(svnUrl);
        // The logging wrapper is outermost and the retrying one sits inside it.
        repo = new RetryingSVNRepository(repo);
        return new LoggingSVNRepository(repo);
    }
}
