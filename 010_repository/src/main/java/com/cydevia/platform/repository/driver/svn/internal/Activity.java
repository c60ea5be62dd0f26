/*
 * Holds one driver activity's state: a log record, entries ordered by location, and the connection
 * currently borrowed from the pool. getSVNRepository borrows a connection with an authentication
 * manager; release returns it unless a transaction is active; ending a transaction closes the
 * session; reset clears everything, then releases.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import com.cydevia.core.util.profiling.SimpleProfiler;
import com.cydevia.core.util.profiling.SimpleProfiler.Counter;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.driver.DriverException;
import com.cydevia.subterra.base.location.ILocation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;

public final class Activity {
    
    private static final String PROBE_NAME = "JavaSvnDriver.Activity";

    private IRepositoryInfo repoInfo;
    private SVNURL rootSVNURL;
    private SVNURL rootSystemSVNURL;
    private ISecurityService securityService;
    private ISVNRepositoryPool repositoryPool; //repository pool
    private SVNRepository repository; //current SVN repository connection

    public String logRecord; //log entry intended for the post commit log record

    /**
     * Insertion order is kept; putting an existing location again replaces its entry but keeps its
     * first position.
     */
    public Map<ILocation, Entry> entries = new LinkedHashMap<ILocation, Entry>();

    private boolean activeTx = false;

    public Activity(IRepositoryInfo repoInfo, SVNURL rootSVNURL,
            SVNURL rootSystemSVNURL, ISecurityService securityService,
            ISVNRepositoryPool repositoryPool) {
        this.repoInfo = repoInfo;
        this.rootSVNURL = rootSVNURL;
        this.rootSystemSVNURL = rootSystemSVNURL;
        this.securityService= securityService;
        this.repositoryPool = repositoryPool;
        if (SimpleProfiler.isEnabled()) {
            SimpleProfiler.probe(PROBE_NAME, new Counter("new", 1));
        }
    }

    /**
     * Each call borrows a connection and overwrites the repository field, so a later release or
     * session close acts on the most recent one; SVN failures are converted by
     * JavaSvnDriver.handleSVNException and thrown.
     */
    public SVNRepository getSVNRepository(boolean forCommit) {
        if (SimpleProfiler.isEnabled()) {
            SimpleProfiler.probe(PROBE_NAME, new Counter("getSVNRepository_call", 1));
        }
        try {
            repository = repositoryPool.getRepository(selectSVNUrl(forCommit));
            if (SimpleProfiler.isEnabled()) {
                SimpleProfiler.probe(PROBE_NAME, new Counter("getSVNRepository_setAuthenticationManager", 1));
            }
            ISVNAuthenticationManager authManager = new SecurityServiceAuthenticationManager(
                    securityService, repoInfo.getRepositoryName());
            // A new authentication manager is set on every borrowed connection, bound to this
            // activity's security service and repository name.
            repository.setAuthenticationManager(authManager);
        } catch (SVNException e) {
            throw JavaSvnDriver.handleSVNException(e);
        }
        return repository;
    }

    public void reset() throws DriverException {
        if (SimpleProfiler.isEnabled()) {
            SimpleProfiler.probe(PROBE_NAME, new Counter("reset", 1));
        }
        // Clearing the flag first stops release from deferring, so the connection goes back to the
        // pool; unlike setActiveTx(false), this does not close the session.
        activeTx = false;
        logRecord = null;
        entries.clear();
        release();
    }

    public void release() {
        if (SimpleProfiler.isEnabled()) {
            SimpleProfiler.probe(PROBE_NAME, new Counter("release_call", 1));
        }
        if (this.activeTx) {
            return; // let's defer closing repository session
        }
        if (SimpleProfiler.isEnabled()) {
            SimpleProfiler.probe(PROBE_NAME, new Counter("release_close", 1));
        }
        if(repository != null) {
            repositoryPool.returnRepository(repository);
        }
    }

    public void setActiveTx(boolean activeTx) {
        // Only a true-to-false change closes the session; the connection stays held until release.
        boolean txEnd = this.activeTx && !activeTx;
        if (txEnd && (repository != null)) {
            repository.closeSession();
        }
        this.activeTx = activeTx;
    }

    /**
     * Only reads by the system user get the system URL; a commit by the system user, or any call
     * by another user, gets the root URL.
     */
    private SVNURL selectSVNUrl(boolean forCommit) {
        return !forCommit && isSystemUser() ? rootSystemSVNURL : this.rootSVNURL;
    }

    private boolean isSystemUser() {
        String systemUser = this.securityService
                .getSubjectUser(this.securityService.getSystemUserSubject());
        String currentUser = this.securityService.getCurrentUser();
        // A null current user never counts as the system user.
        if ((currentUser != null) && currentUser.equals(systemUser)) {
            return true;
        }
        return false;
    }

}
