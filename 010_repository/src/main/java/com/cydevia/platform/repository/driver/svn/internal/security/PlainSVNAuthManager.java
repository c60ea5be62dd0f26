/*
 * Manages repository users, groups and path rights kept in two files: an optional passwd file,
 * edited through SVNAuthPasswdFile, and an access file parsed into SVNAuthAccessFile. Public
 * operations other than getAuthSrcPermission run under the object monitor and wrap their file work
 * in FileLock.runWith on a sibling ".lock" file. Writers load the model, change it, save it and
 * then drop all cached state. Readers go through invalidateCacheIfNeeded and wasUpdate, so cached
 * user, group and section lists and per-user permissions are reused until a file timestamp or the
 * ".version" counter changes. synchronizeBackendSecurity rebuilds groups from an ISecurityService
 * and returns an HTML report of what it did.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.locks.FileLock;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.spi.security.AuthenticationSourcePermission;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * When both locks are needed, as in getEffectiveUsers, the access lock is taken first and the
 * passwd lock is taken inside it through getUsers.
 */
public class PlainSVNAuthManager implements ISVNAuthManager {
    private static final Logger logger = Logger.getLogger(PlainSVNAuthManager.class);

    /**
     * Results of getAuthSrcPermission, keyed by the user name followed directly by the path: "bob"
     * and "/trunk" give "bob/trunk". It is a concurrent map because lookups happen outside the
     * monitor, and invalidateCache empties it.
     */
    private final Map<String, AuthenticationSourcePermission> permissionCache =
            new ConcurrentHashMap<>();

    /**
     * Cached parsed access file used by writers and by most readers; null means the next
     * getActualAccessFile call reparses the file.
     */
    private SVNAuthAccessFile svnAccessFile;
    /**
     * A second parse of the same file, handed out only for read-only permission checks. Code
     * running outside the monitor therefore never sees an object that writers mutate through
     * svnAccessFile.
     */
    private SVNAuthAccessFile svnReadOnlyAccessFile;

    /**
     * Boolean.valueOf yields true only for "true" in any letter case. When this is false, no
     * version is read or written, and reloads depend on timestamps alone.
     */
    private final static boolean useAccessVersionFile = Boolean.valueOf(System.getProperty("com.cydevia.useAccessVersionFile", "true"));

    /**
     * Counter kept in "<access file>.version". save bumps it after each change, and
     * getActualAccessFile reparses whenever it differs from lastAccessFileVersion.
     */
    private final VersionFile accessVersionFile;

    private final File passwdFile;
    private final File passwdLockFile;
    private final File accessFile;
    private final File accessLockFile;
    private final String htpasswdPath;

    /**
     * Only builds File objects; nothing is read until the first query. With no passwd file the
     * passwd lock is null too, and every passwd-only operation becomes a no-op or returns an empty
     * or false result.
     */
    public PlainSVNAuthManager(String passwdFilename, String accessFilename, String htpasswdPath) {
        passwdFile = usePasswdFile(passwdFilename) ? new File(passwdFilename) : null;
        passwdLockFile = passwdFile != null ? new File(passwdFile.getAbsolutePath() + ".lock") : null;

        accessFile = new File(accessFilename);
        accessLockFile = new File(accessFile.getAbsolutePath() + ".lock");

        accessVersionFile = new VersionFile(
                new File(accessFile.getAbsolutePath() + ".version")
        );

        this.htpasswdPath = htpasswdPath;
    }

    /**
     * A null name, or one starting with "$", means no passwd file is used.
     */
    private static boolean usePasswdFile(String passwdFilename) {
        if (passwdFilename == null || passwdFilename.startsWith("$")) {
            return false;
        }
        return true;
    }


    /**
     * Combined timestamp that the current caches reflect; it is 0 after invalidateCache.
     */
    private long filesLastModified = 0;
    /**
     * Timestamp seen by the latest needUpdate. It is committed to filesLastModified only by
     * wasUpdate, after a read has succeeded.
     */
    private long newFilesLastModified = 0;

    /**
     * Not synchronized itself; every caller holds the monitor. It records the timestamp it saw so
     * that wasUpdate can accept it later. File.lastModified returns 0 for a missing file, so when
     * no files exist and filesLastModified is 0, this reports no change.
     */
    protected boolean needUpdate() {
        newFilesLastModified = lastModified();
        if (newFilesLastModified != filesLastModified) {
            return true;  // need to update
        }
        return false; // no need
    }

    /**
     * Called after a read completes, so the next needUpdate returns true only when a file is
     * touched again.
     */
    private synchronized void wasUpdate() {
        filesLastModified = newFilesLastModified;
    }


    /**
     * Throttle state for lastModified: the stamp last read and the wall-clock time at which it was
     * read.
     */
    private long lastLastModified = 0;
    private long lastLastModifiedCheck = 0;

    // file timestamps are re-read at most once per second
    private long lastModified() {
        long now = System.currentTimeMillis();
        // Example: a check at now=10000 caches the stamp. Calls at 10500 return that stamp even if
        // a file changed, and the first call after 11000 reads the disk again, so external edits
        // appear with up to about a second of delay.
        if (now - lastLastModifiedCheck > 1000) {
            lastLastModifiedCheck = now;
            lastLastModified = accessFile.lastModified();
            if (passwdFile != null) {
                // Taking the larger stamp means a change to either file counts as an update.
                lastLastModified = Math.max(lastLastModified, passwdFile.lastModified());
            }
        }
        return lastLastModified;
    }


    /**
     * Not synchronized; it is called only from code that already holds the monitor. Bumping
     * cacheGeneration stops an in-flight getAuthSrcPermission from storing a stale result. Zeroing
     * filesLastModified makes the next needUpdate report a change whenever a file exists.
     */
    private void invalidateCache() {
        cacheGeneration++;
        filesLastModified = 0;
        users = null;
        groups = null;
        sections = null;
        permissionCache.clear();
        // svnReadOnlyAccessFile is left as it is, because getActualAccessFile replaces both
        // instances together once svnAccessFile is null.
        svnAccessFile = null;
    }


    // Incremented by every invalidateCache(); guarded by the monitor.
    private long cacheGeneration = 0;

    /**
     * Used by readers before they consult cached lists; it clears everything at once when either
     * file's timestamp has moved.
     */
    private synchronized void invalidateCacheIfNeeded() {
        if (needUpdate()) {
            invalidateCache();
        }
    }

    /**
     * Version number that the current parsed instances were built from.
     */
    private long lastAccessFileVersion = 0;

    /**
     * Writer view: the instance that mutating methods change and save.
     */
    private SVNAuthAccessFile getActualAccessFile() throws IOException {
        return getActualAccessFile(false);

    }

    /**
     * Reparses when nothing is loaded, a timestamp moved, or the .version number differs, and
     * rebuilds both instances from the same file. save bumps the version without updating
     * lastAccessFileVersion, so the first call after this object's own write also reparses. The
     * read-only path passes 1000 to getVersion instead of using the plain call. needUpdate here
     * does not commit its stamp; the caller's later wasUpdate does that.
     */
    private synchronized SVNAuthAccessFile getActualAccessFile(boolean readOnly) throws IOException {

        long newAccessFileVersion = 0;
        boolean accessFileVersionChanged = false;

        if (useAccessVersionFile) {
            newAccessFileVersion = readOnly ? accessVersionFile.getVersion(1000) : accessVersionFile.getVersion();
            accessFileVersionChanged = lastAccessFileVersion != newAccessFileVersion;
        }

        if (svnAccessFile == null || needUpdate() || accessFileVersionChanged) {
            svnAccessFile = new SVNAuthAccessFile(accessFile);
            svnReadOnlyAccessFile = new SVNAuthAccessFile(accessFile);
            lastAccessFileVersion = newAccessFileVersion;
        }

        return readOnly ? svnReadOnlyAccessFile : svnAccessFile;
    }


    @Override
    public synchronized void createUser(final String username, final String password) {
        if (passwdFile != null) {
            try {
                FileLock.runWith(passwdLockFile, new RunnableWEx<Void>() {
                    @Override
                    public Void runWEx() throws Exception {

                        SVNAuthPasswdFile pf = new SVNAuthPasswdFile(passwdFile, htpasswdPath);

                        pf.createUser(username, password);
                        pf.save();
                        return null;
                    }
                });
                invalidateCache();
            } catch (Exception e) {
                throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdatePasswdFile",
                        new String[]{passwdFile.toString()}), e);
            }
        }
    }

    @Override
    public synchronized void deleteUser(final String username) {
        if (passwdFile != null) {
            try {
                FileLock.runWith(passwdLockFile, new RunnableWEx<Void>() {
                    @Override
                    public Void runWEx() throws Exception {

                        SVNAuthPasswdFile pf = new SVNAuthPasswdFile(passwdFile, htpasswdPath);
                        pf.deleteUser(username);
                        pf.save();
                        return null;
                    }
                });
                invalidateCache();
            } catch (Exception e) {
                throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdatePasswdFile",
                        new String[]{passwdFile.toString()}), e);

            }
        }

        try {
            FileLock.runWith(accessLockFile, new RunnableWEx<Void>() {
                @Override
                public Void runWEx() throws Exception {
                    SVNAuthAccessFile af = getActualAccessFile();
                    af.deleteUser(username);
                    save(af);
                    return null;
                }
            });
            invalidateCache();
        } catch (Exception e) {
            // Dropping the caches on failure discards the in-memory model, which deleteUser may
            // already have changed before save failed.
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdateAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }


    @Override
    public synchronized void changePassword(final String username, final String password) {
        if (passwdFile != null) {
            try {
                FileLock.runWith(passwdLockFile, new RunnableWEx<Void>() {
                    @Override
                    public Void runWEx() throws Exception {
                        SVNAuthPasswdFile pf = new SVNAuthPasswdFile(passwdFile, htpasswdPath);
                        pf.changePassword(username, password);
                        pf.save();
                        return null;
                    }
                });
                invalidateCache();
            } catch (Exception e) {
                throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdatePasswdFile",
                        new String[]{passwdFile.toString()}), e);
            }
        }
    }

    @Override
    public synchronized boolean userExists(final String userName) {
        if (passwdFile != null) {
            try {
                return FileLock.runWith(passwdLockFile, new RunnableWEx<Boolean>() {
                    @Override
                    public Boolean runWEx() throws Exception {
                        SVNAuthPasswdFile pf = new SVNAuthPasswdFile(passwdFile, htpasswdPath);
                        return pf.getUsers().containsKey(userName);
                    }
                });
            } catch (Exception e) {
                logger.warn("Unable to read passwd file " + passwdFile, e);
            }
        }
        return false;
    }

    /**
     * Cached passwd user names; null until the first read and again after invalidateCache.
     */
    private Collection<String> users = null;

    @Override
    public synchronized Collection<String> getUsers() {
        if (passwdFile == null) {
            return Collections.emptyList();
        }

        invalidateCacheIfNeeded();

        if (users != null) {
            return users;
        }

        try {
            users = FileLock.runWith(passwdLockFile, new RunnableWEx<Collection<String>>() {
                @Override
                public Collection<String> runWEx() throws Exception {

                    SVNAuthPasswdFile pf = new SVNAuthPasswdFile(passwdFile, htpasswdPath);
                    return pf.getUsers().keySet();
                }
            });
            wasUpdate();
            return users;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadPasswdFile",
                    new String[]{passwdFile.toString()}), e);
        }
    }

    /**
     * Cached section names of the access file, reset by invalidateCache.
     */
    private Collection<String> sections = null;

    @Override
    public synchronized Collection<String> getSections() {
        invalidateCacheIfNeeded();

        if (sections != null) {
            return sections;
        }

        try {
            sections = FileLock.runWith(accessLockFile, new RunnableWEx<Collection<String>>() {
                @Override
                public Collection<String> runWEx() throws Exception {
                    return getActualAccessFile().getAllSections();
                }
            });
            wasUpdate();
            return sections;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);
        }
    }

    @Override
    public synchronized void createGroup(final String groupname) {
        try {
            FileLock.runWith(accessLockFile, new RunnableWEx<Void>() {
                @Override
                public Void runWEx() throws Exception {
                    SVNAuthAccessFile af = getActualAccessFile();
                    af.createGroup(groupname);
                    save(af);
                    return null;
                }
            });
            invalidateCache();
        } catch (Exception e) {
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdateAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    @Override
    public synchronized void deleteGroup(final String groupname) {
        try {
            FileLock.runWith(accessLockFile, new RunnableWEx<Void>() {
                @Override
                public Void runWEx() throws Exception {
                    SVNAuthAccessFile af = getActualAccessFile();
                    af.deleteGroup(groupname);
                    save(af);
                    return null;
                }
            });
            invalidateCache();
        } catch (Exception e) {
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdateAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    /**
     * Cached group names of the access file, reset by invalidateCache.
     */
    private Collection<String> groups = null;

    @Override
    public synchronized Collection<String> getGroups() {
        invalidateCacheIfNeeded();

        if (groups != null) {
            return groups;
        }

        try {
            groups = FileLock.runWith(accessLockFile, new RunnableWEx<Collection<String>>() {
                @Override
                public Collection<String> runWEx() throws Exception {
                    return getActualAccessFile().getGroups();
                }
            });
            wasUpdate();
            return groups;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);
        }
    }

    @Override
    public synchronized void assignGroup(final String username, final String groupname) {
        try {
            FileLock.runWith(accessLockFile, new RunnableWEx<Collection<String>>() {
                @Override
                public Collection<String> runWEx() throws Exception {
                    SVNAuthAccessFile af = getActualAccessFile();
                    af.assignGroup(username, groupname);
                    save(af);
                    return null;
                }
            });
            invalidateCache();
        } catch (Exception e) {
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdateAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    @Override
    public synchronized void resignGroup(final String username, final String groupname) {
        try {
            FileLock.runWith(accessLockFile, new RunnableWEx<Collection<String>>() {
                @Override
                public Collection<String> runWEx() throws Exception {
                    SVNAuthAccessFile af = getActualAccessFile();
                    af.resignGroup(username, groupname);
                    save(af);
                    return null;
                }
            });
            invalidateCache();
        } catch (Exception e) {
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdateAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    @Override
    public synchronized Collection<String> getAssignedGroups(final String username) {
        invalidateCacheIfNeeded();

        try {
            Collection<String> assignedGroups = FileLock.runWith(accessLockFile, new RunnableWEx<Collection<String>>() {
                @Override
                public Collection<String> runWEx() throws Exception {
                    return getActualAccessFile().getAssignedGroups(username);
                }
            });
            wasUpdate();
            return assignedGroups;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);
        }
    }

    @Override
    public synchronized void setUserACL(final String repository, final String path, final String username,
                                        final String rights) {
        try {
            FileLock.runWith(accessLockFile, new RunnableWEx<Collection<String>>() {
                @Override
                public Collection<String> runWEx() throws Exception {
                    SVNAuthAccessFile af = getActualAccessFile();

                    af.setUserACL(repository, path, username, rights);

                    save(af);
                    return null;
                }
            });
            invalidateCache();
        } catch (Exception e) {
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdateAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    @Override
    public synchronized void delUserACL(final String repository, final String path, final String username) {
        try {
            FileLock.runWith(accessLockFile, new RunnableWEx<Collection<String>>() {
                @Override
                public Collection<String> runWEx() throws Exception {
                    SVNAuthAccessFile af = getActualAccessFile();

                    af.delUserACL(repository, path, username);

                    save(af);
                    return null;
                }
            });
            invalidateCache();
        } catch (Exception e) {
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdateAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }


    @Override
    public synchronized String getUserACLRights(final String repository, final String path, final String username) {
        invalidateCacheIfNeeded();

        try {
            String userACLRights = FileLock.runWith(accessLockFile, new RunnableWEx<String>() {
                @Override
                public String runWEx() throws Exception {
                    return getActualAccessFile().getUserACLRights(repository, path, username);
                }
            });
            wasUpdate();
            return userACLRights;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    @Override
    public synchronized Map<String, String> getUserACLRights(final String repository, final String path) {
        invalidateCacheIfNeeded();

        try {
            Map<String, String> userACLRights = FileLock.runWith(accessLockFile, new RunnableWEx<Map<String, String>>() {
                @Override
                public Map<String, String> runWEx() throws Exception {
                    return getActualAccessFile().getUserACLRights(repository, path);
                }
            });
            wasUpdate();
            return userACLRights;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    @Override
    public synchronized Map<String, String> getGroupACLRights(final String repository, final String path) {
        invalidateCacheIfNeeded();

        try {
            Map<String, String> groupACLRights = FileLock.runWith(accessLockFile, new RunnableWEx<Map<String, String>>() {
                @Override
                public Map<String, String> runWEx() throws Exception {
                    return getActualAccessFile().getGroupACLRights(repository, path);
                }
            });
            wasUpdate();
            return groupACLRights;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    @Override
    public synchronized void setGroupACL(final String repository, final String path, final String groupname,
                                         final String rights) {
        try {
            FileLock.runWith(accessLockFile, new RunnableWEx<Collection<String>>() {
                @Override
                public Collection<String> runWEx() throws Exception {
                    SVNAuthAccessFile af = getActualAccessFile();

                    af.setGroupACL(repository, path, groupname, rights);

                    save(af);
                    return null;
                }
            });
            invalidateCache();
        } catch (Exception e) {
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdateAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    @Override
    public synchronized void delGroupACL(final String repository, final String path, final String groupname) {
        try {
            FileLock.runWith(accessLockFile, new RunnableWEx<Collection<String>>() {
                @Override
                public Collection<String> runWEx() throws Exception {
                    SVNAuthAccessFile af = getActualAccessFile();

                    af.delGroupACL(repository, path, groupname);

                    save(af);
                    return null;
                }
            });
            invalidateCache();
        } catch (Exception e) {
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdateAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    @Override
    public synchronized String getGroupACLRights(final String repository, final String path,
                                                 final String groupname) {
        invalidateCacheIfNeeded();

        try {
            String groupACLRights = FileLock.runWith(accessLockFile, new RunnableWEx<String>() {
                @Override
                public String runWEx() throws Exception {
                    return getActualAccessFile().getGroupACLRights(repository, path, groupname);
                }
            });
            wasUpdate();
            return groupACLRights;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    @Override
    public synchronized Collection<String> getGroupMembers(final String groupname) {
        invalidateCacheIfNeeded();

        try {
            Collection<String> groupMembers = FileLock.runWith(accessLockFile, new RunnableWEx<Collection<String>>() {
                @Override
                public Collection<String> runWEx() throws Exception {
                    return getActualAccessFile().getGroupMembers(groupname);
                }
            });
            wasUpdate();
            return groupMembers;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    @Override
    public synchronized boolean hasACL(final String repository, final String path) {
        invalidateCacheIfNeeded();

        try {
            boolean hasACL = FileLock.runWith(accessLockFile, new RunnableWEx<Boolean>() {
                @Override
                public Boolean runWEx() throws Exception {
                    return getActualAccessFile().hasACL(repository, path);
                }
            });
            wasUpdate();
            return hasACL;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);
        }
    }

    @Override
    public synchronized Map<String, List<String>> getEffectiveGroupsAndUsers(final String repository,
                                                                             final List<String> paths, final boolean rw) {
        invalidateCacheIfNeeded();

        try {
            Map<String, List<String>> effectiveGroupsAndUsers =
                    FileLock.runWith(accessLockFile, new RunnableWEx<Map<String, List<String>>>() {
                        @Override
                        public Map<String, List<String>> runWEx() throws Exception {
                            SVNAuthAccessFile af = getActualAccessFile();
                            Set<String> users = new LinkedHashSet<>(getUsers());
                            users.addAll(af.getAllUsers());
                            return af.getEffectiveGroupsAndUsers(repository, paths, users, rw);
                        }
                    });
            wasUpdate();
            return effectiveGroupsAndUsers;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);
        }
    }

    @Override
    public synchronized Map<String, List<String>> getEffectiveUsers(final String repository, final List<String> paths,
                                                                    final boolean rw) {
        invalidateCacheIfNeeded();

        try {
            Map<String, List<String>> effectiveUsers = FileLock.runWith(accessLockFile,
                    new RunnableWEx<Map<String, List<String>>>() {
                        @Override
                        public Map<String, List<String>> runWEx() throws Exception {
                            SVNAuthAccessFile af = getActualAccessFile();
                            Set<String> users = new LinkedHashSet<>(getUsers());
                            users.addAll(af.getAllUsers());
                            return af.getEffectiveUsers(repository, paths, users, rw);
                        }
                    });
            wasUpdate();
            return effectiveUsers;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);
        }
    }

    @Override
    public synchronized List<String> getOverridenPaths(final String repository, final String path) {
        invalidateCacheIfNeeded();

        try {
            List<String> overridenPaths = FileLock.runWith(accessLockFile, new RunnableWEx<List<String>>() {
                @Override
                public List<String> runWEx() throws Exception {
                    return getActualAccessFile().getOverridenPaths(path);
                }
            });
            wasUpdate();
            return overridenPaths;
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);
        }
    }

    @Override
    public synchronized Map<String, Set<String>> patch(final String frag) {
        try {
            Map<String, Set<String>> rolesChanged = FileLock.runWith(accessLockFile,
                    new RunnableWEx<Map<String, Set<String>>>() {
                        @Override
                        public Map<String, Set<String>> runWEx() throws Exception {
                            SVNAuthAccessFile af = getActualAccessFile();
                            Map<String, Set<String>> rolesChanged = af.patch(frag);
                            save(af);
                            return rolesChanged;
                        }
                    });
            invalidateCache();
            return rolesChanged;
        } catch (Exception e) {
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToPatchAccessFile",
                    new String[]{accessFile.toString()}), e);
        }
    }

    /**
     * Resigns every current member from the group one by one and leaves the group itself defined.
     * It runs before a group is regenerated, so old members do not survive.
     */
    private static void clearGroup(SVNAuthAccessFile af, String groupname) {
        Collection<String> members = af.getGroupMembers(groupname);
        for (String member : members) {
            af.resignGroup(member, groupname);
        }
    }

    /**
     * Reports passwd differences without changing that file, rewrites groups in the access file,
     * then drops the caches. The returned object exposes only the accumulated HTML. An access-file
     * failure throws, and no report is returned.
     */
    public synchronized ISecurityService.IBackendSecuritySynchronizationResult synchronizeBackendSecurity(final ISecurityService securityService, final Collection<String> users, final Collection<IContextId> contexts, final IContextGroupNameAssembler nameAssembler) {
        final StringBuilder report = new StringBuilder();

        synchronizePasswdFile(users, report);

        syncronizeAccessFile(securityService, users, contexts, nameAssembler, report);

        invalidateCache();

        final StringBuilder finalReport = report;
        return new ISecurityService.IBackendSecuritySynchronizationResult() {
            public String toHTMLString() {
                return finalReport.toString();
            }
        };
    }

    /**
     * Order matters: allGroups starts as every existing group, each regenerate step removes the
     * names it rebuilds, and whatever remains is listed as other groups. All changes go to one
     * writer instance and are saved once at the end, so a failure midway saves nothing.
     */
    private void syncronizeAccessFile(final ISecurityService securityService, final Collection<String> users, final Collection<IContextId> contexts, final IContextGroupNameAssembler nameAssembler, final StringBuilder report) {

        try {
            FileLock.runWith(accessLockFile, new RunnableWEx<Void>() {
                @Override
                public Void runWEx() throws Exception {
                    SVNAuthAccessFile af = getActualAccessFile();
                    Collection<String> allGroups = new ArrayList<>(af.getGroups());
                    report.append("<br/><br/><b>").append(Localization.getString("dialog.synchronizeSVNAccessFile.groups")).append("</b><ul>");

                    // Global roles become groups named directly after the role id.
                    Map<String, Collection<String>> groupsMap = createGlobalGroupsMap(users, securityService);
                    // everyone is rebuilt before the role groups and removed from groupsMap. A
                    // role named everyone therefore cannot replace that group's membership with
                    // only that role's users.
                    regenerateGroupEveryone(users, groupsMap, af, allGroups, report);
                    regenerateGroups(groupsMap, af, allGroups, report);
                    report.append("</ul>");

                    regenerateContextGroups(securityService, users, contexts, nameAssembler, af, allGroups, report);

                    reportOtherGroups(allGroups, report);

                    save(af);

                    return null;
                }
            });
            invalidateCache();
        } catch (Exception e) {
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdateAccessFile", new String[]{accessFile.toString()}), e);
        }
    }

    /**
     * Lists groups that exist in the access file but were not regenerated; they stay in place and
     * are only reported. An empty collection adds nothing to the report.
     */
    private void reportOtherGroups(Collection<String> allGroups, StringBuilder report) {
        if (allGroups.isEmpty()) {
            // Don't report other groups
        } else {
            report.append("<br/><br/><b>").append(Localization.getString("dialog.synchronizeSVNAccessFile.otherGroups")).append("</b><ul>");

            for (String group : allGroups) {
                report.append("<li>").append(Localization.getString("dialog.synchronizeSVNAccessFile.groupExistsinAccessFile", new String[]{"<code>" + group + "</code>"})).append("</li>");
            }

            report.append("</ul>");
        }
    }

    /**
     * Writes one report section per context. Group names come from nameAssembler, so if two
     * contexts yield the same name, the later context's members replace the earlier ones, because
     * regenerateGroups clears the group first.
     */
    private void regenerateContextGroups(ISecurityService securityService, Collection<String> users, Collection<IContextId> contexts, IContextGroupNameAssembler nameAssembler, SVNAuthAccessFile af, Collection<String> allGroups, StringBuilder report) {
        for (IContextId contextId : contexts) {
            String projectId = contextId.getContextName();

            final Map<String, Collection<String>> groupsMap = createProjectGroupsMap(securityService, users, contextId, nameAssembler);

            report.append("<br/><br/><b>").append(Localization.getString("dialog.synchronizeSVNAccessFile.projectGroups")).append(Localization.getString("definition.colon")).append(" ").
                    append(projectId).append("</b><ul>");
            // A context in which no listed user holds a role only adds a note and changes no
            // groups.
            if (groupsMap.isEmpty()) {
                report.append("<li>").append(Localization.getString("dialog.synchronizeSVNAccessFile.noProjectRolesAssigned")).append("</li>");
            } else {
                regenerateGroups(groupsMap, af, allGroups, report);
            }
            report.append("</ul>");
        }
    }

    /**
     * Each group is cleared, created and refilled from the map, so its final members are exactly
     * the map's users. Removing the name from allGroups keeps it out of the other-groups report.
     * The TreeMap input means groups are processed in name order.
     */
    private void regenerateGroups(Map<String, Collection<String>> groupsMap, SVNAuthAccessFile af, Collection<String> allGroups, StringBuilder report) {
        for (Map.Entry<String, Collection<String>> entry : groupsMap.entrySet()) {
            String roleId = entry.getKey();
            Collection<String> usersForRole = entry.getValue();

            report.append("<li>").append(Localization.getString("dialog.synchronizeSVNAccessFile.regeneratingGroup")).append(": <code>").append(roleId).append("</code></li>");
            clearGroup(af, roleId);
            af.createGroup(roleId);
            for (String userid : usersForRole) {
                af.assignGroup(userid, roleId);
            }

            allGroups.remove(roleId);
        }
    }

    /**
     * Inverts per-user role lookups into group-to-users. Example in context P: alice has dev and
     * qa, bob has dev; with an assembler that returns "P_dev" and "P_qa", the map is
     * P_dev={alice,bob} and P_qa={alice}. TreeMap and TreeSet keep names sorted and drop duplicate
     * users.
     */
    private Map<String, Collection<String>> createProjectGroupsMap(ISecurityService securityService, Collection<String> users, IContextId contextId, IContextGroupNameAssembler nameAssembler) {
        Map<String, Collection<String>> groupsMap = new TreeMap<String, Collection<String>>();
        for (String user : users) {
            Collection<String> roles = securityService.getContextRolesForUser(user, contextId);
            for (String roleId : roles) {
                String groupName = nameAssembler.createGroupName(roleId, contextId);
                Collection<String> usersForGroup = groupsMap.get(groupName);
                if (usersForGroup == null) {
                    usersForGroup = new TreeSet<String>();
                    groupsMap.put(groupName, usersForGroup);
                }
                usersForGroup.add(user);
            }
        }
        return groupsMap;
    }

    /**
     * Makes everyone contain exactly the given users, whatever their roles.
     */
    private void regenerateGroupEveryone(Collection<String> users, final Map<String, Collection<String>> groupsMap, SVNAuthAccessFile af, Collection<String> allGroups, StringBuilder report) {
        report.append("<li>").append(Localization.getString("dialog.synchronizeSVNAccessFile.regeneratingGroup")).append(": <code>everyone</code></li>");
        clearGroup(af, "everyone");
        af.createGroup("everyone");
        for (String userid : users) {
            af.assignGroup(userid, "everyone");
        }

        allGroups.remove("everyone");
        groupsMap.remove("everyone");
    }

    /**
     * Same inversion as createProjectGroupsMap but over global roles, with role ids used directly
     * as group names. A user with no roles adds no entry.
     */
    private Map<String, Collection<String>> createGlobalGroupsMap(Collection<String> users, ISecurityService securityService) {
        Map<String, Collection<String>> groupsMap = new TreeMap<String, Collection<String>>();
        for (String user : users) {
            Collection<String> roles = securityService.getRolesForUser(user);
            for (String roleId : roles) {
                Collection<String> usersForRole = groupsMap.get(roleId);
                if (usersForRole == null) {
                    usersForRole = new TreeSet<String>();
                    groupsMap.put(roleId, usersForRole);
                }
                usersForRole.add(user);
            }
        }
        return groupsMap;
    }

    /**
     * Only compares and reports; the passwd file is not changed. Example: users {a,b} and passwd
     * {b,c} report a as missing from passwd and c as present only in passwd. HashSet makes the
     * listing order unspecified. started makes the header appear once and the closing tag appear
     * only when something was listed.
     */
    private void synchronizePasswdFile(Collection<String> users, StringBuilder report) {
        boolean started = false;

        if (passwdFile != null) {
            Collection<String> pusers = getUsers();

            Set<String> userNames = new HashSet<String>();

            userNames.addAll(users);
            userNames.removeAll(pusers);
            for (String user : userNames) {
                if (!started) {
                    started = true;
                    report.append("<br/><b>").append(Localization.getString("dialog.synchronizeSVNAccessFile.usersNoFixes")).append("</b><ul>");
                }

                report.append("<li>").append(Localization.getString("dialog.synchronizeSVNAccessFile.userDoesNotExistInPasswd")).
                        append(" <code>").append(user).append("</code></li>");
            }

            userNames = new HashSet<String>();

            userNames.addAll(pusers);
            userNames.removeAll(users);

            if (started) {
                report.append("<br/><br/>");
            }
            for (String user : userNames) {
                if (!started) {
                    started = true;
                    report.append("<br/><b>").append(Localization.getString("dialog.synchronizeSVNAccessFile.usersNoFixes")).append("</b><ul>");
                }

                report.append("<li>").append(Localization.getString("dialog.synchronizeSVNAccessFile.userExistsInPasswdFile")).
                        append(" <code>").append(user).append("</code></li>");
            }
        } else {
            report.append("<br/><b>").append(Localization.getString("dialog.synchronizeSVNAccessFile.noUserChecked")).append("</b>");
        }

        if (started) {
            report.append("</ul>");
        }
    }

    @Override
    public AuthenticationSourcePermission getAuthSrcPermission(String path, String userName) {
        long generation;
        synchronized (this) {
            invalidateCacheIfNeeded();
            generation = cacheGeneration;
        }

        String key = userName + path;
        AuthenticationSourcePermission permission = permissionCache.get(key);
        if (permission == null) {
            permission = getAuthSrcPermissionInternal(path, userName);
            synchronized (this) {
                if (generation == cacheGeneration) {
                    permissionCache.put(key, permission);
                    wasUpdate();
                }
            }
        }
        return permission;
    }

    /**
     * Holds the monitor and the access lock only long enough to get the read-only instance, then
     * evaluates outside both. Writers never mutate that instance; they replace it instead.
     */
    private AuthenticationSourcePermission getAuthSrcPermissionInternal(final String path, String userName) {
        try {
            SVNAuthAccessFile af;

            synchronized (this) {
                af = FileLock.runWith(accessLockFile, new RunnableWEx<SVNAuthAccessFile>() {
                    @Override
                    public SVNAuthAccessFile runWEx() throws Exception {
                        return getActualAccessFile(true);
                    }
                });
            }

            // Uses the same candidate users as getEffectiveUsers. getUsers takes the monitor again
            // and may lock the passwd file.
            Set<String> allUsers = new LinkedHashSet<String>(getUsers());
            allUsers.addAll(af.getAllUsers());

            // Repository is passed as null. A null answer maps to NONE, true maps to READ_WRITE
            // and false maps to READ.
            Boolean b = af.getEffectivePermission(null, path, userName, allUsers);

            if (b == null) {
                return AuthenticationSourcePermission.NONE;
            } else {
                return b ? AuthenticationSourcePermission.READ_WRITE : AuthenticationSourcePermission.READ;
            }
        } catch (Exception e) {
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);
        }
    }

    @Override
    public synchronized void delGroupsAndACL(final String groupPrefix, final String repository, final String pathPrefix) {

        try {
            FileLock.runWith(accessLockFile, new RunnableWEx<Void>() {
                @Override
                public Void runWEx() throws Exception {

                    SVNAuthAccessFile af = getActualAccessFile();

                    af.delGroupsAndACL(groupPrefix, repository, pathPrefix);

                    save(af);
                    return null;
                }
            });

            invalidateCache();
        } catch (Exception e) {
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToReadAccessFile",
                    new String[]{accessFile.toString()}), e);

        }
    }

    /**
     * af.save reports whether anything was written, and only then is the version bumped, for
     * example from 7 to 8. Every reader of the .version file, this instance included, then
     * reparses on its next getActualAccessFile. The read, increment and write happen while the
     * caller holds the access lock.
     */
    private void save(SVNAuthAccessFile af) throws IOException {
        boolean changed = af.save();
        if (changed && useAccessVersionFile) {
            accessVersionFile.setVersion(accessVersionFile.getVersion() + 1);
        }
    }

    @Override
    public synchronized boolean copyACLRights(@Nullable final String repository, @NotNull final String sourcePath, @NotNull final String destinationPath) {
        try {
            final Boolean result = FileLock.runWith(accessLockFile, new RunnableWEx<Boolean>() {
                @Override
                public Boolean runWEx() throws Exception {
                    SVNAuthAccessFile accessFile = getActualAccessFile();
                    boolean copied = accessFile.copyACLRights(repository, sourcePath, destinationPath);
                    save(accessFile);
                    return copied;
                }
            });

            invalidateCache();
            return result;
        } catch (Exception e) {
            invalidateCache();
            throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdateAccessFile", new String[]{accessFile.toString()}), e);
        }
    }

    /**
     * Supplies the access-file group name for a role within a context; synchronizeBackendSecurity
     * uses it for per-context groups.
     */
    public interface IContextGroupNameAssembler {
        public String createGroupName(String roleId, IContextId contextId);
    }
}
