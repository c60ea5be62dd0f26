/*
 * Connects a Git repository on local disk to the external-repository framework, so that its
 * commits can be reported as revisions and each commit's changed files as location changes. The
 * provider hands out a GitRepositoryConfiguration and wraps it in a GitRepository, which opens the
 * repository afresh from the current configuration on every operation and closes it before
 * returning. poll() walks history back from HEAD and reports new commits to the callback oldest
 * first, keeping the last reported commit as remembered state for the next poll.
 * getChangedLocations() diffs a commit against its first parent, and the view-URL methods fill
 * configured URL templates.
 */
package com.cydevia.platform.repository.external.internal.git;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.internal.service.repository.LocationChangeMetaData;
import com.cydevia.platform.repository.external.AbstractExternalRepositoryConfiguration;
import com.cydevia.platform.repository.external.ExternalRepositoryUtils;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRtRepository;
import com.cydevia.platform.repository.external.git.IGitRtRepositoryConfiguration;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.IExtendedLocation;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Git repository is a plug-in giving an initial support for traceability of Git repositories
 */
public class GitExternalRepositoryProvider implements IExternalRepositoryProvider
{

    /**
     * Returned both by the provider and by every configuration it creates, so configurations can
     * be matched back to this provider.
     */
    private static final String ID = "git";

    @Override
    public String getProviderId()
    {
        return ID;
    }

    @Override
    public IExternalRepositoryConfiguration createEmptyConfiguration()
    {
        // A fresh configuration has an empty local repository path and no view URLs, so it must be
        // filled in before the repository can be opened.
        return new GitRepositoryConfiguration();
    }

    @Override
    public IExternalRepository getRepository(IContextId contextId,
            IExternalRepositoryConfiguration configuration, IExternalRepositoryCallback callback)
    {
        // The cast throws ClassCastException for any configuration not created by
        // createEmptyConfiguration of this provider.
        return new GitRepository(contextId, (GitRepositoryConfiguration)configuration, callback);
    }

    private static class GitRepository implements IExternalRtRepository
    {
        private final IContextId contextId;

        private final IExternalRepositoryCallback callback;
        /**
         * Not final, because reconfigure swaps it; every operation reads it again when opening the
         * repository, so a new configuration takes effect on the next call.
         */
        private GitRepositoryConfiguration config;

        public GitRepository(IContextId contextId, GitRepositoryConfiguration configuration,
                IExternalRepositoryCallback callback)
        {
            this.contextId = contextId;
            this.config = configuration;
            this.callback = callback;
        }

        @Override
        public IContextId getContextId()
        {
            return contextId;
        }

        @Override
        public String getRevisionViewURL(String revision)
        {
            if (config.getViewURL() != null)
            {
                // Fills the "$revision$" token with the commit name; for example
                // "…/commit/$revision$" with revision "a1b2" becomes "…/commit/a1b2".
                return config.getViewURL().replace("$revision$", revision);
            }
            return null;
        }

        @Override
        public String getViewLocationDiffURL(ILocationChangeMetaData locationChangeMetaData)
        {
            String locationDiffViewURL = config.getViewLocationDiffURL();
            if(locationDiffViewURL != null)
            {
                return ExternalRepositoryUtils.expandVariables(locationDiffViewURL, locationChangeMetaData, null);
            }
            return null;
        }

        @Override
        public String getViewLocationURL(ILocationChangeMetaData locationChangeMetaData)
        {
            String locationViewURL = config.getViewLocationURL();
            if (locationViewURL != null)
            {
                return ExternalRepositoryUtils.expandVariables(locationViewURL, locationChangeMetaData, null);
            }
            return null;
        }

        @SuppressWarnings("boxing")
        @Override
        public void poll(PollMode mode)
        {
            if (mode == null)
            {
                throw new IllegalArgumentException("mode is null");
            }
            AnyObjectId lastRevision;
            // The remembered state is the full name of the last commit reported by an earlier
            // poll, or null on the first poll.
            String lr = callback.getRememberedState(this);
            lastRevision = null;

            Repository repository = prepareRepository(config);

            RevWalk rw = null;
            try
            {
                RevCommit c = null;
                String revision = lr;
                AnyObjectId r = null;
                if (revision != null)
                {
                    // Jgit's resolve returns null for a name it cannot find, so an unknown
                    // remembered revision behaves like no remembered revision.
                    r = repository.resolve(revision);
                    lastRevision = r;
                }

                Git git = new Git(repository);
                PullCommand pull = git.pull();
                // The pull is run only when the configuration is not marked as master; otherwise
                // the repository is read as it stands on disk.
                if (!config.isMaster())
                {
                    pull.call();
                }

                rw = new RevWalk(repository);
                AnyObjectId headId = repository.resolve(Constants.HEAD);
                if (headId == null)
                {
                    // An empty repository has no HEAD; the finally block still stores the
                    // remembered revision unchanged.
                    return;
                }
                RevCommit root = rw.parseCommit(headId);
                rw.markStart(root);

                // The walk starts at HEAD and goes back through its ancestors, so commits arrive
                // newest first.
                c = rw.next();

                List<RevCommit> commitList = new ArrayList<RevCommit>();
                while (c != null)
                {
                    // In CONTINUE mode the walk stops at the commit reported last time. Example:
                    // history A-B-C-D with D at HEAD and B remembered collects D and C only.
                    if (mode.equals(PollMode.CONTINUE) && lastRevision != null
                            && c.equals(lastRevision))
                    {
                        break;
                    }
                    commitList.add(c);
                    // FROM_CURRENT collects only the HEAD commit; any other mode, or CONTINUE with
                    // nothing remembered, collects the whole history.
                    if (mode.equals(PollMode.FROM_CURRENT))
                    {
                        break;
                    }
                    c = rw.next();
                }

                // Iterating backwards reports commits oldest first, so C is reported before D in
                // the example above. lastRevision advances with each report, so if a callback
                // throws, the remembered state points at the last commit actually reported.
                ListIterator<RevCommit> iterator = commitList.listIterator(commitList.size());
                while (iterator.hasPrevious())
                {
                    RevCommit revCommit = iterator.previous();
                    callback.revisionAdded(this, revCommit.getName());
                    lastRevision = revCommit;
                }

            }
            catch (IOException e)
            {
                throw new RepositoryException(e);
            }
            catch (GitAPIException e)
            {
                throw new RepositoryException(e);
            }
            finally
            {
                // Runs on success, on an early return and on failure alike, so the next CONTINUE
                // poll resumes after the last commit handed to the callback.
                callback
                        .setRememberedState(this, lastRevision != null ? lastRevision.getName()
                                : null);
                if (rw != null)
                {
                    rw.dispose();
                }
                repository.close();
            }

        }

        @Override
        public boolean allowsAutoPolling()
        {
            // This repository never polls by itself; the start and stop methods below do nothing,
            // so revisions arrive only through explicit poll calls.
            return false;
        }

        @Override
        public void startAutoPolling()
        {

        }

        @Override
        public void stopAutoPolling()
        {

        }

        @SuppressWarnings("boxing")
        @Override
        public IRevisionMetaData getRevisionMetaData(String revision)
        {
            Repository repository = prepareRepository(config);

            RevWalk rw = null;
            try
            {
                ObjectId revisionObjectId = repository.resolve(revision);
                rw = new RevWalk(repository);
                // The commit is parsed here, before the walk is disposed in the finally block, and
                // the returned object then reads only fields of this parsed commit.
                final RevCommit commit = rw.parseCommit(revisionObjectId);
                return new IRevisionMetaData()
                {
                    @Override
                    public String getName()
                    {
                        return commit.getName();
                    }

                    @Override
                    public String getDescription()
                    {
                        return commit.getFullMessage();
                    }

                    @Override
                    public Date getDate()
                    {
                        // Both the date and the author are taken from the committer identity, not
                        // from the author identity of the commit.
                        return commit.getCommitterIdent().getWhen();
                    }

                    @Override
                    public String getAuthor()
                    {
                        return commit.getCommitterIdent().getName();
                    }
                };
            }
            catch (IOException e)
            {
                throw new RepositoryException(e);
            }
            finally
            {
                if (rw != null)
                {
                    rw.dispose();
                }
                repository.close();
            }
        }

        @Override
        public IExternalRepositoryConfiguration getConfiguration()
        {
            return config;
        }

        @Override
        public void reconfigure(IExternalRepositoryConfiguration newConfiguration)
        {
            this.config = (GitRepositoryConfiguration)newConfiguration;
        }

        private Repository prepareRepository(GitRepositoryConfiguration configuration)
        {
            FileRepositoryBuilder builder = new FileRepositoryBuilder();
            try
            {
                // setGitDir points straight at the git directory, which suits the bare repository
                // named by localRepository; a missing or unreadable directory surfaces as a
                // RepositoryException.
                Repository repository =
                        builder.setGitDir(new File(configuration.localRepository)).build();
                return repository;
            }
            catch (IOException e)
            {
                throw new RepositoryException(e);
            }
        }

        @Override
        public List<ILocationChangeMetaData> getChangedLocations(String revision)
        {
            List<ILocationChangeMetaData> result = null;
            Repository repository = prepareRepository(config);
            RevWalk revWalk = new RevWalk(repository);
            try
            {
                ObjectId rev = repository.resolve(revision);
                RevCommit revCommit = revWalk.parseCommit(rev);
                // Each caller opens and closes its own Repository, so the list returned here holds
                // only location data and no open jgit resources.
                result = getFilesInCommit(repository, revCommit);
            }
            catch (AmbiguousObjectException e)
            {
                throw new RepositoryException(e);
            }
            catch (IOException e)
            {
                throw new RepositoryException(e);
            }
            finally
            {
                revWalk.dispose();
                repository.close();
            }

            return result;
        }

        private ILocation getLocation(String path, String revision)
        {
            if (path != null)
            {
                // Repository paths from jgit are relative, so a leading slash is added; for
                // example "src/A.java" becomes "/src/A.java".
                if (!path.startsWith("/"))
                    path = "/" + path;
            }
            // Without a revision the location names only the repository and path, with no revision
            // pinned.
            if (ObjectUtils.emptyString(revision))
            {
                return Location.getLocationWithRepository(config.getId(), path);
            }

            return Location.getLocationWithRepositoryAndRevision(config.getId(), path, revision);
        }


        private List<ILocationChangeMetaData> getFilesInCommit(Repository r, RevCommit commit)
                throws AmbiguousObjectException, IOException
        {
            List<ILocationChangeMetaData> list = new ArrayList<ILocationChangeMetaData>();
            RevWalk rw = new RevWalk(r);
            TreeWalk tw = new TreeWalk(r);
            try
            {
                // A null commit falls back to HEAD.
                if (commit == null)
                {
                    ObjectId object = r.resolve(Constants.HEAD);
                    commit = rw.parseCommit(object);
                }
                RevTree commitTree = commit.getTree();
                tw.reset();
                tw.setRecursive(true);
                // A root commit has no parent to compare with, so every file in its tree is
                // reported as created at this commit.
                if (commit.getParentCount() == 0)
                {
                    tw.addTree(commitTree);
                    while (tw.next())
                    {
                        LocationChangeMetaData data = new LocationChangeMetaData();
                        data.setToLoc(getLocation(tw.getPathString(), commit.getId().getName()));
                        data.setCreated(true);
                        list.add(data);
                    }

                    return list;
                }
                // Only the first parent is compared, so a merge commit reports just the changes
                // relative to that parent.
                RevCommit parent = rw.parseCommit(commit.getParent(0).getId());
                RevTree parentTree = parent.getTree();
                tw.addTree(parentTree);
                tw.addTree(commitTree);
                tw.setFilter(TreeFilter.ANY_DIFF);
                RawTextComparator cmp = RawTextComparator.DEFAULT;
                // The formatter is used only for scan, which produces diff entries without writing
                // patch text, hence the disabled output stream.
                DiffFormatter df =
                        new DiffFormatter(DisabledOutputStream.INSTANCE);
                df.setRepository(r);
                df.setDiffComparator(cmp);
                // With rename detection on, a moved file comes back as one RENAME entry rather
                // than a DELETE plus an ADD.
                df.setDetectRenames(true);
                List<DiffEntry> diffs;
                try
                {
                    diffs = df.scan(parentTree, commitTree);
                }
                finally
                {
                    df.release();
                }
                for (DiffEntry diff : diffs)
                {
                    String oldPath = diff.getOldPath();
                    String newPath = diff.getNewPath();
                    ChangeType changeType = diff.getChangeType();
                    LocationChangeMetaData data = new LocationChangeMetaData();
                    String revision = commit.getId().getName();
                    if (ChangeType.ADD.equals(changeType))
                    {
                        data.setToLoc(getLocation(newPath, revision));
                        // Jgit gives an added file the old path "/dev/null", so this branch marks
                        // the entry as created; any other old path is recorded as a copy from that
                        // path at the parent revision.
                        if (oldPath == null || "/dev/null".equals(oldPath))
                        {
                            data.setCreated(true);
                        }
                        else
                        {
                            data.setCopied(true);
                            data.setFromLoc(getLocation(oldPath, parent.getId().getName()));
                        }
                    }
                    else if (ChangeType.RENAME.equals(changeType))
                    {
                        // A rename is reported as removed and copied together, with the source at
                        // the parent revision and the target at this commit.
                        data.setRemoved(true);
                        data.setToLoc(getLocation(newPath, revision));
                        if (oldPath == null || "/dev/null".equals(oldPath))
                        {
                            data.setCreated(true);
                        }
                        else
                        {
                            data.setCopied(true);
                            data.setFromLoc(getLocation(oldPath, parent.getId().getName()));
                        }
                    }
                    else if (ChangeType.DELETE.equals(changeType))
                    {
                        // A deleted file has no new path, so its old path is used, paired with
                        // this commit's revision.
                        data.setToLoc(getLocation(oldPath, revision));
                        data.setRemoved(true);
                    }
                    else if (ChangeType.MODIFY.equals(changeType))
                    {
                        data.setToLoc(getLocation(newPath, revision));
                        data.setModified(true);
                    }
                    // Every diff entry adds one item; a change type none of the branches above
                    // handles, such as COPY, is added with no location and no flags set.
                    list.add(data);
                }
                return list;
            }
            finally
            {
                rw.dispose();
                tw.release();
            }
        }

        @Nullable
        @Override
        public String getViewResourceLocationURL(@NotNull IExtendedLocation location)
        {
            String locationViewURL = config.getViewResourceLocationURL();
            if (locationViewURL != null)
            {
                return ExternalRepositoryUtils.expandVariables(locationViewURL, location, null);
            }
            return null;
        }
    }



    public static class GitRepositoryConfiguration extends AbstractExternalRepositoryConfiguration
            implements IGitRtRepositoryConfiguration
    {
        private static final long serialVersionUID = 1L;

        /**
         * Required both by bean validation and by the nullness annotations; it defaults to an
         * empty string rather than null.
         */
        @javax.validation.constraints.NotNull
        @NotNull
        private String localRepository = "";

        /**
         * When true, poll skips pulling and reads only what is already in the local repository.
         */
        private boolean isMaster;

        /**
         * A URL template in which "$revision$" is replaced by a commit name; null turns off
         * revision view links.
         */
        private String viewURL;
        private String viewLocationURL;
        private String viewLocationDiffURL;
        /**
         * May be null, in which case getViewResourceLocationURL returns null.
         */
        @Nullable
        private String viewResourceLocationURL;

        @NotNull
        @Override
        public String getProviderId()
        {
            return ID;
        }

        @NotNull
        @Override
        public String getLocalRepository()
        {
            return localRepository;
        }

        public void setLocalRepository(@NotNull String localRepository)
        {
            this.localRepository = localRepository;
        }

        public boolean isMaster()
        {
            return isMaster;
        }

        public void setMaster(boolean master)
        {
            isMaster = master;
        }

        public String getViewURL()
        {
            return viewURL;
        }

        public void setViewURL(String viewURL)
        {
            this.viewURL = viewURL;
        }

        public String getViewLocationURL()
        {
            return viewLocationURL;
        }

        public void setViewLocationURL(String viewLocationURL)
        {
            this.viewLocationURL = viewLocationURL;
        }

        public String getViewLocationDiffURL()
        {
            return viewLocationDiffURL;
        }

        public void setViewLocationDiffURL(String viewLocationDiffURL)
        {
            this.viewLocationDiffURL = viewLocationDiffURL;
        }

        @Nullable
        public String getViewResourceLocationURL()
        {
            return viewResourceLocationURL;
        }

        public void setViewResourceLocationURL(@Nullable String viewResourceLocationURL)
        {
            this.viewResourceLocationURL = viewResourceLocationURL;
        }
    }

}
