package com.cydevia.platform.repository.driver.svn.internal;

import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.platform.internal.TxLogger;

import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * LoggingSVNRepository is the {@link SVNRepository} that wraps SVN calls and logs them.
 * 
 * <p>
 * It notifies the transactional logger when a specific SVN call begins and ends.
 */
public class LoggingSVNRepository extends DecoratedSVNRepository {

    LoggingSVNRepository(SVNRepository repo) {
        super(repo);
    }

    /**
     * checkCanceled runs before svnBegan, so a canceled call throws before it is ever recorded as
     * begun.
     */
    @Override
    protected void before(String method) {
        // stop the call if the operation was canceled
        ProgressMonitorContext.checkCanceled();
        TxLogger.svnBegan(method);
    }

    @Override
    protected void after(String method) {
        TxLogger.svnEnded(method);
    }
}
