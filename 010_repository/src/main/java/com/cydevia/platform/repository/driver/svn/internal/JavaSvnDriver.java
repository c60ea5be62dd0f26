/*
 * Serves repository reads and staged writes against a Subversion repository through SVNKit.
 * Existence, kind, folder listing, content and latest-revision reads for locations without a
 * revision go through LocationCacheContext, which calls back into the *Impl methods via
 * cacheCallback on a miss; reads pinned to a revision go straight to the SVNRepository. Write
 * calls only record FileEntry, FolderEntry or DeleteEntry objects in the calling thread's
 * Activity, which is held in a ThreadLocal. endActivity joins those entries into one tree under a
 * common folder and replays it through a commit editor, restarting on certain errors. Most methods
 * that touch SVN release the thread's Activity in a finally block, and SVN errors become
 * DriverException through handleSVNException.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.internal.service.repository.ExtendedRevisionMetaData;
import com.cydevia.platform.internal.service.repository.LocationChangeMetaData;
import com.cydevia.platform.internal.service.repository.ResourceProperties;
import com.cydevia.platform.internal.service.repository.RevisionMetaData;
import com.cydevia.platform.repository.SVNExceptionUtils;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IExtendedRevisionMetaData;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IResourceProperties;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.service.repository.driver.DriverException;
import com.cydevia.platform.service.repository.driver.IRepositoryDriver;
import com.cydevia.subterra.base.internal.location.ILocationCacheCallback;
import com.cydevia.subterra.base.internal.location.LocationCacheContext;
import com.cydevia.subterra.base.internal.location.LocationWrapper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.security.auth.Subject;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNCapability;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc2.SvnCheckout;
import org.tmatesoft.svn.core.wc2.SvnOperationFactory;
import org.tmatesoft.svn.core.wc2.SvnTarget;
import org.tmatesoft.svn.util.SVNDebugLog;

/**
 * The driver that processes the repository requests for SVN repository.
 */
public class JavaSvnDriver implements IRepositoryDriver {
	
	private static final Logger log = Logger.getLogger(JavaSvnDriver.class);
	/**
	 * Path prefix for SVN's WebDAV baseline-collection URLs. getContentImpl prepends it, together
	 * with a revision, to read a past revision of a file over http or https. For example, revision
	 * 42 and path a/b.txt become /!svn/bc/42/a/b.txt.
	 */
	private static final String SVN_BASELINE_COLLECTION_PREFIX = "/!svn/bc/";
	/**
	 * Revision span of each log request that iterateChanges makes while it is being iterated. A
	 * value below 1 makes iterateChanges hand the whole range to getChanges instead.
	 */
	private static final int ITERATE_CHANGES_CHUNK_SIZE = Configuration.getInstance().platform().svnIterateChangesChunkSize();
	/**
	 * When true, getChanges first logs all target paths in one request, leaving out paths cached
	 * as not existing. It only falls back to one request per path after a 404 or when every path
	 * is cached as missing.
	 */
	private static boolean OPTIMIZE_FOR_SPEED = Configuration.getInstance().platform().svnOptimizeGetChangesForSpeed();
	/**
	 * When set, init creates commitLock and endActivity holds it around the whole commit,
	 * including restarts.
	 */
	private static final boolean USE_COMMIT_LOCK = Configuration.getInstance().platform().svnUseCommitLock();
	/**
	 * Attempt number at which checkRestart stops restarting a failed commit. Only attempts
	 * numbered below this value may restart.
	 */
	private static final int COMMIT_RESTART_LIMIT = Configuration.getInstance().platform().svnCommitRestartLimit();
	/**
	 * Read from the system property of the same name. When true, getContentImpl skips the extra
	 * folder check it otherwise makes over the svn protocol.
	 */
	private static final boolean SKIP_FOLDER_CHECK_WITH_SVN_PROTOCOL = Boolean.getBoolean("com.cydevia.skipFolderCheckWithSvnProtocol");
	/**
	 * Session pool handed to every new Activity. The system property selects the short-session or
	 * the long-session variant once per driver instance.
	 */
	private ISVNRepositoryPool repositoryPool = Boolean.getBoolean("com.cydevia.shortRepositorySessions") ?
			new ShortSessionSVNRepositoryPool() : new LongSessionSVNRepositoryPool();
	private IRepositoryInfo repoInfo;
	private ISecurityService securitySvc;
	/**
	 * Set by init: rootSVNURL comes from the user-facing repository URI and rootSystemSVNURL from
	 * the system-user URI. Both are passed into each Activity.
	 */
	private SVNURL rootSVNURL;
	private SVNURL rootSystemSVNURL;
	/**
	 * Each thread gets its own Activity, holding its SVN sessions and its staged write entries, so
	 * changes staged by different threads never mix in one commit.
	 */
	private ThreadLocal<Activity> activities = new ThreadLocal<>();
	/**
	 * Bridges LocationCacheContext to this driver: on a cache miss the context calls these
	 * methods, which query the repository. getSubLocations lists the folder at HEAD by passing
	 * revision -1.
	 */
	private final ILocationCacheCallback cacheCallback = new ILocationCacheCallback() {
		@Override
		public boolean isFile(@Nullable ILocation loc) throws Exception {
			return isFileImpl(loc);
		}

		@Override
		public boolean isFolder(@NotNull ILocation loc) throws Exception {
			return isFolderImpl(loc);
		}

		@Override
		@Nullable
		public Collection<LocationWrapper> getSubLocations(@NotNull ILocation loc) throws Exception {
			return getFolderContent(getPath(loc), -1);
		}

		@Override
		public boolean exists(@NotNull ILocation loc) throws Exception {
			return existsImpl(loc);
		}

		@Override
		@Nullable
		public byte[] getContent(@NotNull ILocation loc) throws Exception {
			return getContentImpl(loc, true);
		}

		@Override
		public long getLatestRevision(@Nullable ILocation loc) throws Exception {
			return getLastRevisionImpl(loc);
		}

	};
	/**
	 * Paths whose log requests returned 404 in getChanges. The cache is shared by all threads
	 * using this driver, hence its synchronized methods. makeFolder, copyFolder and moveFolder
	 * remove a path and its ancestors from it again.
	 */
	private final NotExistingTargetPathsCache notExistingTargetPathsCache = new NotExistingTargetPathsCache();
	@Nullable
	private Lock commitLock;

	/**
	 * Registers SVNKit's repository factories and routes SVNKit's debug log into this logger
	 * before any session is opened.
	 */
	public JavaSvnDriver() {
		SVNRepositoryFactoryInitializer.init();
		SVNDebugLog.setDefaultLog(new SVNDebugLogger());
	}

	/**
	 * Must run before any other method, because getCurrentActivity builds each Activity from the
	 * fields set here. A URI that SVNKit cannot parse surfaces as the DriverException produced by
	 * handleSVNException.
	 */
	public void init(IRepositoryInfo info, ISecurityService securitySvc) throws DriverException {
		this.repoInfo = info;
		this.securitySvc = securitySvc;
		try {
			rootSVNURL = getSVNURL(repoInfo.getRepositoryUri());
			rootSystemSVNURL = getSVNURL(repoInfo.getRepositoryUriForSystemUser());
		} catch (SVNException e) {
			throw handleSVNException(e);
		}
		createCommitLock();
	}

	private void createCommitLock() {

		if (USE_COMMIT_LOCK) {
			ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
			// In a cluster, all nodes take the one lock found at the cluster's commit-lock
			// location, so their commits run one at a time. Otherwise a local lock orders the
			// commits of this driver instance only.
			if (clusterService.isCluster()) {
				String clusterId = clusterService.info().getCluster().getId();
				ILocation commitLockPath = clusterService.location().cluster(clusterId).commitLock();
				commitLock = clusterService.locks().newExclusiveLock(commitLockPath);
			} else {
				commitLock = new ReentrantLock();
			}
		}
	}

	private static SVNURL getSVNURL(URI repoUri) throws SVNException {
		// The URI's string form is treated as already URI-encoded.
		return SVNURL.parseURIEncoded(repoUri.toString());
	}

	/**
	 * Builds the URL of loc under the repository root. A trailing slash is cut from the root path
	 * because the location path is appended directly: root path /repo/ and location path /a/b give
	 * /repo/a/b. Relative locations are first made absolute against /. A null location or path
	 * yields the root URL unchanged.
	 */
	private static SVNURL getSVNURL(SVNRepository repo, ILocation loc) throws SVNException {
		SVNURL url = repo.getRepositoryRoot(true);
		if (loc != null && loc.getLocationPath() != null) {
			String path = url.getPath();
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			if (loc.isRelative()) {
				loc = loc.getAbsoluteLocation(Location.getLocation("/"));
			}

			path=path+loc.getLocationPath();
			url = url.setPath(path, false);
		}
		return url;
	}

	/**
	 * Checks the repository root at HEAD. An access error, a missing entry and a file at the root
	 * each raise a different localized DriverException; only a directory passes.
	 */
	public void verify() throws DriverException {
		SVNNodeKind nodeKind;
		try {
			nodeKind = getSVNRepository().checkPath("", -1);
		} catch (SVNException e) {
			throw new DriverException(Localization.getString("core.repository.message.errorWhileAccessingRepository"), e);
		} finally {
			getCurrentActivity().release();
		}
		if (nodeKind == SVNNodeKind.NONE) {
			throw new DriverException(Localization.getString("core.repository.message.noEntryAtUrl", new String[] { repoInfo.getRepositoryUri().toString() }));
		} else if (nodeKind == SVNNodeKind.FILE) {
			throw new DriverException(Localization.getString("core.repository.message.entryAtUrlIsFileDirectoryExpected", new String[] { repoInfo.getRepositoryUri()
					.toString() }));
		}
	}

	/**
	 * Creates this thread's Activity on first use. It then stays in the ThreadLocal across calls,
	 * so staged entries survive until endActivity resets the Activity.
	 */
	private Activity getCurrentActivity() {
		Activity activity = activities.get();
		if (activity == null) {
			activity = new Activity(repoInfo, rootSVNURL, rootSystemSVNURL, securitySvc, repositoryPool);
			activities.set(activity);
		}
		return activity;
	}

	/**
	 * Returns the staged entry for the location, creating a FileEntry when there is none, so
	 * staging one path twice reuses a single entry. If the entry already staged there is not a
	 * FileEntry, it throws IllegalStateException.
	 */
	private FileEntry getFileEntry(ILocation location) {
		Activity activity = getCurrentActivity();
		Entry entry = activity.entries.get(location);
		if (entry == null) {
			entry = new FileEntry(location);
			activity.entries.put(entry.getLocation(), entry);
		}
		if (!(entry instanceof FileEntry))
			throw new IllegalStateException("Entry for " + location + " is not file");
		return (FileEntry) entry;
	}

	/**
	 * Turns a staged deletion into a replacement. The delete entry records its replacement, the
	 * replacement is itself marked deleted so the deletion stays recorded, the map slot at that
	 * location is overwritten, and a staged parent folder swaps its child link to the replacement.
	 */
	private void replaceDeleteEntry(DeleteEntry entry, Entry replacement) {
		Activity activity = getCurrentActivity();
		entry.replacedWith(replacement);
		replacement.markAsDeleted();
		activity.entries.put(replacement.getLocation(), replacement);
		ILocation parentLoc = entry.getLocation().getParentLocation();
		Entry parentEntry = activity.entries.get(parentLoc);
		if (parentEntry instanceof FolderEntry) {
			((FolderEntry) parentEntry).replaceChild(entry, replacement);
		}
	}

	/**
	 * Works like getFileEntry, except that a staged DeleteEntry is swapped for a new FolderEntry
	 * through replaceDeleteEntry, so delete followed by makeFolder on one path becomes one
	 * replacing entry. Any other staged entry that is not a folder raises IllegalStateException.
	 */
	private FolderEntry getFolderEntry(ILocation location) {
		Activity activity = getCurrentActivity();
		Entry entry = activity.entries.get(location);
		if (entry == null) {
			entry = new FolderEntry(location);
			activity.entries.put(entry.getLocation(), entry);
		} else if (entry instanceof DeleteEntry) {
			DeleteEntry oldEntry = (DeleteEntry) entry;
			entry = new FolderEntry(location);
			replaceDeleteEntry(oldEntry, entry);
		}
		if (!(entry instanceof FolderEntry))
			throw new IllegalStateException("Entry for " + location + " is not folder");
		return (FolderEntry) entry;
	}

	/**
	 * A location with nothing staged gets a new DeleteEntry. An entry that is already staged is
	 * only marked deleted and keeps its type, so create followed by delete stays a single entry.
	 */
	private Entry deleteEntry(ILocation location) {
		Activity activity = getCurrentActivity();
		Entry entry = activity.entries.get(location);
		if (entry == null) {
			entry = new DeleteEntry(location);
			activity.entries.put(entry.getLocation(), entry);
		} else {
			entry.markAsDeleted();
		}
		return entry;
	}

	/**
	 * Answered by LocationCacheContext, which calls existsImpl through cacheCallback on a miss.
	 * SVN errors become DriverException and other exceptions are rethrown unchecked; the final
	 * throw only satisfies the compiler.
	 */
	@Override
	public boolean exists(ILocation location) throws DriverException {
		try {
			return LocationCacheContext.exists(location, cacheCallback);
		} catch (SVNException svne) {
			throw handleSVNException(svne);
		} catch (Exception e) {
			ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
			throw new ThrowableUtils.UnreachableStatementError();
		}
	}

	/**
	 * A location exists when info at its revision returns an entry; without a revision, info reads
	 * HEAD.
	 */
	private boolean existsImpl(ILocation location) throws SVNException {
		try {
			return getSVNRepository().info(getPath(location), getRevision(location)) != null;
		} finally {
			getCurrentActivity().release();
		}
	}

	@Override
	public boolean isFolder(ILocation location) throws DriverException {
		try {
			return LocationCacheContext.isFolder(location, cacheCallback);
		} catch (SVNException svne) {
			throw handleSVNException(svne);
		} catch (Exception e) {
			ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
			throw new ThrowableUtils.UnreachableStatementError();
		}
	}

	private boolean isFolderImpl(ILocation location) {
		return compareNodeEntry(location, SVNNodeKind.DIR);
	}

	@Override
	public boolean isFile(ILocation location) throws DriverException {
		try {
			return LocationCacheContext.isFile(location, cacheCallback);
		} catch (SVNException svne) {
			throw handleSVNException(svne);
		} catch (Exception e) {
			ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
			throw new ThrowableUtils.UnreachableStatementError();
		}
	}

	private boolean isFileImpl(ILocation location) {
		return compareNodeEntry(location, SVNNodeKind.FILE);
	}

	/**
	 * Shared by isFileImpl and isFolderImpl. A missing node gives false for either kind instead of
	 * an error, while SVN failures are converted at once to DriverException.
	 */
	private boolean compareNodeEntry(@NotNull ILocation location, @NotNull SVNNodeKind nodeKind) {
		try {
			SVNDirEntry entry = getSVNRepository().info(getPath(location), getRevision(location));
			return entry != null && entry.getKind() == nodeKind;
		} catch (SVNException e) {
			throw handleSVNException(e);
		} finally {
			getCurrentActivity().release();
		}
	}

	/**
	 * Only stages the folder. The path and its ancestors are dropped from the not-existing cache
	 * so that getChanges asks SVN about them again.
	 */
	@Override
	public void makeFolder(String activityId, ILocation location) throws DriverException {
		getFolderEntry(location).markAsCreated();
		notExistingTargetPathsCache.markExisting(location);
		LocationCacheContext.requestInvalidation(location, false);
	}

	@Override
	public void create(String activityId, ILocation location) throws DriverException {
		getFileEntry(location).markAsCreated();
		LocationCacheContext.requestInvalidation(location, false);
	}

	@Override
	public void delete(String activityId, ILocation location) throws DriverException {
		deleteEntry(location);
		LocationCacheContext.requestInvalidation(location, false);
	}

	@Override
	public void copyFolder(String activityId, ILocation fromLocation, ILocation toLocation, boolean overwirte) throws DriverException {
		getFolderEntry(toLocation).markAsCopy(withRevision(fromLocation), overwirte);
		getFolderEntry(fromLocation); // enforce from entry to be existing
		notExistingTargetPathsCache.markExisting(fromLocation);
		notExistingTargetPathsCache.markExisting(toLocation);
		LocationCacheContext.requestInvalidation(toLocation, false);
	}

	@Override
	public void copyFile(String activityId, ILocation fromLocation, ILocation toLocation, boolean overwrite) throws DriverException {
		getFileEntry(toLocation).markAsCopy(withRevision(fromLocation), overwrite);
		getFileEntry(fromLocation); // enforce from entry to be existing
		LocationCacheContext.requestInvalidation(toLocation, false);
	}

	/**
	 * A copy names its source revision: svnserve refuses a copy from no revision (-1).
	 */
	private ILocation withRevision(ILocation location) throws DriverException {
		// A location without a revision is pinned to the value getLastRevision reports for it,
		// which may cost a repository call.
		return location.hasRevision() ? location : location.setRevision(getLastRevision(location));
	}

	@Override
	public void moveFolder(String activityId, ILocation fromLocation, ILocation toLocation, boolean overwirte) throws DriverException {
		copyFolder(activityId, fromLocation, toLocation, overwirte);
		getFolderEntry(fromLocation).markAsDeletedAfterMove();
		notExistingTargetPathsCache.markExisting(toLocation);
		LocationCacheContext.requestInvalidation(fromLocation, false);
		LocationCacheContext.requestInvalidation(toLocation, false);
	}

	@Override
	public void moveFile(String activityId, ILocation fromLocation, ILocation toLocation, boolean overwrite) throws DriverException {
		copyFile(activityId, fromLocation, toLocation, overwrite);
		getFileEntry(fromLocation).markAsDeletedAfterMove();
		LocationCacheContext.requestInvalidation(fromLocation, false);
		LocationCacheContext.requestInvalidation(toLocation, false);
	}

	@Override
	public List getSubItems(ILocation location, boolean recurse, Boolean foldersOnly) throws DriverException {
		try {
			String path = getPath(location);
			long revision = getRevision(location);
			List content = getFolderContent(location, path, revision, recurse, foldersOnly);
			return content;
		} catch (SVNException e) {
			throw handleSVNException(e);
		} finally {
			getCurrentActivity().release();
		}
	}

	/**
	 * Listings without a revision come from the location cache, and pinned revisions come straight
	 * from getDir. A null child collection, which is how a missing folder comes back, gives an
	 * empty list. Recursive calls pass each child's own location and path with the same revision.
	 */
	private List getFolderContent(ILocation location, String path, long revision, boolean recurse, Boolean foldersOnly) throws SVNException {
		List<ILocation> result = new ArrayList<>();
		Collection<LocationWrapper> children = null;
		try {
			children = revision < 0 ? LocationCacheContext.getSubLocations(location, cacheCallback) : getFolderContent(path, revision);
		} catch (SVNException svne) {
			throw svne;
		} catch (Exception e) {
			ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
		}
		if (children != null) {
			for (LocationWrapper lw : children) {
				if (foldersOnly == null || foldersOnly.booleanValue() == lw.isFolder) {
					result.add(lw.loc);
				}
				if (recurse) {
					if (lw.isFolder) {
						result.addAll(getFolderContent(lw.loc, getPath(lw.loc), revision, recurse, foldersOnly));
					}
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Lists one folder at the given revision. A 404 returns null only while a LocationCacheContext
	 * is in use; otherwise the error is rethrown. Children carry the listing revision, so revision
	 * -1 yields locations without a revision through getLocation.
	 */
	private List<LocationWrapper> getFolderContent(String path, long revision) throws SVNException {
		List<LocationWrapper> result = new ArrayList<>();
		Collection entries;
		try {
			entries = getSVNRepository().getDir(path, revision, (SVNProperties) null, (Collection) null);
		} catch (SVNException svne) {
			if (LocationCacheContext.isInUse() && SVNExceptionUtils.is404(svne)) {
				return null;
			}
			throw svne;
		}
		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			SVNDirEntry entry = (SVNDirEntry) iter.next();
			ILocation entryLocation = getLocation(path, revision).append(entry.getName());
			result.add(new LocationWrapper(entryLocation, entry.getKind() == SVNNodeKind.DIR, entry.getRevision()));
		}
		return result;
	}

	/**
	 * Finds the path a node had at the location's revision when it has since been copied
	 * elsewhere. It walks the log of the current path from HEAD back to that revision with changed
	 * paths. On each entry the tracked path switches to its copy source, and the path held when
	 * the entry for startRev arrives is returned. The result is null when no log entry has exactly
	 * that revision.
	 */
	private String findCorrectPath(ILocation location) throws SVNException {
		SVNRepository repo = getSVNRepository();
		final long startRev = getRevision(location);
		long endRev = repo.getLatestRevision();
		if (endRev - startRev > 1000) {
			log.info("Requesting large log, endRev = " + endRev + " to startRev = " + startRev);
		}
		// One-element arrays let the anonymous handler update values declared in the enclosing
		// method.
		final String[] path = new String[1];
		final long[] count = new long[1];
		final String[] currentPath = new String[] { getPath(location) };
		repo.log(new String[] { getPath(location) }, endRev, startRev, true, false, new ISVNLogEntryHandler() {
			@Override
			public void handleLogEntry(SVNLogEntry entry) {
				count[0]++;
				if (entry.getRevision() == startRev) {
					path[0] = currentPath[0];
				}
				@SuppressWarnings({ "unchecked", "rawtypes" })
				Map changedPaths = entry.getChangedPaths();
				SVNLogEntryPath changedPathEntry = (SVNLogEntryPath) changedPaths.get(currentPath[0]);
				if (changedPathEntry != null) {
					if (changedPathEntry.getCopyPath() != null) {
						currentPath[0] = changedPathEntry.getCopyPath();
					}
				}
				// Progress is logged every 1000 log entries, so very long walks stay visible.
				if (count[0] % 1000 == 0) {
					log.info("Just processing revision " + entry.getRevision());
				}
			}
		});
		if (endRev - startRev > 1000) {
			log.info("Large log request finished");
		}
		return path[0];
	}

	@Override
	public IResourceProperties getResourceProperties(ILocation location) throws DriverException {
		try {
			SVNDirEntry entry = getSVNRepository().info(getPath(location), getRevision(location));
			if (entry == null) {
				String correctPath = null;
				try {
					correctPath = findCorrectPath(location);
				} catch (SVNException e) {
					// ignore
				}
				if (correctPath != null) {
					location = Location.getLocation(location.getRepositoryName(), correctPath, location.getRevision());
					entry = getSVNRepository().info(correctPath, getRevision(location));
				}
				if (entry == null) {
					throw new DriverException(Localization.getString("core.repository.message.locationDoesntExist", new String[] { location.toString() }));
				}
			}
			return getResourceProperties(location, entry);
		} catch (SVNException e) {
			throw handleSVNException(e);
		} finally {
			getCurrentActivity().release();
		}
	}

	/**
	 * Copies the SVN entry's metadata into the result. Directories map to folder and every other
	 * kind to file, and the URI comes from the repository info for the possibly rebuilt location.
	 */
	private IResourceProperties getResourceProperties(ILocation location, SVNDirEntry entry) {
		ResourceProperties result = new ResourceProperties(location);
		result.setAccessibleURI(repoInfo.getAccessibleURLForLocation(location).toString());
		result.setCustomProperties(entry.hasProperties());
		result.setFileSize(entry.getSize());
		result.setLastChangedAuthor(entry.getAuthor());
		result.setLastChangedDate(entry.getDate());
		result.setLastChangedRevision(String.valueOf(entry.getRevision()));
		result.setResourceKind(getKind(entry.getKind()));
		return result;
	}

	private String getKind(SVNNodeKind kind) {
		if (kind == SVNNodeKind.DIR) {
			return "folder";
		} else {
			return "file";
		}
	}

	@Override
	public void setContent(String activityId, ILocation location, InputStream content) throws DriverException {
		FileEntry fileEntry = getFileEntry(location.removeRevision());
		fileEntry.setContent(content);
		if (location.hasRevision()) {
			fileEntry.setRevision(getRevision(location));
		}
		LocationCacheContext.requestInvalidation(location, true);
	}

	@Override
	public InputStream getContent(ILocation loc) throws DriverException {
		try {
			long rev = getRevision(loc);
			byte[] content = rev < 0 ? LocationCacheContext.getContent(loc, cacheCallback) : getContentImpl(loc, false);
			return content != null ? new ByteArrayInputStream(content) : null;
		} catch (SVNException svne) {
			throw handleSVNException(svne);
		} catch (Exception e) {
			ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
			throw new ThrowableUtils.UnreachableStatementError();
		}
	}

	private byte[] getContentImpl(ILocation loc, boolean ignore404) throws SVNException {
		String path = getPath(loc);
		long rev = getRevision(loc);
		// dirty hack to get file from particular revision
		if (rev == -1) {
			rev = -2L;
		} else if (rev > 0 && isWebDAVProtocol()) {
			path = SVN_BASELINE_COLLECTION_PREFIX + rev + (path.startsWith("/") ? "" : "/") + path;
			rev = -2L;
		}

		if (isKnownNotExisting(loc)) {
			return new byte[0];
		}

		if (isSvnProtocol() && !SKIP_FOLDER_CHECK_WITH_SVN_PROTOCOL && !isKnownFile(loc) && isFolderImpl(loc)) {
			return new byte[0];
		}

		return getContentImpl(path, rev, true, ignore404);
	}

	private boolean isKnownFile(@NotNull ILocation loc) {
		return LocationCacheContext.isKnownFile(loc);
	}

	private boolean isKnownNotExisting(@NotNull ILocation loc) {
		return LocationCacheContext.isKnownNotExisting(loc);
	}

	/**
	 * Reads the whole file into memory. With ignore404, a 404 returns null. Over non-http
	 * protocols FS_NOT_FILE gives an empty array. Any other error is rethrown.
	 */
	private byte[] getContentImpl(String path, long rev, boolean allowRedirectRetry, boolean ignore404) throws SVNException {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			getSVNRepository().getFile(path, rev, (SVNProperties) null, outputStream);
			return outputStream.toByteArray();
		} catch (SVNException svne) {
			if (ignore404 && SVNExceptionUtils.is404(svne)) {
				return null;
			}
			// check if we got 301 - then this file is a folder. add the ending slash
			if (allowRedirectRetry) {
				SVNErrorMessage mess = SVNExceptionUtils.getRootErrorMessage(svne);
				if (SVNErrorCode.RA_DAV_REQUEST_FAILED.equals(mess.getErrorCode())) {
					if (mess.getMessage().indexOf("301") >= 0) {
						// retry only for paths that change when URI-encoded
						if (!path.endsWith("/") && !path.equals(SVNEncodingUtil.uriEncode(path))) {
							// allowRedirectRetry is false on the retry, so the extra slashes are
							// added at most once.
							path += "///";
							return getContentImpl(path, rev, false, ignore404);
						}
					}
				}
			}
			if (!isWebDAVProtocol()) {
				if (svne.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FILE) {
					return new byte[0];
				}
			}
			throw svne;
		} finally {
			getCurrentActivity().release();
		}
	}

	private boolean isWebDAVProtocol() {
		// True only when the URL of the current session uses http or https.
		String protocol = getProtocol(getSVNRepository());
		if (!"http".equals(protocol) && !"https".equals(protocol)) {
			return false;
		}
		return true;
	}

	private boolean isSvnProtocol() {
		return "svn".equals(getProtocol(getSVNRepository()));
	}

	private static String getProtocol(SVNRepository svnRepository) {
		return svnRepository.getLocation().getProtocol();
	}

	@Override
	public List getRevisionsMetaData(ILocation location, String toRevision) throws DriverException {
		assert location == null || location.hasRevision();
		try {
			List result = new ArrayList();
			SVNRepository repo = getSVNRepository();
			long endRev;
			if (toRevision != null) {
				endRev = Long.parseLong(toRevision);
			} else {
				endRev = repo.getLatestRevision();
			}
			long startRev = location != null ? getRevision(location) : endRev;
			String[] paths = location != null ? new String[] { getPath(location) } : StringUtils.EMPTY_STRING_ARRAY;
			@SuppressWarnings("unchecked")
			Collection<SVNLogEntry> entries = repo.log(paths, (Collection) null, startRev, endRev, false, false);
			for (Iterator iter = entries.iterator(); iter.hasNext();) {
				SVNLogEntry entry = (SVNLogEntry) iter.next();
				result.add(getRevMetadata(entry));
			}
			return result;
		} catch (SVNException e) {
			throw handleSVNException(e);
		} finally {
			getCurrentActivity().release();
		}
	}

	@Override
	public List getRevisionLocationChanges(ILocation location, String toRevision) throws DriverException {
		assert location == null || location.hasRevision();
		try {
			SVNRepository repo = getSVNRepository();
			long endRev;
			if (toRevision != null) {
				endRev = Long.parseLong(toRevision);
			} else {
				endRev = repo.getLatestRevision();
			}
			long startRev = location != null ? getRevision(location) : endRev;
			List<SVNLogEntry> entries = new ArrayList<>();
			String[] paths = location != null ? new String[] { getPath(location) } : StringUtils.EMPTY_STRING_ARRAY;
			repo.log(paths, entries, startRev, endRev, true, false);
			return getRevisionLocationChanges(location, entries);
		} catch (SVNException e) {
			throw handleSVNException(e);
		} finally {
			getCurrentActivity().release();
		}
	}

	/**
	 * Walks the entries newest first, following the location back across copies and moves. Once a
	 * change shows the path was copied or moved, older entries are matched against the source
	 * location. A revision that does not touch the tracked path contributes a null path entry,
	 * which becomes empty metadata. Each result is inserted at index 0, so the list ends oldest
	 * first. The caller's list is reversed in place.
	 */
	private List<IExtendedRevisionMetaData> getRevisionLocationChanges(ILocation loc, List<SVNLogEntry> entries) {
		List<IExtendedRevisionMetaData> result = new ArrayList<>(entries.size());
		// must be descending order
		Collections.reverse(entries);
		for (Iterator<SVNLogEntry> iter = entries.iterator(); iter.hasNext();) {
			SVNLogEntry entry = iter.next();
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Map<String, SVNLogEntryPath> changedPaths = entry.getChangedPaths();
			Collection ourPaths = loc != null ? Collections.singleton(changedPaths.get(getPath(loc))) : changedPaths.values();
			for (Iterator i = ourPaths.iterator(); i.hasNext();) {
				SVNLogEntryPath pathEntry = (SVNLogEntryPath) i.next();
				ILocationChangeMetaData lcmd = getLocMetadata(pathEntry, entry.getRevision());
				result.add(0, new ExtendedRevisionMetaData(getRevMetadata(entry), lcmd));
				if (loc != null) {
					if (lcmd.isCopied() || lcmd.isMoved()) {
						// keep tracking changes in the origin location
						loc = lcmd.getChangeLocationFrom();
					}
				}
			}
		}
		return result;
	}

	/**
	 * The revision number becomes the string id of the metadata, next to the author, the message
	 * and the copied date.
	 */
	private IRevisionMetaData getRevMetadata(SVNLogEntry entry) {
		Date d = entry.getDate();
		if (d != null) {
			// copy into a plain java.util.Date
			d = new Date(d.getTime());
		}
		return new RevisionMetaData(String.valueOf(entry.getRevision()), entry.getAuthor(), entry.getMessage(), d);
	}

	/**
	 * Maps SVN change letters. M is modified, A is added (copied when it has a copy source,
	 * created otherwise), D is removed, and R is removed plus copied or created. Any other letter,
	 * or a null entry, gives metadata with no flags set.
	 */
	private ILocationChangeMetaData getLocMetadata(SVNLogEntryPath entry, long rev) {
		LocationChangeMetaData data = new LocationChangeMetaData();
		if (entry != null) {
			char type = entry.getType();

			if ('M' == type) {
				data.setToLoc(getLocation(entry.getPath(), rev));
				data.setModified(true);
			} else if ('A' == type) {
				data.setToLoc(getLocation(entry.getPath(), rev));
				if (entry.getCopyPath() != null) {
					data.setCopied(true);
					data.setFromLoc(getLocation(entry.getCopyPath(), entry.getCopyRevision()));
				} else {
					data.setCreated(true);
				}
			} else if ('D' == type) {
				data.setToLoc(getLocation(entry.getPath(), rev));
				data.setRemoved(true);
			} else if ('R' == type) {
				data.setRemoved(true);
				data.setToLoc(getLocation(entry.getPath(), rev));
				if (entry.getCopyPath() != null) {
					data.setCopied(true);
					data.setFromLoc(getLocation(entry.getCopyPath(), entry.getCopyRevision()));
				} else {
					data.setCreated(true);
				}
			}
		}
		return data;
	}

	/**
	 * Puts changes that are not removals before removals. Collections.sort is stable, so each
	 * group keeps its order: [D a, A b] becomes [A b, D a].
	 */
	private static final Comparator<ILocationChangeMetaData> comp = new Comparator<ILocationChangeMetaData>() {
		@Override
		public int compare(ILocationChangeMetaData o1, ILocationChangeMetaData o2) {
			int n1 = o1.isRemoved() ? 1 : 0;
			int n2 = o2.isRemoved() ? 1 : 0;
			return n1 - n2;
		}
	};

	/**
	 * Builds one metadata item per changed path of a revision, with removals sorted last.
	 */
	private List<ILocationChangeMetaData> getLocsMetadata(Collection entries, long rev) {
		List<ILocationChangeMetaData> result = new ArrayList<>(entries.size());
		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			result.add(getLocMetadata((SVNLogEntryPath) iter.next(), rev));
		}
		Collections.sort(result, comp);
		return result;
	}

	@Override
	public Map getChanges(Collection locations, String startState, String endState) throws DriverException {
		try {
			Map result = new LinkedHashMap();
			long startRev = 0;
			if (startState != null) {
				// startState is exclusive: state 5 starts the range at revision 6.
				startRev = Long.parseLong(startState) + 1;
			}
			SVNRepository repo = getSVNRepository();
			long endRev;
			if (endState != null) {
				endRev = Long.parseLong(endState);
			} else {
				endRev = repo.getLatestRevision();
			}

			// For example, states 7 and 7 give startRev 8 and endRev 7, so startRev drops back to
			// 7 and revision 7 alone is read.
			if (startRev - 1 == endRev) {
				// start and end state are the same revision
				startRev--;
			}

			if (startRev <= endRev) {
				if (!locations.isEmpty()) {
					LinkedHashSet<String> targetsPaths = new LinkedHashSet<>(locations.size());
					for (Iterator iter = locations.iterator(); iter.hasNext();) {
						ILocation loc = (ILocation) iter.next();
						targetsPaths.add(getPath(loc));
					}

					if (endRev - startRev > 1000) {
						log.info("Requesting large log, endrevRev=" + endRev + " to startRev = " + startRev);
					}

					// The log is requested from endRev down to startRev, and addFirst undoes that,
					// so one request leaves entries oldest first. With requests per path, each
					// later path's block is put in front of the earlier ones.
					final LinkedList<SVNLogEntry> entries = new LinkedList<>();
					// Only the batched request checks changed paths against the not-existing
					// cache; the check is switched off before the requests per path.
					final boolean[] checkPathsRef = new boolean[] { true };
					ISVNLogEntryHandler handler = new ISVNLogEntryHandler() {
						@Override
						public void handleLogEntry(SVNLogEntry entry) throws SVNException {
							if (checkPathsRef[0]) {
								checkPaths(entry);
							}

							entries.addFirst(entry);
							if (entries.size() % 1000 == 0) {
								log.info("Just processing revision " + entry.getRevision());
							}
						}

						// A logged change under a path cached as not existing shows that the cache
						// is stale. Throwing a path-not-found SVN error aborts the batched log
						// call, as the log message states.
						private void checkPaths(SVNLogEntry entry) throws SVNException {
							for (String notExisting : notExistingTargetPathsCache.values()) {
								for (SVNLogEntryPath path : entry.getChangedPaths().values()) {
									checkStartsWith(path.getPath(), notExisting);
									checkStartsWith(path.getCopyPath(), notExisting);
								}
							}
						}

						private void checkStartsWith(String path, String notExisting) throws SVNException {
							if (path != null && path.startsWith(notExisting)) {
								log.info(String.format("notExistingTargetPathsCache: path '%s' starts with not existing path '%s', forcing pathsOneByOne", path, notExisting));
								throw new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_DAV_PATH_NOT_FOUND));
							}
						}
					};

					// Stays true unless the batched call succeeds. When every target is cached as
					// missing, no batch is sent and all paths are retried one by one.
					boolean pathsOneByOne = true;
					if (OPTIMIZE_FOR_SPEED) {
						// don't make svn call for not existing paths
						Set<String> existingTargetPaths = (Set<String>) targetsPaths.clone();
						existingTargetPaths.removeAll(notExistingTargetPathsCache.values());

						if (!existingTargetPaths.isEmpty()) {
							try {
								repo.log(existingTargetPaths.toArray(new String[existingTargetPaths.size()]), endRev, startRev, true, false, handler);
								pathsOneByOne = false;
							} catch (SVNException svne) {
								if (!SVNExceptionUtils.is404(svne)) {
									throw svne;
								} else {
									// something went wrong, let's check one by one
									notExistingTargetPathsCache.clear();
								}
							}
						}
					}

					if (pathsOneByOne) {
						checkPathsRef[0] = false;
						// With one request per path, a 404 only skips that path and, in speed
						// mode, caches it as not existing.
						for (String path : targetsPaths) {
							try {
								repo.log(new String[] { path }, endRev, startRev, true, false, handler);
							} catch (SVNException svne) {
								if (!SVNExceptionUtils.is404(svne)) {
									throw svne;
								} else {
									if (OPTIMIZE_FOR_SPEED) {
										log.info(String.format("notExistingTargetPathsCache: caching not existing path '%s'", path));
										notExistingTargetPathsCache.add(path);
									}
								}
							}
						}
					}

					// The set drops log entries equal to ones already seen, which can arise when
					// paths share revisions or when an aborted batch is followed by requests per
					// path.
					LinkedHashSet entriesSet = new LinkedHashSet(entries);
					for (Iterator i = entriesSet.iterator(); i.hasNext();) {
						SVNLogEntry entry = (SVNLogEntry) i.next();
						IRevisionMetaData revMetadata = getRevMetadata(entry);
						List locMetadata = getLocsMetadata(entry.getChangedPaths().values(), entry.getRevision());
						List resMetaData = (List) result.get(revMetadata);
						if (resMetaData != null) {
							resMetaData.addAll(locMetadata);
						} else {
							result.put(revMetadata, locMetadata);
						}
					}
					entries.clear();
					entriesSet.clear();

					if (endRev - startRev > 1000) {
						log.info("Large log request finished");
					}

					// With several locations the blocks per path interleave, so the keys are
					// sorted by their natural ordering before the result is returned.
					if (locations.size() > 1) {
						Map sortedResult = new LinkedHashMap();
						List revs = new ArrayList(result.keySet());
						Collections.sort(revs);
						for (int index = 0, size = revs.size(); index < size; index++) {
							Object key = revs.get(index);
							sortedResult.put(key, result.get(key));
						}
						return sortedResult;
					}
					return result;
				}
			}
			// Reached when the range is empty or no locations were given.
			return Collections.EMPTY_MAP;
		} catch (SVNException e) {
			throw handleSVNException(e);
		} catch (NumberFormatException e) {
			throw new DriverException(e);
		} finally {
			getCurrentActivity().release();
		}
	}

	@Override
	public @NotNull Iterator<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>> iterateChanges(Collection<ILocation> locations, String startState,
			String endState) throws DriverException {
		if (ITERATE_CHANGES_CHUNK_SIZE < 1) {
			return getChanges(locations, startState, endState).entrySet().iterator();
		}
		try {
			if (locations.isEmpty()) {
				return Collections.<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>>emptyIterator();
			}
			long startRev = 0;
			if (startState != null) {
				startRev = Long.parseLong(startState) + 1;
			}
			SVNRepository repo = getSVNRepository();
			long endRev;
			if (endState != null) {
				endRev = Long.parseLong(endState);
			} else {
				endRev = repo.getLatestRevision();
			}

			if (startRev - 1 == endRev) {
				// start and end state are the same revision
				startRev--;
			}
			if (startRev > endRev) {
				return Collections.emptyIterator();
			}
			boolean large = endRev - startRev > 1000;
			final int[] counterRef = new int[1];
			final long min = startRev, max = endRev;
			return new CollectionsUtil.ReadOnlyIterator<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>>() {

				// end starts one below the first revision, so the first nextChunk begins exactly
				// at min.
				private @NotNull Iterator<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>> inner = Collections.emptyIterator();
				private long start = 0L;
				private long end = min - 1L;

				@Override
				public boolean hasNext() {
					if (inner.hasNext() == false) {

						// start is still 0 before the first chunk has been fetched, so the start
						// of a large iteration is logged once.
						if (start == 0 && large) {
							log.info("Iterating large repo log, from startRev " + min + " to endRev " + max);
						}

						// have complete chunk processed, next
						boolean next = nextChunk();

						if (!next && large) {
							log.info("Iterating large repo log finished");
						}
						return next;
					} else {
						return true;
					}
				}

				// Moves chunk by chunk, skipping chunks without matching revisions, until a chunk
				// has entries or max is passed. With min 1, max 250 and chunk size 100, it reads
				// 1-100, 101-200 and 201-250.
				private boolean nextChunk() {
					boolean next = false;
					do {
						this.start = end + 1L;
						this.end = Math.min(start + ITERATE_CHANGES_CHUNK_SIZE - 1L, max);
						this.inner = iterateChanges(repo, locations, start, end, counterRef);
						next = inner.hasNext();
					} while (!next && this.end < max);
					return next;
				}

				@Override
				public @NotNull Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>> next() {
					return inner.next();
				}
			};
		} catch (SVNException e) {
			throw handleSVNException(e);
		} catch (NumberFormatException e) {
			throw new DriverException(e);
		}

	}

	/**
	 * Fetches one chunk eagerly into two parallel lists. Only locations that exist at the chunk's
	 * end revision are logged. A 404 from the log is tolerated and keeps whatever was collected.
	 * The log runs upward from startRev, and the returned iterator walks both lists in step.
	 */
	private Iterator<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>> iterateChanges(SVNRepository repo, Collection<ILocation> locations, long startRev,
			long endRev, final int[] counterRef) throws DriverException {
		try {
			if (startRev > endRev) {
				return Collections.emptyIterator();
			}
			Set<String> targetsPaths = new LinkedHashSet<>(locations.size());
			for (ILocation loc : locations) {
				// Existence is checked at endRev, so a path created in the middle of the chunk is
				// still included.
				if (existsImpl(loc.setRevision(String.valueOf(endRev)))) {
					targetsPaths.add(getPath(loc));
				}
			}
			if (targetsPaths.isEmpty()) {
				return Collections.emptyIterator();
			}
			final List<IRevisionMetaData> revMetas = new ArrayList<>();
			final List<Collection<ILocationChangeMetaData>> locMetas = new ArrayList<>();
			ISVNLogEntryHandler handler = new ISVNLogEntryHandler() {
				@Override
				public void handleLogEntry(SVNLogEntry entry) {
					revMetas.add(getRevMetadata(entry));
					locMetas.add(getLocsMetadata(entry.getChangedPaths().values(), entry.getRevision()));
					// counterRef is shared across chunks, so progress is logged against the total
					// count of entries, not the count per chunk.
					if (++counterRef[0] % 1000 == 0) {
						log.info("Just processing revision " + entry.getRevision());
					}
				}
			};
			try {
				repo.log(targetsPaths.toArray(StringUtils.EMPTY_STRING_ARRAY), startRev, endRev, true, false, handler);
			} catch (SVNException svne) {
				if (!SVNExceptionUtils.is404(svne)) {
					throw svne;
				}
			}

			return new CollectionsUtil.ReadOnlyIterator<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>>() {
				private int cursor = 0;

				@Override
				public boolean hasNext() {
					if (cursor < revMetas.size()) {
						return true;
					}
					return false;
				}

				@Override
				public Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>> next() {

					// Key and value are read at the current cursor when the entry is built, before
					// the cursor moves on.
					Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>> e = new CollectionsUtil.ReadOnlyMapEntry<IRevisionMetaData, Collection<ILocationChangeMetaData>>() {

						private final @NotNull IRevisionMetaData key;
						private final @NotNull Collection<ILocationChangeMetaData> value;
						{
							key = revMetas.get(cursor);
							value = locMetas.get(cursor);
						}

						@Override
						public @NotNull IRevisionMetaData getKey() {
							return key;
						}

						@Override
						public @NotNull Collection<ILocationChangeMetaData> getValue() {
							return value;
						}

					};

					cursor++;
					return e;
				}

			};

		} catch (SVNException e) {
			throw handleSVNException(e);
		} finally {
			getCurrentActivity().release();
		}
	}

	@Override
	public void setCustomFileProperty(String activityId, ILocation location, String name, String value) throws DriverException {
		getFileEntry(location).addPropertyToSet(name, value);
	}

	@Override
	public void setCustomFolderProperty(String activityId, ILocation location, String name, String value) throws DriverException {
		getFolderEntry(location).addPropertyToSet(name, value);
	}

	@Override
	public String getCustomProperty(ILocation location, String name) throws DriverException {
		Map properties = getCustomProperties(location);
		return (String) properties.get(name);
	}

	@Override
	public Map getCustomProperties(ILocation location) throws DriverException {
		try {
			SVNProperties props = new SVNProperties();
			if (isFolder(location)) {
				getSVNRepository().getDir(getPath(location), getRevision(location), props, (ISVNDirEntryHandler) null);
			} else {
				getSVNRepository().getFile(getPath(location), getRevision(location), props, null);
			}
			props = props.getRegularProperties();
			Map result = new HashMap();
			for (Iterator iter = props.nameSet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				SVNPropertyValue svnPropertyValue = props.getSVNPropertyValue(key);
				result.put(key, SVNPropertyValue.getPropertyAsString(svnPropertyValue));
			}
			return result;
		} catch (SVNException e) {
			throw new DriverException(e);
		}
	}

	@Override
	public void removeCustomFileProperty(String activityId, ILocation location, String name) throws DriverException {
		setCustomFileProperty(activityId, location, name, null);
	}

	@Override
	public void removeCustomFolderProperty(String activityId, ILocation location, String name) throws DriverException {
		setCustomFolderProperty(activityId, location, name, null);
	}

	@Override
	public String getLastRevision(ILocation loc) throws DriverException {
		try {
			return String.valueOf(loc != null && loc.hasRevision() ? getLastRevisionImpl(loc) : LocationCacheContext.getLatestRevision(loc, cacheCallback));
		} catch (SVNException svne) {
			throw handleSVNException(svne);
		} catch (Exception e) {
			ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
			throw new ThrowableUtils.UnreachableStatementError();
		}
	}

	/**
	 * For null or the root location, the result is HEAD. Otherwise it is the node's last changed
	 * revision at its revision (HEAD when it has none), falling back to HEAD when the node is
	 * missing.
	 */
	private long getLastRevisionImpl(ILocation loc) throws SVNException {
		try {
			long revision;
			if (loc == null || loc.getComponentCount() == 0) {
				revision = getSVNRepository().getLatestRevision();
			} else {
				long rev = loc.getRevision() == null ? -1 : Long.parseLong(loc.getRevision());
				SVNDirEntry entry = getSVNRepository().info(getPath(loc), rev);
				revision = entry != null ? entry.getRevision() : getSVNRepository().getLatestRevision();
			}
			return revision;
		} finally {
			getCurrentActivity().release();
		}
	}

	@Override
	public String startActivity(String logEntry) throws DriverException {
		Activity activity = getCurrentActivity();
		activity.logRecord = logEntry;
		try {
			return getSVNRepository(true).getRepositoryUUID(true);
		} catch (SVNException e) {
			throw handleSVNException(e);
		} finally {
			getCurrentActivity().release();
		}
	}

	/**
	 * Stages or reuses the folder entry of the parent, without revision, and links the given entry
	 * under it as a child.
	 */
	private FolderEntry getParentEntry(Entry entry) {
		ILocation parentLoc = entry.getLocation().getParentLocation().removeRevision();
		FolderEntry parentEntry = getFolderEntry(parentLoc);
		parentEntry.addChild(entry);
		return parentEntry;
	}

	/**
	 * Climbs from entry through staged parents until it reaches root's location, ignoring
	 * revisions, and returns the entry there. Root must be the same location as entry or one of
	 * its ancestors.
	 */
	private Entry createDirectEntryPath(Entry root, Entry entry) {
		while (!root.getLocation().removeRevision().equals(entry.getLocation().removeRevision())) {
			entry = getParentEntry(entry);
		}
		return entry;
	}

	/**
	 * Returns a common ancestor entry with both entries linked beneath it. If one lies under the
	 * other, it climbs from the lower one; otherwise it moves e1 up one level and tries again. For
	 * /a/b and /a/c, neither contains the other, so /a is tried; it contains /a/c, and /a/c is
	 * linked under /a.
	 */
	private Entry createEntryPath(Entry e1, Entry e2) {
		if (e2.getLocation().hasRootLocation(e1.getLocation())) {
			return createDirectEntryPath(e1, e2);
		}
		if (e1.getLocation().hasRootLocation(e2.getLocation())) {
			return createDirectEntryPath(e2, e1);
		}
		return createEntryPath(getParentEntry(e1), e2);
	}

	/**
	 * The commit is rooted at a folder whose modification type is NONE or CHANGE. For a file, or a
	 * folder with any other modification type, its parent folder is staged and used as the edit
	 * root instead.
	 */
	private FolderEntry getRealRootEntry(Entry entry) {
		if (entry instanceof FolderEntry) {
			FolderEntry folderEntry = (FolderEntry) entry;
			if (folderEntry.isRootFolder()) {
				return folderEntry;
			}
			if (folderEntry.getModificationType() == Entry.ModificationType.NONE || folderEntry.getModificationType() == Entry.ModificationType.CHANGE) {
				folderEntry.markAsRootFolder();
				return folderEntry;
			}
		}
		FolderEntry realRootEntry = getParentEntry(entry);
		realRootEntry.markAsRootFolder();
		return realRootEntry;
	}

	/**
	 * Commits the current activity, holding the commit lock if one is configured.
	 *
	 * @throws DriverException
	 *             if error occurs
	 */
	@Override
	public String endActivity(String activityId) throws DriverException {
		// Paired with after in the finally block, so TxLogger's begin and end calls stay balanced
		// even when the commit fails.
		before("endActivity");

		if (commitLock != null) {
			commitLock.lock();
		}

		try {
			return endActivityImpl(activityId);

		} finally {
			if (commitLock != null) {
				commitLock.unlock();
			}
			after("endActivity");
		}
	}

	/**
	 * Builds the entry tree once, then loops. Each attempt opens a commit session, points it at
	 * the root entry's URL, replays the tree through the commit editor and returns the new
	 * revision from closeEdit; the editor is opened and closed even with nothing to commit. An SVN
	 * failure aborts the edit, then either restarts or is converted and thrown. The Activity is
	 * reset after the final attempt, but kept across restarts so the staged entries can be
	 * replayed.
	 */
	public String endActivityImpl(String activityId) throws DriverException {
		if (log.isDebugEnabled()) {
			log.debug("endActivity: START activityId=" + activityId);
		}
		Activity activity = getCurrentActivity();
		FolderEntry rootEntry = buildTreeOfEntries(activity);
		boolean hasChangesForCommit = rootEntry.hasChangesForCommit();
		for (int iteration = 1;; iteration++) {
			boolean shouldRestart = false;
			ISVNEditor editor = null;
			try {
				MeasureTime mt = null;
				if (log.isDebugEnabled()) {
					mt = new MeasureTime();
				}
				SVNRepository repo = getSVNRepository(true);
				SVNURL url = getSVNURL(repo, rootEntry.getLocation());
				if (log.isDebugEnabled()) {
					log.debug("endActivity: URL: " + url);
				}
				// The commit editor works relative to the session's location, so the session is
				// moved to the root entry's folder before the editor is obtained.
				repo.setLocation(url, false);
				editor = getDecoratedSVNEditor(repo.getCommitEditor(activity.logRecord, null));
				if (log.isDebugEnabled()) {
					log.debug("endActivity: is something to commit?");
				}
				if (hasChangesForCommit) {
					if (log.isDebugEnabled()) {
						log.debug("endActivity: will commit!");
					}
					rootEntry.commit(editor, rootEntry.getLocation());
				}
				SVNCommitInfo info = editor.closeEdit();
				String revision = String.valueOf(info.getNewRevision());
				if (log.isDebugEnabled()) {
					log.debug("revision " + revision + " committed in " + mt);
				}
				return revision;
			} catch (SVNException | WrappedSVNException e) {
				// A WrappedSVNException can carry a location; a plain SVNException is wrapped
				// before conversion.
				SVNException svnEx = e instanceof WrappedSVNException ? ((WrappedSVNException) e).getSVNException() : (SVNException) e;
				shouldRestart = checkRestart(iteration, svnEx);
				try {
					if (editor != null) {
						editor.abortEdit();
					}
				} catch (SVNException ex) {
					log.error("Error occured while aborting SVN edit: " + ex.getLocalizedMessage(), ex);
				}
				if (!shouldRestart) {
					WrappedSVNException wrapped = e instanceof WrappedSVNException ? (WrappedSVNException) e : new WrappedSVNException((SVNException) e);
					throw handleSVNException(wrapped);
				}
			} catch (RuntimeException ex) {
				// Logged and rethrown without a restart; the finally block still resets the
				// Activity.
				log.error(ex.getMessage(), ex);
				throw ex;
			} finally {
				if (!shouldRestart) {
					activity.reset();
				}
				if (log.isDebugEnabled()) {
					log.debug("endActivity: END activityId=" + activityId + ", iteration " + iteration);
				}
			}
		}
	}

	/**
	 * Joins all staged entries into one tree. Starting from the first map value, each next entry,
	 * or the replacement of a replaced deletion, is joined to the running root by createEntryPath,
	 * which may stage extra parent folders. The loop iterates a copy of the values because those
	 * parents are added to activity.entries while it runs. An Activity with nothing staged fails
	 * with NoSuchElementException.
	 */
	@NotNull
	private FolderEntry buildTreeOfEntries(@NotNull Activity activity) {
		if (log.isDebugEnabled()) {
			log.debug("endActivity: entries START\n" + activity.entries.values() + "\nentries END");
		}
		// build tree of entries
		Iterator<Entry> entryIter = new ArrayList<>(activity.entries.values()).iterator();
		Entry rootEntry = entryIter.next();
		while (entryIter.hasNext()) {
			Entry currentEntry = entryIter.next();
			// is new Entry
			if (currentEntry instanceof DeleteEntry) {
				Entry replacement = ((DeleteEntry) currentEntry).getReplacement();
				if (replacement != null) {
					currentEntry = replacement;
				}
			}
			rootEntry = createEntryPath(rootEntry, currentEntry);
		}
		FolderEntry realRootEntry = getRealRootEntry(rootEntry);
		if (log.isDebugEnabled()) {
			log.debug("endActivity: realRootEntry START\n" + realRootEntry + "\nrealRootEntry END");
		}
		return realRootEntry;
	}

	/**
	 * With COMMIT_RESTART_LIMIT 3, attempts 1 and 2 restart and attempt 3 gives up. At DEBUG the
	 * stack trace is logged with the message; otherwise only an INFO line is written.
	 */
	private boolean checkRestart(int iteration, @NotNull SVNException svnEx) {
		if (!needsRestart(svnEx)) {
			return false;
		}
		Level level = Level.DEBUG;
		Throwable t = svnEx;
		if (!log.isDebugEnabled()) {
			level = Level.INFO;
			t = null;
		}
		if (iteration >= COMMIT_RESTART_LIMIT) {
			log.log(level, "Commit restarted too many times (" + iteration + " attempts)", t);
			return false;
		}
		log.log(level, "Commit will be restarted (attempt #" + iteration + ")", t);
		return true;
	}

	/**
	 * Follows the error chain through child messages; only the two listed numeric codes lead to a
	 * restart.
	 */
	private boolean needsRestart(@NotNull SVNException e) {
		// retry commit if any error message in the chain has one of these codes
		for (SVNErrorMessage errorMessage = e.getErrorMessage(); errorMessage != null; errorMessage = errorMessage.getChildErrorMessage()) {
			int code = errorMessage.getErrorCode().getCode();
			if (code == 160024 || code == 190003) {
				return true;
			}
		}
		return false;
	}

	/**
	 * At DEBUG only, the editor is wrapped in a proxy that logs every call with its arguments. The
	 * target's exception is unwrapped, so callers see the original SVNException instead of
	 * InvocationTargetException.
	 */
	private ISVNEditor getDecoratedSVNEditor(final ISVNEditor editor) {
		if (!log.isDebugEnabled()) {
			return editor;
		}
		return (ISVNEditor) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class[] { ISVNEditor.class }, new InvocationHandler() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				log.debug(method + ": " + (args != null ? Arrays.asList(args) : ""));
				try {
					return method.invoke(editor, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});

	}

	/**
	 * Convenience overload for a bare SVNException, which carries no location.
	 */
	@NotNull
	static DriverException handleSVNException(@NotNull SVNException svnException) {
		return handleSVNException(new WrappedSVNException(svnException));
	}

	/**
	 * Builds the DriverException for an SVN error. The message comes from the key error.svn plus
	 * the numeric code when it exists, so code 123 would look up error.svn.123. It is overridden
	 * for 423 Locked and for cancellation, and falls back to the code's text. Not-found,
	 * missing-revision and conflict errors skip the error log. Authorization failures and
	 * conflicts get driver error codes, and the wrapper's location is attached.
	 */
	static DriverException handleSVNException(WrappedSVNException wrapped) {
		SVNException e = wrapped.getSVNException();
		ILocation location = wrapped.getLocation();
		SVNErrorMessage errorMessage = e.getErrorMessage();
		SVNErrorCode code = errorMessage.getErrorCode();
		SVNErrorMessage childErrorMessage = e.getErrorMessage().getChildErrorMessage();
		String key = "error.svn." + code.getCode();
		String message = Localization.keyExists(key) ? Localization.getString(key) : null;
		boolean doNotLogError = false;
		if (SVNErrorCode.RA_DAV_PATH_NOT_FOUND.equals(code)) {
			doNotLogError = true;
		} else if (childErrorMessage != null && SVNErrorCode.RA_DAV_PATH_NOT_FOUND.equals(childErrorMessage.getErrorCode())) {
			doNotLogError = true;
		}
		if (SVNErrorCode.FS_NOT_FOUND.equals(code)) {
			doNotLogError = true;
		} else if (childErrorMessage != null && SVNErrorCode.FS_NOT_FOUND.equals(childErrorMessage.getErrorCode())) {
			doNotLogError = true;
		}

		if (SVNErrorCode.FS_NO_SUCH_REVISION.equals(code)) {
			doNotLogError = true;
		}

		if (errorMessage.toString().contains("423 Locked")) {
			message = Localization.getString("error.svn.locked");
		}

		if (e instanceof SVNCancelException) {
			message = Localization.getString("error.svn.canceledAuth");
		}

		DriverException.ErrorCode driverErrorCode = null;
		if (SVNErrorCode.RA_NOT_AUTHORIZED.equals(code)) {
			driverErrorCode = DriverException.ErrorCode.AUTHORIZATION_FAILED;
		} else if (SVNErrorCode.FS_CONFLICT.equals(code)) {
			driverErrorCode = DriverException.ErrorCode.CONFLICT;
			doNotLogError = true;
		}

		if (!doNotLogError) {
			// The current subject is looked up only when the platform is initialized, so errors
			// raised earlier are logged without it.
			Subject subj = PlatformContext.isInitialized() ? ((ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class)).getCurrentSubject()
					: null;
			log.error("Exception occurred from SVN, subj= " + subj + (message != null ? ", message=" + message : "" ), e);
		}
		return new DriverException(message != null ? message : code.toString(), e, driverErrorCode, location);
	}

	@Override
	public String getFirstRevision(ILocation loc) throws DriverException {
		return "0";
	}

	private String getPath(ILocation location) {
		return location.getLocationPath();
	}

	/**
	 * Parses the revision string of the location. Without a revision it returns
	 * SVNRepository.INVALID_REVISION (-1), which SVNKit calls such as info and getFile treat as
	 * HEAD. A non-numeric revision throws NumberFormatException.
	 */
	private long getRevision(ILocation location) {
		if (location.hasRevision()) {
			String revision = location.getRevision();
			return Long.parseLong(revision);
		}
		return SVNRepository.INVALID_REVISION;
	}

	/**
	 * Builds a location in this repository; revision -1 gives a location without a revision.
	 */
	private ILocation getLocation(String path, long revision) {
		if (revision == SVNRepository.INVALID_REVISION) {
			return Location.getLocationWithRepository(repoInfo.getRepositoryName(), path);
		}
		return Location.getLocationWithRepositoryAndRevision(repoInfo.getRepositoryName(), path, String.valueOf(revision));
	}

	@Override
	public String getRepositoryState(Date date) throws DriverException {
		try {
			long revision = getSVNRepository().getDatedRevision(date);
			return String.valueOf(revision);
		} catch (SVNException e) {
			throw handleSVNException(e);
		} finally {
			getCurrentActivity().release();
		}
	}

	@Override
	public String getPreviousState(String state) throws DriverException {
		if (state == null) {
			return "0";
		}
		try {
			long rev = Long.parseLong(state);
			if (rev <= 0) {
				return "0";
			}
			return String.valueOf(rev - 1);
		} catch (NumberFormatException e) {
			throw new DriverException(e);
		}
	}

	@Override
	public String getNextState(String stateString) throws DriverException {
		try {
			long rev = Long.parseLong(stateString);
			return String.valueOf(rev + 1);
		} catch (NumberFormatException e) {
			throw new DriverException(Localization.getString("core.repository.message.invalidState", new String[] { stateString }), e);
		}
	}

	private SVNRepository getSVNRepository() {
		return getSVNRepository(false);
	}

	/**
	 * forCommit selects which session the Activity hands out; the commit path and startActivity
	 * pass true.
	 */
	private SVNRepository getSVNRepository(boolean forCommit) {
		return getCurrentActivity().getSVNRepository(forCommit);
	}

	@Override
	public IRevisionMetaData getRevisionMetaData(ILocation location) throws DriverException {
		assert location.hasRevision();
		try {
			long rev = getRevision(location);
			SVNRepository repo = getSVNRepository();
			Collection entries = repo.log(new String[0], null, rev, rev, false, false);
			assert entries.size() == 1;
			return getRevMetadata((SVNLogEntry) entries.iterator().next());
		} catch (SVNException e) {
			throw handleSVNException(e);
		} finally {
			getCurrentActivity().release();
		}
	}

	@Override
	public List<IRevisionMetaData> getMergedRevisionsMetaData(String state) throws DriverException {
		try {
			final long rev = state != null ? Long.parseLong(state) : SVNRepository.INVALID_REVISION;
			SVNRepository repo = getSVNRepository();
			if (!repo.hasCapability(SVNCapability.MERGE_INFO)) {
				return Collections.EMPTY_LIST;
			}
			final List<IRevisionMetaData> result = new ArrayList<>();
			repo.log(new String[0], rev, rev, false, false, 0, true, null, new ISVNLogEntryHandler() {

				@Override
				public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
					if (logEntry.getRevision() != SVNRepository.INVALID_REVISION && logEntry.getRevision() != rev) {
						result.add(getRevMetadata(logEntry));
					}
				}
			});

			return result;
		} catch (SVNException e) {
			throw handleSVNException(e);
		} finally {
			getCurrentActivity().release();
		}
	}

	@Override
	public void setTransactionState(boolean activeTransaction) {
		if (log.isDebugEnabled()) {
			log.debug("setTransactionState: activeTransaction=" + activeTransaction);
		}
		getCurrentActivity().setActiveTx(activeTransaction);
	}

	@Override
	public void checkout(File checkoutDir, Collection<ILocation> locations) {
		try {
			SVNURL url = getSVNRepository().getLocation();
			final SvnOperationFactory svnOperationFactory = new SvnOperationFactory();
			svnOperationFactory.setAuthenticationManager(this.getSVNRepository().getAuthenticationManager());

			for (ILocation loc : locations) {
				String path = loc.getLocationPath();
				if (!path.startsWith("/")) {
					path = "/" + path;
				}
				String lastComponent = loc.getLastComponent();
				try {
					final SvnCheckout checkout = svnOperationFactory.createCheckout();
					File workingCopyDir = new File(checkoutDir, lastComponent);
					checkout.setSingleTarget(SvnTarget.fromFile(workingCopyDir));
					// The source URL is the session URL's path plus the location path, given as
					// already URI-encoded.
					checkout.setSource(SvnTarget.fromURL(SVNURL.create(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath() + path, true)));
					checkout.run();
				} catch (SVNException e) {
					if (!SVNExceptionUtils.is404(e) && !e.getMessage().contains("doesn't exist")) {
						throw e;
					}
				} finally {
					svnOperationFactory.dispose();
				}
			}
		} catch (SVNException e) {
			if (!SVNExceptionUtils.is404(e) && !e.getMessage().contains("doesn't exist")) {
				throw handleSVNException(e);
			}
		}
	}

	/**
	 * Set of paths guarded by its own monitor. values returns a copy, so callers iterate without
	 * holding the lock. markExisting removes the location and each ancestor until
	 * getParentLocation returns null: /a/b/c clears /a/b/c, /a/b and /a, plus any further parent
	 * paths.
	 */
	private static class NotExistingTargetPathsCache {
		private final Set<String> cache = new HashSet<>();

		public NotExistingTargetPathsCache() {
			// make it public
		}

		public synchronized Collection<String> values() {
			return new HashSet<>(cache);
		}

		public synchronized void clear() {
			cache.clear();
		}

		public synchronized void add(String path) {
			cache.add(path);
		}

		public synchronized void markExisting(ILocation loc) {
			while (loc != null) {
				cache.remove(loc.getLocationPath());
				loc = loc.getParentLocation();
			}
		}
	}

	/**
	 * Logs the start of an SVN operation.
	 * WARNING: Start and end calls should be balanced!
	 *
	 * @param method
	 *            calling method
	 */
	protected void before(String method) {
		TxLogger.svnBegan(method);
	}

	/**
	 * Logs the end of an SVN operation.
	 *
	 * @param method
	 *            calling method
	 */
	protected void after(String method) {
		TxLogger.svnEnded(method);
	}

}
