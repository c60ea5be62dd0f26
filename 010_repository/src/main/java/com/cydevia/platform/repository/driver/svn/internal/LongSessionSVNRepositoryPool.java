/*
 * Keeps one SVNRepository per protocol for each thread and reuses it on later requests from that
 * thread, moving it to the requested URL. Returned repositories are stamped with their return time
 * in a map shared with a background timer. The timer closes sessions idle longer than the timeout,
 * and a repository fetched again is first removed from that map. The thread-local map still holds
 * the repository object after its session is closed.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Keep one repository in thread local for each repository protocol
 */
public class LongSessionSVNRepositoryPool extends AbstractSVNRepositoryPool {
    
    private static Logger log = Logger.getLogger(LongSessionSVNRepositoryPool.class);
    
    /**
     * The system properties are in seconds and are scaled to milliseconds: the default 600 gives
     * 600000 ms.
     */
    private static long INACTIVE_SESSION_TIMEOUT   = Integer.getInteger("com.cydevia.repositorySessionTimeout", 600) * 1000; // 10 mins, default value
    private static long INACTIVE_SESSION_CHECK_INTERVAL = Integer.getInteger("com.cydevia.repositorySessionTimeoutCheckInterval", 180) * 1000; // 3 mins, default value
    
    
    private ThreadLocal<Map<String, SVNRepository>> repos = new ThreadLocal<Map<String, SVNRepository>>();
    /**
     * Shared between caller threads and the timer thread, so every access synchronizes on the map
     * itself.
     */
    private Map<SVNRepository, Long> inactiveRepos = new HashMap<SVNRepository, Long>();
    
    public LongSessionSVNRepositoryPool() {
        startInactiveRepositoriesTimer();
    }
    
    @Override
    @NotNull
    public SVNRepository getRepository(@NotNull SVNURL svnUrl) throws SVNException {
        String protocol = svnUrl.getProtocol();
        Map<String, SVNRepository> map = getRepos();
        // Keyed only by protocol, so within one thread two URLs with the same protocol share one
        // repository, switched by setLocation without forcing a reconnect.
        SVNRepository repo = map.get(protocol);
        if (repo == null) {
            repo = createNew(svnUrl);
            map.put(protocol, repo);
        } else {
            repo.setLocation(svnUrl, false);
            synchronized (inactiveRepos) {
                inactiveRepos.remove(repo);
            }
        }
        return repo;
    }

    private Map<String, SVNRepository> getRepos() {
        Map<String, SVNRepository> map = repos.get();
        if (map == null) {
            map = new HashMap<String, SVNRepository>();
            repos.set(map);
        }
        return map;
    }

    @Override
    public void returnRepository(@NotNull SVNRepository repository) {
        synchronized (inactiveRepos) {
            inactiveRepos.put(repository, System.currentTimeMillis());
        }
    }
    
    private void startInactiveRepositoriesTimer() {
        // A daemon thread, so it does not keep the JVM alive; each pool instance starts its own
        // timer, which first runs after one interval.
        Timer timer = new Timer("SVNRepository Session Closing Timer", true);//daemon
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkInactiveRepositories();
            }
        }, INACTIVE_SESSION_CHECK_INTERVAL, INACTIVE_SESSION_CHECK_INTERVAL);
    }
    
    private void checkInactiveRepositories() {
        long now = System.currentTimeMillis();
        synchronized (inactiveRepos) {
            if(log.isDebugEnabled()) {
                log.debug("checkInactiveRepositories - START: "+inactiveRepos.size()+" inactive repositories");
            }
            Iterator<Map.Entry<SVNRepository, Long>> iter = inactiveRepos.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<SVNRepository, Long> entry = iter.next();
                // The comparison is strict: with the default timeout, a repository returned at t
                // is closed on the first check after t + 600000 ms.
                if(now-entry.getValue() > INACTIVE_SESSION_TIMEOUT) {
                    try {
                        entry.getKey().closeSession();
                    } catch (Exception e) {
                        Logger.getLogger(LongSessionSVNRepositoryPool.class).error("Failed to close inactive repository sesion", e); //$NON-NLS-1$
                    }
                    // Removed even when closing failed, so the close is not retried; removing
                    // through the iterator avoids a ConcurrentModificationException.
                    iter.remove();
                }
            }
            if(log.isDebugEnabled()) {
                log.debug("checkInactiveRepositories - END: "+inactiveRepos.size()+" inactive repositories");
            }
        }
    }
}
