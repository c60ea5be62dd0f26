/*
 * Wraps an SVNKit SVNRepository as a decorator that sends each call to one delegate and reruns a
 * call when it fails with a retryable error. Calls that talk to the server are wrapped as lambdas
 * and passed to one of three helpers: withRetry for object results, withRetryNotNull for primitive
 * results and withRetryNoResult for void calls. All three share a single attempt loop. Plain
 * accessors, settings and listener registration forward directly with no retry. The retry count
 * and delay are read once in the constructor and shared by every call on the instance.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.IPlatformConfiguration;
import com.cydevia.core.util.ObjectUtils;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNMergeInfo;
import org.tmatesoft.svn.core.SVNMergeInfoInheritance;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.ISVNConnectionListener;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.ISVNFileCheckoutTarget;
import org.tmatesoft.svn.core.io.ISVNFileRevisionHandler;
import org.tmatesoft.svn.core.io.ISVNInheritedPropertiesHandler;
import org.tmatesoft.svn.core.io.ISVNLocationEntryHandler;
import org.tmatesoft.svn.core.io.ISVNLocationSegmentHandler;
import org.tmatesoft.svn.core.io.ISVNLockHandler;
import org.tmatesoft.svn.core.io.ISVNReplayHandler;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;
import org.tmatesoft.svn.core.io.ISVNSession;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.ISVNWorkspaceMediator;
import org.tmatesoft.svn.core.io.SVNCapability;
import org.tmatesoft.svn.core.io.SVNLocationSegment;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.util.ISVNDebugLog;

/**
 * Wraps an {@link SVNRepository} delegate, adding the ability to retry
 * operations that fail because of transient network problems. An operation is
 * retried when it fails with an {@link SVNException} whose error code is
 * {@link SVNErrorCode#RA_SVN_MALFORMED_DATA} or {@link SVNErrorCode#RA_SVN_IO_ERROR}.
 * <p>
 * The number of retries and the delay in milliseconds before each retry are
 * taken from the platform configuration.
 */
public class RetryingSVNRepository extends SVNRepository {

	//
	//  Fields
	//

	@NotNull
	private final SVNRepository delegate;
	/**
	 * Number of extra attempts after the first; clamped to zero or more in the constructor, so a
	 * call runs at most retryLimit + 1 times.
	 */
	private int retryLimit;
	/**
	 * Pause in milliseconds before each retry; not clamped, and any value of zero or below means
	 * retries run back to back (see waitBeforeRetry).
	 */
	private int retryDelay;

	//
	//  Construction
	//

	public RetryingSVNRepository(@NotNull SVNRepository delegate) {
		// The base class gets no URL and no connection options; the overrides below route every
		// public call to the delegate instead of through inherited state.
		super(null, null); // not used by this class as all methods are delegated
		this.delegate = delegate;
		// Configuration is read only here, so later changes to the platform settings do not affect
		// an instance that already exists.
		IPlatformConfiguration platformConfiguration = Configuration.getInstance().platform();
		// A negative configured limit becomes 0, which still allows the single first attempt; for
		// example, -3 gives 0, so one attempt is made and none are retried.
		retryLimit = Math.max(0, platformConfiguration.svnRetryLimit());
		retryDelay = platformConfiguration.svnRetryDelay();
	}

	//
	//  Overridden SVNRepository methods
	//

	@Override
	public int hashCode() {
		// Hashes as the delegate does, so a wrapper and the repository it wraps land in the same
		// hash bucket.
		return delegate.hashCode();
	}

	/**
	 * A wrapper compares by its delegate: two wrappers around equal delegates are equal, and a
	 * wrapper also equals a bare repository that its delegate equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RetryingSVNRepository) {
			// Unwraps only one level; the other side's delegate is then compared with this
			// delegate's own equals.
			obj = ((RetryingSVNRepository) obj).delegate;
		}
		return delegate.equals(obj);
	}

	/**
	 * Local accessors like this one and the no-argument UUID and root getters forward directly and
	 * never retry; the overloads that take forceConnection go through withRetry because they may
	 * contact the server.
	 */
	@Override
	public SVNURL getLocation() {
		return delegate.getLocation();
	}

	@Override
	public void setLocation(SVNURL url, boolean forceReconnect) throws SVNException {
		// Retried because a forced reconnect can open a connection and fail with an I/O error.
		withRetryNoResult(() -> delegate.setLocation(url, forceReconnect));
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	@Override
	public String getRepositoryUUID() {
		return delegate.getRepositoryUUID();
	}

	@Override
	public String getRepositoryUUID(boolean forceConnection) throws SVNException {
		return withRetry(() -> delegate.getRepositoryUUID(forceConnection));
	}

	@Override
	public SVNURL getRepositoryRoot() {
		return delegate.getRepositoryRoot();
	}

	@Override
	public SVNURL getRepositoryRoot(boolean forceConnection) throws SVNException {
		return withRetry(() -> delegate.getRepositoryRoot(forceConnection));
	}

	@Override
	public void setAuthenticationManager(ISVNAuthenticationManager authManager) {
		delegate.setAuthenticationManager(authManager);
	}

	@Override
	public ISVNAuthenticationManager getAuthenticationManager() {
		return delegate.getAuthenticationManager();
	}

	@Override
	public void setTunnelProvider(ISVNTunnelProvider tunnelProvider) {
		delegate.setTunnelProvider(tunnelProvider);
	}

	@Override
	public ISVNTunnelProvider getTunnelProvider() {
		return delegate.getTunnelProvider();
	}

	@Override
	public void setCanceller(ISVNCanceller canceller) {
		delegate.setCanceller(canceller);
	}

	@Override
	public ISVNCanceller getCanceller() {
		return delegate.getCanceller();
	}

	@Override
	public void testConnection() throws SVNException {
		// Method reference adapts the void testConnection to SVNOperationWithoutResult; a
		// retryable failure reruns the whole connection test.
		withRetryNoResult(delegate::testConnection);
	}

	@Override
	public long getLatestRevision() throws SVNException {
		// The boxed Long from withRetry is unboxed to the long return type here.
		return withRetry(delegate::getLatestRevision);
	}

	@Override
	public long getDatedRevision(Date date) throws SVNException {
		// Uses withRetryNotNull because the return type is primitive; the boxed result is checked
		// with ObjectUtils.notNull before it is unboxed.
		return withRetryNotNull(() -> delegate.getDatedRevision(date));
	}

	@Override
	public SVNProperties getRevisionProperties(long revision, SVNProperties properties) throws SVNException {
		return withRetry(() -> delegate.getRevisionProperties(revision, properties));
	}

	@Override
	public void setRevisionPropertyValue(long revision, String propertyName, SVNPropertyValue propertyValue) throws SVNException {
		withRetryNoResult(() -> delegate.setRevisionPropertyValue(revision, propertyName, propertyValue));
	}

	@Override
	public SVNPropertyValue getRevisionPropertyValue(long revision, String propertyName) throws SVNException {
		return withRetry(() -> delegate.getRevisionPropertyValue(revision, propertyName));
	}

	@Override
	public SVNNodeKind checkPath(String path, long revision) throws SVNException {
		return withRetry(() -> delegate.checkPath(path, revision));
	}

	@Override
	public long getFile(String path, long revision, SVNProperties properties, OutputStream contents) throws SVNException {
		// Returns the revision that the delegate reports; every attempt writes to the same
		// OutputStream argument.
		return withRetryNotNull(() -> delegate.getFile(path, revision, properties, contents));
	}

	@Override
	public long getDir(String path, long revision, SVNProperties properties, ISVNDirEntryHandler handler) throws SVNException {
		return withRetryNotNull(() -> delegate.getDir(path, revision, properties, handler));
	}

	@Override
	public long getDir(String path, long revision, SVNProperties properties, int entryFields, ISVNDirEntryHandler handler) throws SVNException {
		return withRetryNotNull(() -> delegate.getDir(path, revision, properties, entryFields, handler));
	}

	@Override
	public int getFileRevisions(String path, long startRevision, long endRevision, ISVNFileRevisionHandler handler) throws SVNException {
		return withRetryNotNull(() -> delegate.getFileRevisions(path, startRevision, endRevision, handler));
	}

	@Override
	public int getFileRevisions(String path, long startRevision, long endRevision, boolean includeMergedRevisions, ISVNFileRevisionHandler handler) throws SVNException {
		return withRetryNotNull(() -> delegate.getFileRevisions(path, startRevision, endRevision, includeMergedRevisions, handler));
	}

	@Override
	public void assertServerIsMergeInfoCapable(String pathOrURL) throws SVNException {
		withRetryNoResult(() -> delegate.assertServerIsMergeInfoCapable(pathOrURL));
	}

	@Override
	public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode, ISVNLogEntryHandler handler) throws SVNException {
		return withRetryNotNull(() -> delegate.log(targetPaths, startRevision, endRevision, changedPath, strictNode, handler));
	}

	@Override
	public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode, long limit, ISVNLogEntryHandler handler) throws SVNException {
		return withRetryNotNull(() -> delegate.log(targetPaths, startRevision, endRevision, changedPath, strictNode, limit, handler));
	}

	@Override
	public long log(String[] targetPaths, long startRevision, long endRevision, boolean discoverChangedPaths, boolean strictNodeHistory, long limit, boolean includeMergedRevisions, String[] revisionProperties, ISVNLogEntryHandler handler) throws SVNException {
		return withRetryNotNull(() -> delegate.log(targetPaths, startRevision, endRevision, discoverChangedPaths, strictNodeHistory, limit, includeMergedRevisions, revisionProperties, handler));
	}

	@Override
	public int getLocations(String path, long pegRevision, long[] revisions, ISVNLocationEntryHandler handler) throws SVNException {
		return withRetryNotNull(() -> delegate.getLocations(path, pegRevision, revisions, handler));
	}

	@Override
	public long getLocationSegments(String path, long pegRevision, long startRevision, long endRevision, ISVNLocationSegmentHandler handler) throws SVNException {
		return withRetryNotNull(() -> delegate.getLocationSegments(path, pegRevision, startRevision, endRevision, handler));
	}

	@Override
	public List<SVNLocationSegment> getLocationSegments(String path, long pegRevision, long startRevision, long endRevision) throws SVNException {
		return withRetry(() -> delegate.getLocationSegments(path, pegRevision, startRevision, endRevision));
	}

	@Override
	public Collection getFileRevisions(String path, Collection revisions, long sRevision, long eRevision) throws SVNException {
		return withRetry(() -> delegate.getFileRevisions(path, revisions, sRevision, eRevision));
	}

	@Override
	public Collection getDir(String path, long revision, SVNProperties properties, Collection dirEntries) throws SVNException {
		return withRetry(() -> delegate.getDir(path, revision, properties, dirEntries));
	}

	@Override
	public Collection<SVNDirEntry> getDir(String path, long revision, SVNProperties properties, int entryFields, Collection dirEntries) throws SVNException {
		return withRetry(() -> delegate.getDir(path, revision, properties, entryFields, dirEntries));
	}

	@Override
	public SVNDirEntry getDir(String path, long revision, boolean includeCommitMessages, Collection entries) throws SVNException {
		return withRetry(() -> delegate.getDir(path, revision, includeCommitMessages, entries));
	}

	@Override
	public Collection log(String[] targetPaths, Collection entries, long startRevision, long endRevision, boolean changedPath, boolean strictNode) throws SVNException {
		return withRetry(() -> delegate.log(targetPaths, entries, startRevision, endRevision, changedPath, strictNode));
	}

	@Override
	public Collection getLocations(String path, Collection entries, long pegRevision, long[] revisions) throws SVNException {
		return withRetry(() -> delegate.getLocations(path, entries, pegRevision, revisions));
	}

	@Override
	public Map getLocations(String path, Map entries, long pegRevision, long[] revisions) throws SVNException {
		return withRetry(() -> delegate.getLocations(path, entries, pegRevision, revisions));
	}

	@Override
	public void diff(SVNURL url, long targetRevision, long revision, String target, boolean ignoreAncestry, boolean recursive, boolean getContents, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
		// Diff, update, status and checkout overloads retry the whole delegate call, and each
		// attempt passes the same reporter and editor objects.
		withRetryNoResult(() -> delegate.diff(url, targetRevision, revision, target, ignoreAncestry, recursive, getContents, reporter, editor));
	}

	@Override
	public void diff(SVNURL url, long targetRevision, long revision, String target, boolean ignoreAncestry, SVNDepth depth, boolean getContents, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
		withRetryNoResult(() -> delegate.diff(url, targetRevision, revision, target, ignoreAncestry, depth, getContents, reporter, editor));
	}

	@Override
	public void diff(SVNURL url, long targetRevision, long revision, String target, boolean ignoreAncestry, boolean recursive, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
		withRetryNoResult(() -> delegate.diff(url, targetRevision, revision, target, ignoreAncestry, recursive, reporter, editor));
	}

	@Override
	public void diff(SVNURL url, long revision, String target, boolean ignoreAncestry, boolean recursive, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
		withRetryNoResult(() -> delegate.diff(url, revision, target, ignoreAncestry, recursive, reporter, editor));
	}

	@Override
	public void update(SVNURL url, long revision, String target, boolean recursive, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
		withRetryNoResult(() -> delegate.update(url, revision, target, recursive, reporter, editor));
	}

	@Override
	public void update(SVNURL url, long revision, String target, SVNDepth depth, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
		withRetryNoResult(() -> delegate.update(url, revision, target, depth, reporter, editor));
	}

	@Override
	public void update(long revision, String target, boolean recursive, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
		withRetryNoResult(() -> delegate.update(revision, target, recursive, reporter, editor));
	}

	@Override
	public void update(long revision, String target, SVNDepth depth, boolean sendCopyFromArgs, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
		withRetryNoResult(() -> delegate.update(revision, target, depth, sendCopyFromArgs, reporter, editor));
	}

	@Override
	public void status(long revision, String target, boolean recursive, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
		withRetryNoResult(() -> delegate.status(revision, target, recursive, reporter, editor));
	}

	@Override
	public void status(long revision, String target, SVNDepth depth, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
		withRetryNoResult(() -> delegate.status(revision, target, depth, reporter, editor));
	}

	@Override
	public void checkout(long revision, String target, boolean recursive, ISVNEditor editor) throws SVNException {
		withRetryNoResult(() -> delegate.checkout(revision, target, recursive, editor));
	}

	@Override
	public void checkout(long revision, String target, SVNDepth depth, ISVNEditor editor) throws SVNException {
		withRetryNoResult(() -> delegate.checkout(revision, target, depth, editor));
	}

	@Override
	public void checkoutFiles(long revision, String[] paths, ISVNFileCheckoutTarget fileCheckoutHandler) throws SVNException {
		withRetryNoResult(() -> delegate.checkoutFiles(revision, paths, fileCheckoutHandler));
	}

	@Override
	public void replay(long lowRevision, long revision, boolean sendDeltas, ISVNEditor editor) throws SVNException {
		withRetryNoResult(() -> delegate.replay(lowRevision, revision, sendDeltas, editor));
	}

	@Override
	public void replayRange(long startRevision, long endRevision, long lowRevision, boolean sendDeltas, ISVNReplayHandler handler) throws SVNException {
		withRetryNoResult(() -> delegate.replayRange(startRevision, endRevision, lowRevision, sendDeltas, handler));
	}

	@Override
	public ISVNEditor getCommitEditor(String logMessage, ISVNWorkspaceMediator mediator) throws SVNException {
		// Only getting the editor is retried; the returned editor is the delegate's own, so calls
		// made on it later are not wrapped by this class.
		return withRetry(() -> delegate.getCommitEditor(logMessage, mediator));
	}

	@Override
	public SVNDirEntry info(String path, long revision) throws SVNException {
		return withRetry(() -> delegate.info(path, revision));
	}

	@Override
	public ISVNEditor getCommitEditor(String logMessage, Map locks, boolean keepLocks, ISVNWorkspaceMediator mediator) throws SVNException {
		return withRetry(() -> delegate.getCommitEditor(logMessage, locks, keepLocks, mediator));
	}

	@Override
	public ISVNEditor getCommitEditor(String logMessage, Map locks, boolean keepLocks, SVNProperties revisionProperties, ISVNWorkspaceMediator mediator) throws SVNException {
		return withRetry(() -> delegate.getCommitEditor(logMessage, locks, keepLocks, revisionProperties, mediator));
	}

	@Override
	public SVNLock getLock(String path) throws SVNException {
		return withRetry(() -> delegate.getLock(path));
	}

	@Override
	public SVNLock[] getLocks(String path) throws SVNException {
		return withRetry(() -> delegate.getLocks(path));
	}

	@Override
	public Map<String, SVNMergeInfo> getMergeInfo(String[] paths, long revision, SVNMergeInfoInheritance inherit, boolean includeDescendants) throws SVNException {
		return withRetry(() -> delegate.getMergeInfo(paths, revision, inherit, includeDescendants));
	}

	@Override
	public void lock(Map pathsToRevisions, String comment, boolean force, ISVNLockHandler handler) throws SVNException {
		withRetryNoResult(() -> delegate.lock(pathsToRevisions, comment, force, handler));
	}

	@Override
	public void unlock(Map pathToTokens, boolean force, ISVNLockHandler handler) throws SVNException {
		withRetryNoResult(() -> delegate.unlock(pathToTokens, force, handler));
	}

	/**
	 * Closing and the other setters and getters below forward directly without retry.
	 */
	@Override
	public void closeSession() {
		delegate.closeSession();
	}

	@Override
	public boolean hasCapability(SVNCapability capability) throws SVNException {
		// The boolean result is boxed by the lambda and checked as non-null before it is unboxed,
		// like the long and int results elsewhere.
		return withRetryNotNull(() -> delegate.hasCapability(capability));
	}

	@Override
	public ISVNSession getOptions() {
		return delegate.getOptions();
	}

	@Override
	public void addConnectionListener(ISVNConnectionListener listener) {
		delegate.addConnectionListener(listener);
	}

	@Override
	public void removeConnectionListener(ISVNConnectionListener listener) {
		delegate.removeConnectionListener(listener);
	}

	@Override
	public long getDeletedRevision(String path, long pegRevision, long endRevision) throws SVNException {
		return withRetryNotNull(() -> delegate.getDeletedRevision(path, pegRevision, endRevision));
	}

	@Override
	public Map<String, SVNProperties> getInheritedProperties(String path, long revision, String propertyName) throws SVNException {
		return withRetry(() -> delegate.getInheritedProperties(path, revision, propertyName));
	}

	@Override
	public void getInheritedProperties(String path, long revision, String propertyName, ISVNInheritedPropertiesHandler handler) throws SVNException {
		withRetryNoResult(() -> delegate.getInheritedProperties(path, revision, propertyName, handler));
	}

	@Override
	public String getRepositoryPath(String relativePath) throws SVNException {
		return withRetry(() -> delegate.getRepositoryPath(relativePath));
	}

	@Override
	public String getFullPath(String relativeOrRepositoryPath) throws SVNException {
		return withRetry(() -> delegate.getFullPath(relativeOrRepositoryPath));
	}

	@Override
	public void setDebugLog(ISVNDebugLog log) {
		delegate.setDebugLog(log);
	}

	@Override
	public ISVNDebugLog getDebugLog() {
		return delegate.getDebugLog();
	}

	/**
	 * Nothing in this class calls these protected hooks, because its public overrides go to the
	 * delegate; any call that does reach one fails with UnsupportedOperationException.
	 */
	@Override
	protected ISVNEditor getCommitEditorInternal(Map locks, boolean keepLocks, SVNProperties revProps, ISVNWorkspaceMediator mediator) throws SVNException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void getInheritedPropertiesImpl(String path, long revision, String propertyName, ISVNInheritedPropertiesHandler handler) throws SVNException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected long getDeletedRevisionImpl(String path, long pegRevision, long endRevision) throws SVNException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected long getLocationSegmentsImpl(String path, long pegRevision, long startRevision, long endRevision, ISVNLocationSegmentHandler handler) throws SVNException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected int getLocationsImpl(String path, long pegRevision, long[] revisions, ISVNLocationEntryHandler handler) throws SVNException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected long logImpl(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode, long limit, boolean includeMergedRevisions, String[] revisionProperties, ISVNLogEntryHandler handler) throws SVNException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected int getFileRevisionsImpl(String path, long startRevision, long endRevision, boolean includeMergedRevisions, ISVNFileRevisionHandler handler) throws SVNException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Map getMergeInfoImpl(String[] paths, long revision, SVNMergeInfoInheritance inherit, boolean includeDescendants) throws SVNException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void replayRangeImpl(long startRevision, long endRevision, long lowRevision, boolean sendDeltas, ISVNReplayHandler handler) throws SVNException {
		throw new UnsupportedOperationException();
	}

	//
	//  Support classes
	//

	@FunctionalInterface
	private interface SVNOperation<T> {
		/**
		 * A single delegate call that may throw SVNException; a null result is allowed and is
		 * returned as is by withRetry.
		 */
		@Nullable T execute() throws SVNException;
	}

	/**
	 * Void form of a delegate call, adapted to SVNOperation by withRetryNoResult.
	 */
	@FunctionalInterface
	private interface SVNOperationWithoutResult {
		void execute() throws SVNException;
	}

	//
	//  Methods
	//

	@Nullable
	private <T> T withRetry(@NotNull SVNOperation<T> callable) throws SVNException {
		// Keeps the most recent retryable failure so that it can be thrown once every attempt is
		// used up.
		SVNException lastException = null;
		// Runs retryLimit + 1 attempts; for example, a limit of 2 gives attempts at i = 0, 1 and
		// 2, with a wait before the second and third.
		for (int i = 0; i < retryLimit + 1; i++) {
			// No wait before the first attempt, only between attempts.
			if (i > 0) {
				waitBeforeRetry();
			}
			try {
				// The first success returns at once and skips any attempts left.
				return callable.execute();
			}
			catch (SVNException e) {
				// Errors with other codes, and exceptions with no error message, propagate at once
				// without waiting or trying again.
				if (!canRetry(e)) {
					throw e;
				}
				else {
					// A retryable failure on the last attempt ends the loop without another wait,
					// because the wait is at the top of each iteration.
					lastException = e;
				}
			}
		}
		// Reached only after every attempt failed with a retryable error; retryLimit is at least
		// 0, so the loop ran at least once and lastException holds the final failure, not an
		// earlier one.
		throw ObjectUtils.notNull(lastException);
	}

	/**
	 * Serves callers with primitive return types, where a null from withRetry would fail when
	 * unboxed; ObjectUtils.notNull checks the value first.
	 */
	@NotNull
	private <T> T withRetryNotNull(@NotNull SVNOperation<T> callable) throws SVNException {
		//noinspection ConstantConditions
		return ObjectUtils.notNull(withRetry(callable));
	}

	/**
	 * Wraps a void call as an operation that returns null, so it shares the same attempt loop and
	 * error handling as calls with results.
	 */
	private void withRetryNoResult(@NotNull SVNOperationWithoutResult operation) throws SVNException {
		withRetry(() -> {
			operation.execute();
			// The null result is discarded by the caller; it only satisfies the SVNOperation
			// signature.
			return null;
		});
	}

	/**
	 * Protected, so a subclass can change or skip the pause between attempts without touching the
	 * loop.
	 */
	@SuppressWarnings("BusyWait")
	protected void waitBeforeRetry() {
		// A delay of zero or a negative delay skips sleeping entirely, so Thread.sleep never gets
		// a negative argument.
		if (retryDelay > 0) {
			try {
				Thread.sleep(retryDelay);
			}
			catch (InterruptedException e) {
				// Sets the interrupt flag again and returns, so the retry loop goes on; because
				// the flag stays set, any later Thread.sleep in this method throws at once, and
				// the rest of the retries run without delay.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Decides from the error code alone; the exception's message text and cause are not looked at.
	 */
	private boolean canRetry(@NotNull SVNException e) {
		// An exception without an error message yields a null code, and passing null to equals on
		// the constants gives false, so such exceptions are not retried.
		SVNErrorCode errorCode = e.getErrorMessage() != null ? e.getErrorMessage().getErrorCode() : null;
		if (SVNErrorCode.RA_SVN_MALFORMED_DATA.equals(errorCode) || SVNErrorCode.RA_SVN_IO_ERROR.equals(errorCode)) {
			return true;
		}
		// Any other code, including null, counts as permanent, and withRetry rethrows it at once.
		return false;
	}
}
