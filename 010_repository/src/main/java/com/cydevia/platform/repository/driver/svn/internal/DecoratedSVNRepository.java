/*
 * Wraps another SVNRepository and forwards nearly every call to it, surrounding most calls with
 * before(operation) and after(operation) hooks that a subclass supplies. before runs outside the
 * try block and after runs in its finally block, so after fires whether the delegate returns or
 * throws, and never fires when before itself throws. Overloads are told apart by numbered names
 * such as "diff2" or "log4". Directory and file reads append " content" or " properties" depending
 * on which arguments are null. getLocation, setAuthenticationManager and setLocation reach the
 * delegate without any hook call.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNMergeInfoInheritance;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.ISVNConnectionListener;
import org.tmatesoft.svn.core.io.ISVNEditor;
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
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.util.ISVNDebugLog;

/**
 * Only before and after are abstract; a subclass needs nothing else, since every overridden
 * request is carried out by the wrapped repository rather than by the inherited SVNRepository
 * machinery.
 */
public abstract class DecoratedSVNRepository extends SVNRepository {

    /**
     * The delegate that answers every overridden method, getLocation included. It is assigned once
     * and never replaced; a null value passes the constructor and fails only when the first
     * forwarded call dereferences it.
     */
    private final SVNRepository repo;

    protected DecoratedSVNRepository(SVNRepository repo) {
        // The base class is given no location and no session options, so that state stays empty
        // here; getLocation and getOptions are overridden to read the delegate's values instead.
        super(null, null);
        this.repo = repo;
    }

    /**
     * Receives the same string that after will receive for this call. Because it runs before the
     * try, an exception thrown here skips both the delegate call and after, so a subclass cannot
     * assume that every before is matched by an after.
     */
    protected abstract void before(String operation);

    /**
     * Called from a finally block once the delegate has returned or thrown. If it throws, its
     * exception replaces the delegate's result or exception for the caller; a subclass that sets
     * up state in before can rely on this running on every exit path of the delegate call.
     */
    protected abstract void after(String operation);

    /**
     * Configuration calls such as listener registration go through the hooks too, not only
     * repository queries.
     */
    @Override
    public void addConnectionListener(ISVNConnectionListener listener) {
        before("addConnectionListener");
        try {
            repo.addConnectionListener(listener);
        } finally {
            after("addConnectionListener");
        }
    }

    @Override
    public void closeSession() {
        before("closeSession");
        try {
            repo.closeSession();
        } finally {
            after("closeSession");
        }
    }

    /**
     * First of four diff overloads; the hook names diff, diff2, diff3 and diff4 follow their order
     * in this class, not their parameter lists, so a subclass that matches on names must use these
     * exact strings.
     */
    @Override
    @Deprecated
    public void diff(SVNURL url, long targetRevision, long revision, String target, boolean ignoreAncestry, boolean recursive,
            boolean getContents, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
        before("diff");
        try {
            repo.diff(url, targetRevision, revision, target, ignoreAncestry, recursive, getContents, reporter, editor);
        } finally {
            after("diff");
        }
    }

    @Override
    @Deprecated
    public void diff(SVNURL url, long targetRevision, long revision, String target, boolean ignoreAncestry, boolean recursive,
            ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
        before("diff2");
        try {
            repo.diff(url, targetRevision, revision, target, ignoreAncestry, recursive, reporter, editor);
        } finally {
            after("diff2");
        }
    }

    /**
     * The overload without a target revision is reported as diff3.
     */
    @Override
    @Deprecated
    public void diff(SVNURL url, long revision, String target, boolean ignoreAncestry, boolean recursive, ISVNReporterBaton reporter,
            ISVNEditor editor) throws SVNException {
        before("diff3");
        try {
            repo.diff(url, revision, target, ignoreAncestry, recursive, reporter, editor);
        } finally {
            after("diff3");
        }
    }

    /**
     * Only this overload takes an SVNDepth instead of a recursive flag; it is reported as diff4.
     */
    @Override
    public void diff(SVNURL url, long targetRevision, long revision, String target, boolean ignoreAncestry, SVNDepth depth,
            boolean getContents, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
        before("diff4");
        try {
            repo.diff(url, targetRevision, revision, target, ignoreAncestry, depth, getContents, reporter, editor);
        } finally {
            after("diff4");
        }
    }

    /**
     * Reading the authentication manager is hooked, while setting it through
     * setAuthenticationManager is not.
     */
    @Override
    public ISVNAuthenticationManager getAuthenticationManager() {
        before("getAuthenticationManager");
        try {
            return repo.getAuthenticationManager();
        } finally {
            after("getAuthenticationManager");
        }
    }

    @Override
    public ISVNCanceller getCanceller() {
        before("getCanceller");
        try {
            return repo.getCanceller();
        } finally {
            after("getCanceller");
        }
    }

    /**
     * The hooks bracket only the creation of the commit editor. The editor returned is the
     * delegate's own, so the later calls on it that drive the commit run after after() has fired
     * and are not hooked.
     */
    @Override
    public ISVNEditor getCommitEditor(String logMessage, ISVNWorkspaceMediator mediator) throws SVNException {
        before("getCommitEditor");
        try {
            return repo.getCommitEditor(logMessage, mediator);
        } finally {
            after("getCommitEditor");
        }
    }

    /**
     * Same as getCommitEditor but with lock tokens and keepLocks; reported as getCommitEditor2 and
     * likewise hooks only the creation of the editor.
     */
    @Override
    public ISVNEditor getCommitEditor(String logMessage, Map locks, boolean keepLocks, ISVNWorkspaceMediator mediator)
            throws SVNException {
        before("getCommitEditor2");
        try {
            return repo.getCommitEditor(logMessage, locks, keepLocks, mediator);
        } finally {
            after("getCommitEditor2");
        }
    }

    @Override
    public long getDatedRevision(Date date) throws SVNException {
        before("getDatedRevision");
        try {
            return repo.getDatedRevision(date);
        } finally {
            after("getDatedRevision");
        }
    }

    @Override
    public ISVNDebugLog getDebugLog() {
        before("getDebugLog");
        try {
            return repo.getDebugLog();
        } finally {
            after("getDebugLog");
        }
    }

    /**
     * This overload, which returns an SVNDirEntry, is reported as plain getDir, with no content or
     * properties suffix.
     */
    @Override
    public SVNDirEntry getDir(String path, long revision, boolean includeCommitMessages, Collection entries) throws SVNException {
        before("getDir");
        try {
            return repo.getDir(path, revision, includeCommitMessages, entries);
        } finally {
            after("getDir");
        }
    }

    @Override
    public Collection getDir(String path, long revision, SVNProperties properties, Collection dirEntries) throws SVNException {
        // The name depends on properties alone: null gives "getDir2 content", and any non-null
        // SVNProperties gives plain "getDir2". dirEntries is not consulted, unlike the handler
        // check in getDirOperationName.
        String operation = "getDir2";
        if (properties == null) {
            operation += " content";
        }
        before(operation);
        try {
            return repo.getDir(path, revision, properties, dirEntries);
        } finally {
            after(operation);
        }
    }

    /**
     * Adds a suffix only when exactly one of properties and handler is supplied: ("getDir3", null,
     * handler) gives "getDir3 content", ("getDir3", props, null) gives "getDir3 properties", and
     * two nulls or two non-nulls leave "getDir3" unchanged. Appending to the parameter changes
     * only the local copy.
     */
    private String getDirOperationName(String operation, SVNProperties properties, ISVNDirEntryHandler handler) {
        if (properties == null && handler != null) {
            operation += " content";
        } else if (properties != null && handler == null) {
            operation += " properties";
        }
        return operation;
    }

    @Override
    public long getDir(String path, long revision, SVNProperties properties, ISVNDirEntryHandler handler) throws SVNException {
        // The name is computed once and the same string goes to before and after, so both hooks
        // see a matching pair even though the suffix depends on the arguments.
        String operation = getDirOperationName("getDir3", properties, handler);
        before(operation);
        try {
            return repo.getDir(path, revision, properties, handler);
        } finally {
            after(operation);
        }
    }

    @Override
    public long getDir(String path, long revision, SVNProperties properties, int entryFields, ISVNDirEntryHandler handler)
            throws SVNException {
        // Same naming as getDir3 with base name getDir4; entryFields has no effect on the name.
        String operation = getDirOperationName("getDir4", properties, handler);
        before(operation);
        try {
            return repo.getDir(path, revision, properties, entryFields, handler);
        } finally {
            after(operation);
        }
    }

    @Override
    public long getFile(String path, long revision, SVNProperties properties, OutputStream contents) throws SVNException {
        // Follows the getDirOperationName rule with contents in place of the handler: a stream
        // with null properties yields "getFile content", properties with a null stream yield
        // "getFile properties", and supplying both or neither leaves "getFile".
        String operation = "getFile";
        if (properties == null && contents != null) {
            operation += " content";
        } else if (properties != null && contents == null) {
            operation += " properties";
        }
        before(operation);
        try {
            return repo.getFile(path, revision, properties, contents);
        } finally {
            after(operation);
        }
    }

    /**
     * The collection-filling overload reports as getFileRevisions; the handler-based one below is
     * getFileRevisions2.
     */
    @Override
    public Collection getFileRevisions(String path, Collection revisions, long startRevision, long endRevision) throws SVNException {
        before("getFileRevisions");
        try {
            return repo.getFileRevisions(path, revisions, startRevision, endRevision);
        } finally {
            after("getFileRevisions");
        }
    }

    @Override
    public int getFileRevisions(String path, long startRevision, long endRevision, ISVNFileRevisionHandler handler)
            throws SVNException {
        before("getFileRevisions2");
        try {
            return repo.getFileRevisions(path, startRevision, endRevision, handler);
        } finally {
            after("getFileRevisions2");
        }
    }

    @Override
    public String getFullPath(String relativeOrRepositoryPath) throws SVNException {
        before("getFullPath");
        try {
            return repo.getFullPath(relativeOrRepositoryPath);
        } finally {
            after("getFullPath");
        }
    }

    @Override
    public long getLatestRevision() throws SVNException {
        before("getLatestRevision");
        long l = -1;
        try {
            // The return value is fixed when this expression is evaluated, so after cannot change
            // the revision number the caller receives, though an exception thrown from after would
            // still discard it.
            return l = repo.getLatestRevision();
        } finally {
            after("getLatestRevision");
        }
    }

    /**
     * The only getter without hooks: it returns the delegate's location directly, and the base
     * class itself holds no location.
     */
    @Override
    public SVNURL getLocation() {
        return repo.getLocation();
    }

    /**
     * The three getLocations overloads report as getLocations, getLocations2 and getLocations3, in
     * the order they appear here.
     */
    @Override
    public Collection getLocations(String path, Collection entries, long pegRevision, long[] revisions) throws SVNException {
        before("getLocations");
        try {
            return repo.getLocations(path, entries, pegRevision, revisions);
        } finally {
            after("getLocations");
        }
    }

    @Override
    public int getLocations(String path, long pegRevision, long[] revisions, ISVNLocationEntryHandler handler) throws SVNException {
        before("getLocations2");
        try {
            return repo.getLocations(path, pegRevision, revisions, handler);
        } finally {
            after("getLocations2");
        }
    }

    @Override
    public Map getLocations(String path, Map entries, long pegRevision, long[] revisions) throws SVNException {
        before("getLocations3");
        try {
            return repo.getLocations(path, entries, pegRevision, revisions);
        } finally {
            after("getLocations3");
        }
    }

    @Override
    public SVNLock getLock(String path) throws SVNException {
        before("getLock");
        try {
            return repo.getLock(path);
        } finally {
            after("getLock");
        }
    }

    @Override
    public SVNLock[] getLocks(String path) throws SVNException {
        before("getLocks");
        try {
            return repo.getLocks(path);
        } finally {
            after("getLocks");
        }
    }

    /**
     * Session options come from the delegate, since the base class was constructed with null
     * options.
     */
    @Override
    public ISVNSession getOptions() {
        before("getOptions");
        try {
            return repo.getOptions();
        } finally {
            after("getOptions");
        }
    }

    @Override
    public String getRepositoryPath(String relativePath) throws SVNException {
        before("getRepositoryPath");
        try {
            return repo.getRepositoryPath(relativePath);
        } finally {
            after("getRepositoryPath");
        }
    }

    @Override
    public SVNURL getRepositoryRoot(boolean forceConnection) throws SVNException {
        before("getRepositoryRoot");
        try {
            return repo.getRepositoryRoot(forceConnection);
        } finally {
            after("getRepositoryRoot");
        }
    }

    /**
     * The deprecated no-argument form is getRepositoryRoot2, while the form taking forceConnection
     * keeps the plain name; getRepositoryUUID follows the same pattern.
     */
    @Override
    @Deprecated
    public SVNURL getRepositoryRoot() {
        before("getRepositoryRoot2");
        try {
            return repo.getRepositoryRoot();
        } finally {
            after("getRepositoryRoot2");
        }
    }

    @Override
    public String getRepositoryUUID(boolean forceConnection) throws SVNException {
        before("getRepositoryUUID");
        try {
            return repo.getRepositoryUUID(forceConnection);
        } finally {
            after("getRepositoryUUID");
        }
    }

    @Override
    @Deprecated
    public String getRepositoryUUID() {
        before("getRepositoryUUID2");
        try {
            return repo.getRepositoryUUID();
        } finally {
            after("getRepositoryUUID2");
        }
    }

    @Override
    public SVNProperties getRevisionProperties(long revision, SVNProperties properties) throws SVNException {
        before("getRevisionProperties");
        try {
            return repo.getRevisionProperties(revision, properties);
        } finally {
            after("getRevisionProperties");
        }
    }

    @Override
    public SVNPropertyValue getRevisionPropertyValue(long revision, String propertyName) throws SVNException {
        before("getRevisionPropertyValue");
        try {
            return repo.getRevisionPropertyValue(revision, propertyName);
        } finally {
            after("getRevisionPropertyValue");
        }
    }

    @Override
    public ISVNTunnelProvider getTunnelProvider() {
        before("getTunnelProvider");
        try {
            return repo.getTunnelProvider();
        } finally {
            after("getTunnelProvider");
        }
    }

    @Override
    public void checkout(long revision, String target, boolean recursive, ISVNEditor editor) throws SVNException {
        before("checkout");
        try {
            repo.checkout(revision, target, recursive, editor);
        } finally {
            after("checkout");
        }
    }

    @Override
    public SVNNodeKind checkPath(String path, long revision) throws SVNException {
        before("checkPath");
        try {
            return repo.checkPath(path, revision);
        } finally {
            after("checkPath");
        }
    }

    @Override
    public SVNDirEntry info(String path, long revision) throws SVNException {
        before("info");
        try {
            return repo.info(path, revision);
        } finally {
            after("info");
        }
    }

    @Override
    public void lock(Map pathsToRevisions, String comment, boolean force, ISVNLockHandler handler) throws SVNException {
        before("lock");
        try {
            repo.lock(pathsToRevisions, comment, force, handler);
        } finally {
            after("lock");
        }
    }

    @Override
    public Collection log(String[] targetPaths, Collection entries, long startRevision, long endRevision, boolean changedPath,
            boolean strictNode) throws SVNException {
        before("log");
        try {
            return repo.log(targetPaths, entries, startRevision, endRevision, changedPath, strictNode);
        } finally {
            after("log");
        }
    }

    @Override
    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode,
            ISVNLogEntryHandler handler) throws SVNException {
        before("log2");
        try {
            return repo.log(targetPaths, startRevision, endRevision, changedPath, strictNode, handler);
        } finally {
            after("log2");
        }
    }

    @Override
    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode, long limit,
            ISVNLogEntryHandler handler) throws SVNException {
        before("log3");
        try {
            return repo.log(targetPaths, startRevision, endRevision, changedPath, strictNode, limit, handler);
        } finally {
            after("log3");
        }
    }

    @Override
    public long log(String[] targetPaths, long startRevision, long endRevision, boolean discoverChangedPaths, boolean strictNodeHistory,
            long limit, boolean includeMergedRevisions, String[] revisionProperties, ISVNLogEntryHandler handler) throws SVNException {
        before("log4");
        try {
            return repo.log(targetPaths, startRevision, endRevision, discoverChangedPaths, strictNodeHistory, limit,
                    includeMergedRevisions, revisionProperties, handler);
        } finally {
            after("log4");
        }
    }

    @Override
    public void removeConnectionListener(ISVNConnectionListener listener) {
        before("removeConnectionListener");
        try {
            repo.removeConnectionListener(listener);
        } finally {
            after("removeConnectionListener");
        }
    }

    @Override
    public void replay(long lowRevision, long revision, boolean sendDeltas, ISVNEditor editor) throws SVNException {
        before("replay");
        try {
            repo.replay(lowRevision, revision, sendDeltas, editor);
        } finally {
            after("replay");
        }
    }

    @Override
    public void setAuthenticationManager(ISVNAuthenticationManager authManager) {
        // delegated without before/after notification
        repo.setAuthenticationManager(authManager);
    }

    /**
     * Setting the canceller is hooked, unlike setAuthenticationManager and setLocation.
     */
    @Override
    public void setCanceller(ISVNCanceller canceller) {
        before("setCanceller");
        try {
            repo.setCanceller(canceller);
        } finally {
            after("setCanceller");
        }
    }

    @Override
    public void setDebugLog(ISVNDebugLog log) {
        before("setDebugLog");
        try {
            repo.setDebugLog(log);
        } finally {
            after("setDebugLog");
        }
    }

    /**
     * A new location is set only on the delegate; getLocation reads it back from there, so the two
     * stay consistent.
     */
    @Override
    public void setLocation(SVNURL url, boolean forceReconnect) throws SVNException {
        // delegated without before/after notification
        repo.setLocation(url, forceReconnect);
    }

    @Override
    public void setRevisionPropertyValue(long revision, String propertyName, SVNPropertyValue propertyValue) throws SVNException {
        before("setRevisionPropertyValue");
        try {
            repo.setRevisionPropertyValue(revision, propertyName, propertyValue);
        } finally {
            after("setRevisionPropertyValue");
        }
    }

    @Override
    public void setTunnelProvider(ISVNTunnelProvider tunnelProvider) {
        before("setTunnelProvider");
        try {
            repo.setTunnelProvider(tunnelProvider);
        } finally {
            after("setTunnelProvider");
        }
    }

    /**
     * status is the recursive-flag form and status2 the SVNDepth form.
     */
    @Override
    public void status(long revision, String target, boolean recursive, ISVNReporterBaton reporter, ISVNEditor editor)
            throws SVNException {
        before("status");
        try {
            repo.status(revision, target, recursive, reporter, editor);
        } finally {
            after("status");
        }
    }

    @Override
    public void status(long revision, String target, SVNDepth depth, ISVNReporterBaton reporter, ISVNEditor editor)
            throws SVNException {
        before("status2");
        try {
            repo.status(revision, target, depth, reporter, editor);
        } finally {
            after("status2");
        }
    }

    @Override
    public void testConnection() throws SVNException {
        before("testConnection");
        try {
            repo.testConnection();
        } finally {
            after("testConnection");
        }
    }

    /**
     * Even toString goes through the hooks, so a before or after implementation that turns this
     * object into a string, for example by concatenating it into a log message, calls itself again
     * without end.
     */
    @Override
    public String toString() {
        before("toString");
        try {
            return repo.toString();
        } finally {
            after("toString");
        }
    }

    @Override
    public void unlock(Map pathToTokens, boolean force, ISVNLockHandler handler) throws SVNException {
        before("unlock");
        try {
            repo.unlock(pathToTokens, force, handler);
        } finally {
            after("unlock");
        }
    }

    /**
     * The four update overloads report as update through update4; the two taking an SVNURL are
     * update2 and update4.
     */
    @Override
    public void update(long revision, String target, boolean recursive, ISVNReporterBaton reporter, ISVNEditor eidor)
            throws SVNException {
        before("update");
        try {
            repo.update(revision, target, recursive, reporter, eidor);
        } finally {
            after("update");
        }
    }

    @Override
    @Deprecated
    public void update(SVNURL url, long revision, String target, boolean recursive, ISVNReporterBaton reporter, ISVNEditor editor)
            throws SVNException {
        before("update2");
        try {
            repo.update(url, revision, target, recursive, reporter, editor);
        } finally {
            after("update2");
        }
    }

    @Override
    public void update(long revision, String target, SVNDepth depth, boolean sendCopyFromArgs, ISVNReporterBaton reporter,
            ISVNEditor eidor) throws SVNException {
        before("update3");
        try {
            repo.update(revision, target, depth, sendCopyFromArgs, reporter, eidor);
        } finally {
            after("update3");
        }
    }

    @Override
    public void update(SVNURL url, long revision, String target, SVNDepth depth, ISVNReporterBaton reporter, ISVNEditor editor)
            throws SVNException {
        before("update4");
        try {
            repo.update(url, revision, target, depth, reporter, editor);
        } finally {
            after("update4");
        }
    }

    @Override
    public boolean hasCapability(SVNCapability capability) throws SVNException {
        before("hasCapability");
        try {
            return repo.hasCapability(capability);
        } finally {
            after("hasCapability");
        }
    }

    /**
     * Each protected *Impl method here only throws UnsupportedOperationException. The public
     * methods overridden above call repo directly and never reach these, so the base class's own
     * implementation paths are left without a body.
     */
    protected ISVNEditor getCommitEditorInternal(Map locks, boolean keepLocks, SVNProperties revProps, ISVNWorkspaceMediator mediator)
            throws SVNException {
        throw new UnsupportedOperationException();
    }

    /**
     * Neither getFileRevisions override reaches this method, since both call
     * repo.getFileRevisions.
     */
    protected int getFileRevisionsImpl(String path, long startRevision, long endRevision, boolean includeMergedRevisions,
            ISVNFileRevisionHandler handler) throws SVNException {
        throw new UnsupportedOperationException();
    }

    protected long getLocationSegmentsImpl(String path, long pegRevision, long startRevision, long endRevision,
            ISVNLocationSegmentHandler handler) throws SVNException {
        throw new UnsupportedOperationException();
    }

    /**
     * The three getLocations overrides go straight to repo, so they never reach this method.
     */
    protected int getLocationsImpl(String path, long pegRevision, long[] revisions, ISVNLocationEntryHandler handler)
            throws SVNException {
        throw new UnsupportedOperationException();
    }

    /**
     * No method in this class forwards a merge-info query to repo; this throwing body is all the
     * class provides for it.
     */
    protected Map getMergeInfoImpl(String[] paths, long revision, SVNMergeInfoInheritance inherit, boolean includeDescendants)
            throws SVNException {
        throw new UnsupportedOperationException();
    }

    /**
     * All four log overrides call repo.log directly and so bypass this method.
     */
    protected long logImpl(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode,
            long limit, boolean includeMergedRevisions, String[] revisionProperties, ISVNLogEntryHandler handler) throws SVNException {
        throw new UnsupportedOperationException();
    }

    /**
     * replay forwards a single-revision replay; no method here forwards a replay over a range of
     * revisions.
     */
    protected void replayRangeImpl(long startRevision, long endRevision, long lowRevision, boolean sendDeltas, ISVNReplayHandler handler)
            throws SVNException {
        throw new UnsupportedOperationException();
    }

    /**
     * No override here forwards deleted-revision lookups, so this throwing body is the only
     * handling the class gives them.
     */
    protected long getDeletedRevisionImpl(String path, long pegRevision, long endRevision) throws SVNException {
        throw new UnsupportedOperationException();
    }

    /**
     * Inherited-property lookups likewise have no forwarding override in this class.
     */
    protected void getInheritedPropertiesImpl(String path, long revision, String propertyName, ISVNInheritedPropertiesHandler handler)
            throws SVNException {
        throw new UnsupportedOperationException();
    }
}
