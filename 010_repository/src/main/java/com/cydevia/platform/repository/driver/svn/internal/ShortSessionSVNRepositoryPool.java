/*
 * Hands out SVNKit repositories cached per thread, one per URL protocol. A thread asking for two
 * https URLs gets the same object moved to the second location, while an svn URL gets a separate
 * one from createNew. Returning a repository only closes its session; the object stays cached for
 * that thread's next request.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

public class ShortSessionSVNRepositoryPool extends AbstractSVNRepositoryPool {
    /**
     * Each thread sees only its own map, so the HashMap needs no locking.
     */
    private ThreadLocal<Map<String, SVNRepository>> repos = new ThreadLocal<>();

    @NotNull
    @Override
    public SVNRepository getRepository(@NotNull SVNURL svnUrl) throws SVNException {
        Map<String, SVNRepository> map = repos.get();
        if (map==null) {
            map = new HashMap<>();
            repos.set(map);
        }

        String protocol = svnUrl.getProtocol();
        SVNRepository repo = map.get(protocol);

        if (repo==null) {
            repo = createNew(svnUrl);
            map.put(protocol, repo);
        } else {
            // false relocates without forcing a reconnect.
            repo.setLocation(svnUrl, false);
        }

        return repo;
    }

    @Override
    public void returnRepository(@NotNull SVNRepository repository) {
        repository.closeSession();
    }
}
