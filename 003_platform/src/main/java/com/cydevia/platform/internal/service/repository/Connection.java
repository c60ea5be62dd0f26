/*
 * Gives a repository driver transactional behaviour and takes part in XA transactions. Write calls
 * (create, makeFolders, delete, move, copy, setContent, setProperty, removeProperty) are only
 * recorded in a TxInfo. Reads merge that pending state with what the driver reports. commit
 * replays the recorded work against the driver inside one driver activity, which yields the new
 * revision. It then caches the resulting change events through RevisionMetaData. start must come
 * first: it sets xid and sets status to TMJOIN, and the repository methods assert both. rollback
 * and forget throw the pending state away, and a successful commit clears xid. The static helpers
 * serve revision and change queries, feeding and reading the RevisionMetaData cache.
 */
package com.cydevia.platform.internal.service.repository;

import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.internal.service.repository.cache.IContentCache;
import com.cydevia.platform.internal.service.repository.cache.IPropertyCache;
import com.cydevia.platform.internal.service.repository.cache.MemoryCache;
import com.cydevia.platform.internal.service.repository.cache.PropertyCache;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IResourceProperties;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.platform.service.repository.ResourceConflictException;
import com.cydevia.platform.service.repository.UnknownResourceException;
import com.cydevia.platform.service.repository.driver.DriverException;
import com.cydevia.platform.service.repository.driver.IRepositoryDriver;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Logger;

public class Connection implements IRepositoryConnection, XAResource {
    private static final Logger log = Logger.getLogger(Connection.class);

    /**
     * Thin static delegate to the driver. It exists so the static metadata helpers and the
     * instance getLastRevision share one lookup.
     */
    static String getLastRevision(final ILocation loc, final IRepositoryDriver driver) throws RepositoryException {
        return driver.getLastRevision(loc);
    }

    /**
     * A location without a revision is first pinned to the driver's last revision, so the result
     * always describes one concrete revision. Extended lookups always go to the driver and return
     * location-change data. Plain lookups try the cache first and store what the driver returns.
     * Example: loc /a with no revision and a last revision of "42" gives metadata for "42".
     */
    static IRevisionMetaData getRevisionMetaData(ILocation loc, final boolean extended, final IRepositoryDriver driver, String repositoryName)
            throws RepositoryException {
        String revision = loc.getRevision();
        if (revision == null) {
            revision = getLastRevision(loc, driver);
            loc = loc.setRevision(revision);
        }
        IRevisionMetaData revMeta;
        if (extended) {
            // Using the location's own revision as both start and end asks for exactly one
            // revision's changes. The whole list is cached before its only entry is taken.
            final List result = driver.getRevisionLocationChanges(loc, loc.getRevision());
            RevisionMetaData.putToCache(repositoryName, result);
            // The assert runs only when assertions are enabled. If the list is empty, get(0)
            // throws IndexOutOfBoundsException either way.
            assert result.size() == 1 : "Size is " + result.size() + " for loc " + loc;
            revMeta = (IRevisionMetaData)result.get(0);
        } else {
            revMeta = RevisionMetaData.getFromCache(repositoryName, loc.getRevision());
            if (revMeta == null) {
                revMeta = driver.getRevisionMetaData(loc);
                RevisionMetaData.putToCache(repositoryName, revMeta);
            }
        }
        // sanity check: the returned metadata must belong to the requested revision
        if (revision != null && revMeta != null && !revision.equals(revMeta.getName())) {
            log.error("INTERNAL ERROR: wanted metadata for revision " + revision + " (location " + loc + "), but got " + revMeta);
        }
        return revMeta;
    }

    /**
     * Queries metadata from the root pinned at the given state, up to that same state. An empty
     * answer yields null. Otherwise everything is cached and the date of the first entry is
     * returned.
     */
    static Date getRepositoryStateDate(final String repositoryState, final IRepositoryDriver driver, final IRepositoryInfo info) throws RepositoryException {
        List metaData = driver.getRevisionsMetaData(info.getRootLocation().setRevision(repositoryState), repositoryState);
        if (metaData.isEmpty()) {
            return null;
        }
        RevisionMetaData.putToCache(info.getRepositoryName(), metaData);
        IRevisionMetaData revMetaData = (IRevisionMetaData)metaData.get(0);
        return revMetaData.getDate();
    }

    /**
     * extended picks location-change records over plain revision records. Either list is cached in
     * full before it is handed back, so later single-revision lookups can be served from the
     * cache.
     */
    static List getRevisionsMetaData(final ILocation loc, final String toRevision, final boolean extended, final IRepositoryDriver driver,
            final String repositoryName)
            throws DriverException {
        final List result;
        if (extended) {
            result = driver.getRevisionLocationChanges(loc, toRevision);
        } else {
            result = driver.getRevisionsMetaData(loc, toRevision);
        }
        RevisionMetaData.putToCache(repositoryName, result);
        return result;
    }

    /**
     * Each date is turned into a repository state by the driver before the state-based overload
     * runs. A null date is not looked up; it stays a null state and is passed on as is.
     */
    static Map getChanges(final Collection locations, final Date startDate, final Date endDate, final IRepositoryDriver driver, String repositoryName) throws DriverException {
        String startRepState = null;
        if (startDate != null) {
            startRepState = driver.getRepositoryState(startDate);
        }
        String endRepState = null;
        if (endDate != null) {
            endRepState = driver.getRepositoryState(endDate);
        }
        return getChanges(locations, startRepState, endRepState, driver, repositoryName);
    }

    /**
     * The cache is consulted first, and a null from it means a miss. Only on a miss is the driver
     * asked, and its whole map is then cached for the same repository name.
     */
    public static Map getChanges(final Collection locations, final String startRepState, final String endRepState, final IRepositoryDriver driver,
            String repositoryName) throws DriverException {
        Map changes = RevisionMetaData.getChangesFromCache(repositoryName, locations, startRepState, endRepState);
        if (changes == null) {
            changes = driver.getChanges(locations, startRepState, endRepState);
            RevisionMetaData.putToCache(repositoryName, changes);
        }
        return changes;
    }

    /**
     * Always passes null as the end state to the driver. Each entry is cached on its own as next()
     * hands it out, so only the entries a caller actually consumes reach the cache.
     */
    public static Iterator<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>> iterateChanges(final Collection locations, final String startRepState, final IRepositoryDriver driver,
            String repositoryName) throws DriverException {
        final Iterator<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>> inner = driver.iterateChanges(locations, startRepState, null);
        return new CollectionsUtil.ReadOnlyIterator<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>>() {
            @Override
            public boolean hasNext() {
                return inner.hasNext();
            }

            @Override
            public Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>> next() {
                Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>> e = inner.next();
                RevisionMetaData.putToCache(repositoryName, Collections.singletonMap(e.getKey(), e.getValue()));
                return e;
            }
        };
    }

    /**
     * Orders change events by how many path components their target has, shallowest first.
     * Example: a removal of /a (1 component) sorts before one of /a/b (2 components).
     * fixCollectedEvents relies on this order to keep only the topmost removals.
     */
    private final static Comparator removedComparator = new Comparator() {
        @Override
        public int compare(final Object o1, final Object o2) {
            return ((ILocationChangeMetaData)o1).getChangeLocationTo().getComponentCount()
                    - ((ILocationChangeMetaData)o2).getChangeLocationTo().getComponentCount();
        }
    };

    /**
     * Normalises the events collected in commit, in two passes. First, every created event yields
     * a clone that is not created but modified, with the other fields copied. removeAll then drops
     * any set member equal to that clone under LocationChangeMetaData equality. This covers the
     * content write commit records for every new file. Second, removals are sorted shallowest
     * first. Each removal whose target lies below an earlier one is dropped from both lists.
     * Example: removals of /a and /a/b leave only /a.
     */
    private static void fixCollectedEvents(final Set locMetas) {
        final Set unnec = new HashSet();
        final List removed = new ArrayList();
        for (final Iterator i = locMetas.iterator(); i.hasNext();) {
            final ILocationChangeMetaData lcmd = (ILocationChangeMetaData)i.next();
            if (lcmd.isCreated()) {
                LocationChangeMetaData cloned = new LocationChangeMetaData();
                cloned.setCopied(lcmd.isCopied());
                cloned.setCreated(false);
                cloned.setFromLoc(lcmd.getChangeLocationFrom());
                cloned.setModified(true);
                cloned.setMoved(lcmd.isMoved());
                cloned.setRemoved(lcmd.isRemoved());
                cloned.setToLoc(lcmd.getChangeLocationTo());
                unnec.add(cloned);
            } else if (lcmd.isRemoved()) {
                removed.add(lcmd);
            }
        }

        locMetas.removeAll(unnec);

        Collections.sort(removed, removedComparator);

        // The inner iterator starts at i + 1, so a removal never drops itself. Entries removed
        // through it also shrink the list the outer index walks.
        for (int i = 0; i < removed.size(); i++) {
            final ILocation loc = ((ILocationChangeMetaData)removed.get(i)).getChangeLocationTo();
            for (final Iterator j = removed.listIterator(i + 1); j.hasNext();) {
                final ILocationChangeMetaData locMeta = (ILocationChangeMetaData)j.next();
                if (locMeta.getChangeLocationTo().hasRootLocation(loc)) {
                    j.remove();
                    locMetas.remove(locMeta);
                }
            }
        }
    }

    /**
     * Id of the associated transaction. It is null before start, after a successful commit and
     * after rollback.
     */
    private Xid xid;
    private final IRepositoryInfo info;
    private final IRepositoryDriver driver;
    /**
     * Last XA flag applied. It is TMJOIN while the connection may be used, TMSUSPEND, TMSUCCESS or
     * TMFAIL after end, and TMFAIL after rollback.
     */
    private int status;
    /**
     * All buffered changes of the current transaction. Only rollback and forget replace it with an
     * empty one.
     */
    private TxInfo txInfo = new TxInfo();

    /**
     * Puts the driver into transactional mode as soon as the connection exists. end switches that
     * mode off again.
     */
    public Connection(final RepositoryInfo info) throws RepositoryException {
        this.info = info;
        driver = info.getRepositoryDriver();
        driver.setTransactionState(true);
    }

    Xid getXid() {
        return xid;
    }

    @Override
    public IRepositoryInfo getRepositoryInfo() {
        return info;
    }

    /**
     * True only between start (or a resume) and the next end or rollback. That is the same
     * condition the repository methods assert.
     */
    @Override
    public boolean isConnected() {
        if (xid == null || status != TMJOIN) {
            return false;
        }
        return true;
    }

    /**
     * Pending state is checked before the driver: a location created as a file or folder in this
     * transaction, or one holding buffered content, exists. Otherwise the driver decides, unless
     * the location was deleted in this transaction, in which case it is reported missing without
     * asking the driver.
     */
    @Override
    public boolean exists(final ILocation loc) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        if (txInfo.isCreatedFile(loc) || txInfo.cache.contains(loc) || txInfo.isCreatedFolder(loc) || !txInfo.isDeleted(loc) && driver.exists(loc)) {
            return true;
        }
        return false;
    }

    /**
     * A pending deletion always wins. After that, a pending folder creation means true, and a
     * pending file creation hides whatever the driver holds at that location.
     */
    @Override
    public boolean isFolder(final ILocation loc) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        if (txInfo.isDeleted(loc)) {
            return false;
        }
        if (txInfo.isCreatedFolder(loc) || !txInfo.isCreatedFile(loc) && driver.isFolder(loc)) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of isFolder: a pending file creation means true, and a pending folder creation hides
     * the driver's answer.
     */
    @Override
    public boolean isFile(final ILocation loc) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        if (txInfo.isDeleted(loc)) {
            return false;
        }
        if (txInfo.isCreatedFile(loc) || !txInfo.isCreatedFolder(loc) && driver.isFile(loc)) {
            return true;
        }
        return false;
    }

    /**
     * Records the location and then recurses to its parent until exists() reports true for some
     * ancestor. Ancestors therefore go into mkdirs after their children, and commit re-sorts them
     * by path length. Example: with only /a existing, makeFolders(/a/b/c) records /a/b/c, then
     * /a/b, and stops at /a.
     */
    @Override
    public void makeFolders(final ILocation loc) throws RepositoryException {
        assert xid != null && status == TMJOIN && !loc.hasRevision();
        ILocation conflict = txInfo.getInsideConflict(loc);
        if (conflict != null) {
            throw new ResourceConflictException(conflict, loc, "The resource located inside the previously copied (moved) resources");
        }
        if (!exists(loc)) {
            txInfo.mkdir(loc);
            makeFolders(loc.getParentLocation());
        }
    }

    @Override
    public void create(final ILocation loc, final InputStream content) throws RepositoryException {
        create(loc, content, null);
    }

    /**
     * locExists lets a caller that already knows the answer skip the exists() lookup; null means
     * check now. A new file is recorded together with any missing parent folders. For an existing
     * file only the content is replaced.
     */
    @Override
    public void create(final ILocation loc, final InputStream content, final Boolean locExists) throws RepositoryException {
        assert xid != null && status == TMJOIN && !loc.hasRevision();
        ILocation conflict = txInfo.getInsideConflict(loc);
        if (conflict != null) {
            throw new ResourceConflictException(conflict, loc, "The resource located inside the previously copied (moved) resources");
        }
        boolean locExists2;
        if (locExists == null) {
            locExists2 = exists(loc);
        } else {
            locExists2 = locExists.booleanValue();
        }
        if (!locExists2) {
            txInfo.create(loc);
            // create all folders up to this file
            makeFolders(loc.getParentLocation());
        }

        // TxInfo.create has already buffered empty content for a new file. This call overwrites it
        // with the real stream.
        setContentOnly(loc, content);
    }

    /**
     * A location carrying a revision acts as an optimistic check. If the driver's last revision is
     * newer, a conflict naming the newest revision is thrown. Example: deleting /a@10 when the
     * last revision is 12 fails with /a@12. Both revisions are parsed as long, so a non-numeric
     * revision throws NumberFormatException.
     */
    @Override
    public void delete(ILocation loc) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        final String revision = loc.getRevision();
        if (revision != null) {
            final String lastRev = getLastRevision(loc.removeRevision());
            if (Long.parseLong(lastRev) > Long.parseLong(revision)) {
                throw new ResourceConflictException(loc.setRevision(lastRev), loc);
            }
            loc = loc.removeRevision();
        }
        ILocation conflict = txInfo.getAffectConflict(loc);
        // A denied location exactly equal to loc is let through, so the source or target of a copy
        // or move can itself be deleted. Locations that contain one or lie inside one are refused.
        if (conflict != null && !conflict.equals(loc)) {
            throw new ResourceConflictException(conflict, loc,
                    "The resource contains or located inside the previously copied (moved) resources");
        }
        // simply collect resources we delete
        final List locations = getSubLocations(loc, true);
        txInfo.delete(loc);
        for (final Iterator iter = locations.iterator(); iter.hasNext();) {
            final ILocation location = (ILocation)iter.next();
            txInfo.delete(location);
        }
    }

    /**
     * The source must still exist in this transaction and must neither contain nor lie inside a
     * copied or moved location. The target must not lie inside one. The folder flag is captured
     * now so commit can choose moveFolder or moveFile.
     */
    @Override
    public void move(final ILocation oldLoc, final ILocation newLoc, final boolean overwrite) throws RepositoryException {
        assert xid != null && status == TMJOIN && !newLoc.hasRevision();
        if (txInfo.isDeleted(oldLoc)) {
            throw new UnknownResourceException(oldLoc, "The resource was previously deleted in that transaction");
        }
        ILocation conflict = txInfo.getAffectConflict(oldLoc);
        if (conflict != null) {
            throw new ResourceConflictException(conflict, oldLoc,
                    "The resource includes or located inside the previously copied moved) resources");
        }
        conflict = txInfo.getInsideConflict(newLoc);
        if (conflict != null) {
            throw new ResourceConflictException(conflict, newLoc,
                    "The resource includes or located inside the previously copied (moved) resources");
        }
        txInfo.move(isFolder(oldLoc), oldLoc, newLoc, overwrite);
    }

    /**
     * Same checks as move. TxInfo.copy only records the request and denies both ends; unlike move,
     * it leaves pending creations and buffered content where they are.
     */
    @Override
    public void copy(final ILocation oldLoc, final ILocation newLoc, final boolean overwrite) throws RepositoryException {
        assert xid != null && status == TMJOIN && !newLoc.hasRevision();
        if (txInfo.isDeleted(oldLoc)) {
            throw new UnknownResourceException(oldLoc, "The resource was previously deleted in that transaction");
        }
        ILocation conflict = txInfo.getAffectConflict(oldLoc);
        if (conflict != null) {
            throw new ResourceConflictException(conflict, oldLoc,
                    "The resource includes or located inside the previously copied (moved) resources");
        }
        conflict = txInfo.getInsideConflict(newLoc);
        if (conflict != null) {
            throw new ResourceConflictException(conflict, newLoc,
                    "The resource includes or located inside the previously copied (moved) resources");
        }
        txInfo.copy(isFolder(oldLoc), oldLoc, newLoc, overwrite);
    }

    /**
     * A location that is not a folder, including one deleted in this transaction, gives an empty
     * list. For a folder the driver knows, its items minus those deleted in this transaction come
     * first, then pending files and folders. Example: driver items /a/x and /a/y, /a/y deleted,
     * /a/z created gives [/a/x, /a/z].
     */
    @Override
    public List getSubLocations(final ILocation loc, final boolean recurse) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        if (!isFolder(loc)) {
            return Collections.EMPTY_LIST;
        }

        final List subItems = new ArrayList();
        // A folder created in this transaction does not exist in the driver yet, so only pending
        // entries are listed for it.
        if (!txInfo.isCreatedFolder(loc)) {
            // items deleted in this transaction are removed from the driver's list
            subItems.addAll(driver.getSubItems(loc, recurse, null));
            subItems.removeAll(getSubLocations(loc, txInfo.deleted, recurse));
        }
        subItems.addAll(getSubLocations(loc, txInfo.created, recurse));
        subItems.addAll(getSubLocations(loc, txInfo.mkdirs, recurse));

        return subItems;
    }

    /**
     * Unlike the two-argument form, there is no isFolder guard, so the driver is asked even for a
     * location deleted in this transaction. foldersOnly is passed to the driver, whereas the
     * two-argument form passes null for that filter. Pending folders come from mkdirs and pending
     * files from created.
     */
    @Override
    public List getSubLocations(final ILocation loc, final boolean recurse, final boolean foldersOnly) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        // As getSubLocations(loc, recurse), keeping only the folders or only the files.
        final List subItems = new ArrayList();
        if (!txInfo.isCreatedFolder(loc)) {
            subItems.addAll(driver.getSubItems(loc, recurse, foldersOnly));
            subItems.removeAll(getSubLocations(loc, txInfo.deleted, recurse));
        }
        subItems.addAll(getSubLocations(loc, foldersOnly ? txInfo.mkdirs : txInfo.created, recurse));
        return subItems;
    }

    /**
     * Picks candidates strictly below parent: all descendants when recurse is set, only direct
     * children otherwise. Example with parent /a: /a/b is always kept, /a/b/c only with recurse,
     * and /a itself never.
     */
    private Collection getSubLocations(final ILocation parent, final Collection location, final boolean recurse) {
        final List result = new ArrayList();
        for (final Iterator iter = location.iterator(); iter.hasNext();) {
            final ILocation candidate = (ILocation)iter.next();
            if (!candidate.equals(parent) && candidate.hasRootLocation(parent)) {
                if (recurse || candidate.getParentLocation().equals(parent)) {
                    result.add(candidate);
                }
            }
        }
        return result;
    }

    /**
     * Resources created in this transaction have no driver record, so their properties are built
     * from pending state. A file is recognised by its buffered content, which TxInfo.create always
     * puts in place. The change date is the current time. For all other resources the driver's
     * properties are returned unchanged.
     */
    @Override
    public IResourceProperties getResourceProperties(final ILocation loc) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        if (txInfo.isDeleted(loc)) {
            throw new UnknownResourceException(loc, "The resource was previously deleted in that transaction");
        }
        if (txInfo.isCreatedFile(loc) || txInfo.isCreatedFolder(loc)) {
            ResourceProperties props = new ResourceProperties(loc);
            props.setCustomProperties(txInfo.propertyCache.hasChanges(loc));
            if (txInfo.cache.contains(loc)) {
                props.setFileSize(txInfo.cache.getLength(loc));
                props.setResourceKind("file");
            } else {
                props.setResourceKind("folder");
            }
            props.setLastChangedDate(new Date());
            props.setAccessibleURI(getRepositoryInfo().getAccessibleURLForLocation(loc).toString());
            return props;
        }
        return driver.getResourceProperties(loc);
    }

    /**
     * Shared by create and setContent. It applies the same revision check as delete, but buffers
     * the content under loc as given, revision included; commit reads that revision back through
     * getLocationWithRevision. The conflict and deletion checks use the location without its
     * revision.
     */
    private void setContentOnly(final ILocation loc, final InputStream content) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        final String revision = loc.getRevision();
        if (revision != null) {
            final String lastRev = getLastRevision(loc.removeRevision());
            if (Long.parseLong(lastRev) > Long.parseLong(revision)) {
                throw new ResourceConflictException(loc.setRevision(lastRev), loc);
            }
        }
        ILocation locNoRevision = loc.removeRevision();
        ILocation conflict = txInfo.getInsideConflict(locNoRevision);
        if (conflict != null) {
            throw new ResourceConflictException(conflict, locNoRevision, "The resource located inside the previously copied (moved) resources");
        }
        if (txInfo.isDeleted(locNoRevision)) {
            throw new UnknownResourceException(locNoRevision, "The resource was previously deleted in that transaction");
        }
        try {
            txInfo.cache.modify(loc, content);
        } catch (final IOException e) {
            throw new RepositoryException("Can't update the content", e);
        }
    }

    /**
     * A location with a revision updates content under that revision check. One without a revision
     * goes through create, which records a creation only when the location does not exist yet.
     */
    @Override
    public void setContent(final ILocation loc, final InputStream content) throws RepositoryException {
        if (loc.hasRevision()) {
            setContentOnly(loc, content);
        } else {
            create(loc, content);
        }
    }

    /**
     * Buffered content, including the empty content of a newly created file, takes precedence over
     * the driver's stored content.
     */
    @Override
    public InputStream getContent(final ILocation loc) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        if (txInfo.cache.contains(loc)) {
            return txInfo.cache.get(loc);
        }
        return driver.getContent(loc);
    }

    @Override
    public String getLastRevision(final ILocation loc) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        return getLastRevision(loc, driver);
    }

    /**
     * The whole-repository variants wrap the root location in a one-element list and reuse the
     * collection forms.
     */
    @Override
    public Map getChanges(final Date startDate, final Date endDate) throws DriverException {
        assert xid != null && status == TMJOIN;
        return getChanges(Collections.singletonList(info.getRootLocation()), startDate, endDate);
    }

    @Override
    public Map getChanges(final Collection locations, final Date startDate, final Date endDate) throws DriverException {
        assert xid != null && status == TMJOIN;
        return getChanges(locations, startDate, endDate, driver, info.getRepositoryName());
    }

    @Override
    public Map getChanges(final String startRepState, final String endRepState) throws DriverException {
        assert xid != null && status == TMJOIN;
        return getChanges(Collections.singletonList(info.getRootLocation()), startRepState, endRepState);
    }

    @Override
    public Map getChanges(final Collection locations, final String startRepState, final String endRepState) throws DriverException {
        assert xid != null && status == TMJOIN;
        return getChanges(locations, startRepState, endRepState, driver, info.getRepositoryName());
    }

    @Override
    public IRevisionMetaData getRevisionMetaData(final ILocation loc, final boolean extended) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        return getRevisionMetaData(loc, extended, driver, info.getRepositoryName());
    }

    /**
     * Starts from the first revision the driver knows for loc, with a null end revision, and
     * caches the result like the three-argument form.
     */
    @Override
    public List getRevisionsMetaData(final ILocation loc, final boolean extended) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        final String firstRevision = driver.getFirstRevision(loc);
        return getRevisionsMetaData(loc.setRevision(firstRevision), null, extended);
    }

    @Override
    public List getRevisionsMetaData(final ILocation loc, final String toRevision, final boolean extended) throws DriverException {
        assert xid != null && status == TMJOIN;
        return getRevisionsMetaData(loc, toRevision, extended, driver, info.getRepositoryName());
    }

    /**
     * Same revision check and conflict rule as the other writes. The folder flag is stored with
     * the change so commit can choose between the folder and file property calls.
     */
    @Override
    public void setProperty(ILocation loc, final String name, final String value) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        final String revision = loc.getRevision();
        if (revision != null) {
            final String lastRev = getLastRevision(loc.removeRevision());
            if (Long.parseLong(lastRev) > Long.parseLong(revision)) {
                throw new ResourceConflictException(loc.setRevision(lastRev), loc);
            }
            loc = loc.removeRevision();
        }
        ILocation conflict = txInfo.getInsideConflict(loc);
        if (conflict != null) {
            throw new ResourceConflictException(conflict, loc, "The resource located inside the previously copied (moved) resources");
        }
        if (!exists(loc)) {
            throw new UnknownResourceException(loc, "The resource was previously deleted in that transaction");
        }
        txInfo.propertyCache.modify(loc, name, value, isFolder(loc));
    }

    /**
     * A pending value from this transaction is returned first. When the property cache gives null,
     * the driver's stored value is used.
     */
    @Override
    public String getProperty(final ILocation loc, final String name) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        if (txInfo.isDeleted(loc)) {
            throw new UnknownResourceException(loc, "The resource was previously deleted in that transaction");
        }
        String value = txInfo.propertyCache.get(loc, name);
        if (value == null) {
            value = driver.getCustomProperty(loc, name);
        }
        return value;
    }

    /**
     * Builds the merged view in three steps. It starts from the driver's properties (skipped for
     * resources created in this transaction), removes pending removals, and overlays pending
     * values. Example: driver {a=1, b=2}, b removed, a=3 and c=4 set gives {a=3, c=4}. A null key
     * collection means no pending entries of that kind.
     */
    @Override
    public Map getProperties(final ILocation loc) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        if (!exists(loc)) {
            throw new UnknownResourceException(loc, "The resource was previously deleted in that transaction");
        }

        Map result = new HashMap();
        if (!txInfo.isCreatedFile(loc) && !txInfo.isCreatedFolder(loc)) {
            result.putAll(driver.getCustomProperties(loc));
        }
        IPropertyCache cache = txInfo.propertyCache;
        Collection collection = cache.getRemovedKeys(loc);
        if (collection != null) {
            for (Iterator iter = collection.iterator(); iter.hasNext();) {
                result.remove(iter.next());
            }
        }
        collection = cache.getModifiedKeys(loc);
        if (collection != null) {
            for (Iterator iter = collection.iterator(); iter.hasNext();) {
                String name = (String)iter.next();
                String value = cache.get(loc, name);
                result.put(name, value);
            }
        }
        return result;
    }

    /**
     * Same pattern as setProperty. The removal is only buffered and is sent to the driver in
     * commit.
     */
    @Override
    public void removeProperty(ILocation loc, final String name) throws RepositoryException {
        assert xid != null && status == TMJOIN;
        final String revision = loc.getRevision();
        if (revision != null) {
            final String lastRev = getLastRevision(loc.removeRevision());
            if (Long.parseLong(lastRev) > Long.parseLong(revision)) {
                throw new ResourceConflictException(loc.setRevision(lastRev), loc);
            }
            loc = loc.removeRevision();
        }
        ILocation conflict = txInfo.getInsideConflict(loc);
        if (conflict != null) {
            throw new ResourceConflictException(conflict, loc, "The resource located inside the previously copied (moved) resources");
        }
        if (!exists(loc)) {
            throw new UnknownResourceException(loc, "The resource was previously deleted in that transaction");
        }
        txInfo.propertyCache.remove(loc, name, isFolder(loc));
    }

    /**
     * The driver is touched only when something is pending. A commit is registered with the
     * per-repository lock to get the commit message, and a driver activity is opened. Pending work
     * is replayed in a fixed order: deletions, folders, files, content, property removals,
     * property sets, copies, moves. Closing the activity yields the revision, which is recorded
     * and attached to the normalised change events in the cache. Any exception becomes
     * XA_RBROLLBACK and skips clearing xid.
     */
    @Override
    public void commit(final Xid xId, final boolean onePhase) throws XAException {
        assert xId == xid;

        String revision = null;
        try {
            if (txInfo.isSomethingToCommit()) {
                final Date now = new Date();
                RevisionResourcesLock revisionResourcesLock = RevisionResourcesLock.get(info);
                final String commitMessage = revisionResourcesLock.registerCommit(now);

                try {
                    String activityId = driver.startActivity(commitMessage);

                    Set locMetas = new LinkedHashSet();

                    // deepest locations are deleted first
                    final List deleted = new ArrayList(txInfo.deleted);
                    // Longest path first, so a child is deleted before its parent. Example: /a/b
                    // (length 4) is deleted before /a (length 2).
                    Collections.sort(deleted, new Comparator() {
                        @Override
                        public int compare(Object loc0, Object loc1) {
                            return ((ILocation)loc1).getLocationPath().length() - ((ILocation)loc0).getLocationPath().length();
                        }
                    });
                    for (Iterator iter = deleted.iterator(); iter.hasNext();) {
                        final ILocation next = (ILocation)iter.next();
                        driver.delete(activityId, next);
                        final LocationChangeMetaData lcmd = new LocationChangeMetaData();
                        lcmd.setToLoc(next);
                        lcmd.setRemoved(true);
                        locMetas.add(lcmd);
                    }

                    // parent folders are created before their children
                    final List createdFolders = new ArrayList(txInfo.mkdirs);
                    // Shortest path first. Example: /a (length 2) is made before /a/b (length 4).
                    Collections.sort(createdFolders, new Comparator() {
                        @Override
                        public int compare(Object loc0, Object loc1) {
                            return ((ILocation)loc0).getLocationPath().length() - ((ILocation)loc1).getLocationPath().length();
                        }
                    });
                    for (Iterator iter = createdFolders.iterator(); iter.hasNext();) {
                        final ILocation next = (ILocation)iter.next();
                        driver.makeFolder(activityId, next);
                        final LocationChangeMetaData lcmd = new LocationChangeMetaData();
                        lcmd.setToLoc(next);
                        lcmd.setCreated(true);
                        locMetas.add(lcmd);
                    }

                    // Files come after folders so their parents already exist. The empty content
                    // TxInfo.create buffered means each new file is also written in the content
                    // loop below.
                    for (Iterator iter = txInfo.created.iterator(); iter.hasNext();) {
                        final ILocation next = (ILocation)iter.next();
                        driver.create(activityId, next);
                        final LocationChangeMetaData lcmd = new LocationChangeMetaData();
                        lcmd.setToLoc(next);
                        lcmd.setCreated(true);
                        locMetas.add(lcmd);
                    }

                    // Content is written after all creations so every target exists. The driver
                    // receives the location with the revision the content was buffered under.
                    for (final Iterator iter = txInfo.cache.getModifiedPaths().iterator(); iter.hasNext();) {
                        final ILocation path = (ILocation)iter.next();
                        driver.setContent(activityId, txInfo.cache.getLocationWithRevision(path), txInfo.cache.get(path));
                        final LocationChangeMetaData lcmd = new LocationChangeMetaData();
                        lcmd.setToLoc(path);
                        lcmd.setModified(true);
                        locMetas.add(lcmd);
                    }

                    // Removals are sent before new values, so a property removed and then set
                    // again ends up with its new value.
                    for (final Iterator iter = txInfo.propertyCache.getRemovedKeys().iterator(); iter.hasNext();) {
                        final IPropertyCache.ICacheKey key = (IPropertyCache.ICacheKey)iter.next();
                        if (key.isFolder()) {
                            driver.removeCustomFolderProperty(activityId, key.location(), key.key());
                        } else {
                            driver.removeCustomFileProperty(activityId, key.location(), key.key());
                        }
                        final LocationChangeMetaData lcmd = new LocationChangeMetaData();
                        lcmd.setToLoc(key.location());
                        // removing a property modifies the resource
                        lcmd.setModified(true);
                        locMetas.add(lcmd);
                    }

                    for (final Iterator iter = txInfo.propertyCache.getModifiedKeys().iterator(); iter.hasNext();) {
                        final IPropertyCache.ICacheKey key = (IPropertyCache.ICacheKey)iter.next();
                        if (key.isFolder()) {
                            driver.setCustomFolderProperty(activityId, key.location(), key.key(), txInfo.propertyCache.get(key.location(), key.key()));
                        } else {
                            driver.setCustomFileProperty(activityId, key.location(), key.key(), txInfo.propertyCache.get(key.location(), key.key()));
                        }
                        final LocationChangeMetaData lcmd = new LocationChangeMetaData();
                        lcmd.setToLoc(key.location());
                        lcmd.setModified(true);
                        locMetas.add(lcmd);
                    }

                    // Copies and moves are replayed last, in the order they were requested, each
                    // recording both its source and its target.
                    for (Iterator iter = txInfo.copied.iterator(); iter.hasNext();) {
                        final CopyInfo copyInfo = (CopyInfo)iter.next();
                        if (copyInfo.folder) {
                            driver.copyFolder(activityId, copyInfo.origLoc, copyInfo.newLoc, copyInfo.overwrite);
                        } else {
                            driver.copyFile(activityId, copyInfo.origLoc, copyInfo.newLoc, copyInfo.overwrite);
                        }

                        final LocationChangeMetaData lcmd = new LocationChangeMetaData();
                        lcmd.setFromLoc(copyInfo.origLoc);
                        lcmd.setToLoc(copyInfo.newLoc);
                        lcmd.setCopied(true);
                        locMetas.add(lcmd);
                    }
                    for (Iterator iter = txInfo.moved.iterator(); iter.hasNext();) {
                        final CopyInfo copyInfo = (CopyInfo)iter.next();
                        if (copyInfo.folder) {
                            driver.moveFolder(activityId, copyInfo.origLoc, copyInfo.newLoc, copyInfo.overwrite);
                        } else {
                            driver.moveFile(activityId, copyInfo.origLoc, copyInfo.newLoc, copyInfo.overwrite);
                        }
                        final LocationChangeMetaData lcmd = new LocationChangeMetaData();
                        lcmd.setFromLoc(copyInfo.origLoc);
                        lcmd.setToLoc(copyInfo.newLoc);
                        lcmd.setMoved(true);
                        locMetas.add(lcmd);
                    }
                    // Closing the activity returns the new revision. Everything after this uses
                    // that revision.
                    revision = driver.endActivity(activityId);
                    TxLogger.addProcessedRevision(revision);
                    revisionResourcesLock.markResponsible(revision);
                    // Normalising has to happen before revision stamping: removeAll and remove
                    // compare events by their contents, which change once revisions are set.
                    Connection.fixCollectedEvents(locMetas);

                    final ISecurityService ss = PlatformContext.getPlatform().lookupService(
                            ISecurityService.class);
                    final IRevisionMetaData revMeta = new RevisionMetaData(revision, ss.getCurrentUser(), commitMessage, now);
                    final Map changes = new HashMap();
                    changes.put(revMeta, locMetas);
                    // updating new locations to new transactional revision
                    for (final Iterator i = locMetas.iterator(); i.hasNext();) {
                        final LocationChangeMetaData lcmd = (LocationChangeMetaData)i.next();
                        lcmd.setToLoc(lcmd.getChangeLocationTo().setRevision(revision));
                        ILocation from = lcmd.getChangeLocationFrom();
                        if (from != null) {
                            lcmd.setFromLoc(from.setRevision(revision));
                        }
                    }
                    RevisionMetaData.putToCache(info.getRepositoryName(), changes);

                } catch (final Exception e) {
                    // A driver conflict anywhere in the cause chain is reported as a
                    // ResourceConflictException. Its location is the driver's location, or the
                    // root when the driver gives none, and it is paired with the same location
                    // without a revision. Every other failure keeps its original cause.
                    Exception cause = e;
                    DriverException driverEx = (DriverException)ExceptionUtils.findException(e, DriverException.class);
                    if (driverEx != null && driverEx.getErrorCode() == DriverException.ErrorCode.CONFLICT) {
                        ILocation modifiedLocation = driverEx.getLocation();
                        if (modifiedLocation == null) {
                            modifiedLocation = info.getRootLocation();
                        }
                        ILocation existingLocation = modifiedLocation != null ? modifiedLocation.removeRevision() : null;
                        cause = new ResourceConflictException(existingLocation, modifiedLocation, "Resource conflict detected during commit", e);
                    }
                    final XAException exception = new XAException(XAException.XA_RBROLLBACK);
                    exception.initCause(cause);
                    throw exception;
                } finally {
                    // Runs whether the commit succeeded or failed, so the lock never keeps a
                    // commit message registered.
                    revisionResourcesLock.unregisterCommit(commitMessage);
                }
            }
        } finally {
            // Runs even when nothing was committed or the commit failed. The recorded value is
            // then null unless endActivity had already returned a revision.
            LastRevision.setLastRevisionCommitedByCurrentThread(revision);
        }

        xid = null;
    }

    /**
     * The driver leaves transactional mode before the flag is checked, so even a rejected flag has
     * already switched it off. TMSUSPEND requires an active association. TMSUCCESS and TMFAIL are
     * accepted as they come. Any other flag throws XAER_DUPID and leaves status unchanged.
     */
    @Override
    public void end(final Xid xId, final int flag) throws XAException {
        assert xid != null && xid.equals(xId);
        getDriver().setTransactionState(false);
        switch (flag) {
            case TMSUSPEND:
                assert status == TMJOIN;
                break;
            case TMSUCCESS:
            case TMFAIL:
                break;
            default:
                throw new XAException(XAException.XAER_DUPID);
        }
        status = flag;
    }

    /**
     * Discards buffered changes but keeps xid.
     */
    @Override
    public void forget(final Xid xId) {
        assert xid == xId;
        txInfo = new TxInfo();
    }

    /**
     * No timeout is tracked; the value is always 0.
     */
    @Override
    public int getTransactionTimeout() {
        return 0;
    }

    /**
     * Always answers false, so every connection counts as a resource manager of its own. For two
     * connections to equal repositories, it only asserts that they carry different transaction
     * ids.
     */
    @Override
    public boolean isSameRM(final XAResource resource) {
        if (resource instanceof Connection) {
            final Connection otherConnection = (Connection)resource;

            if (!getRepositoryInfo().equals(otherConnection.getRepositoryInfo())) {
                return false;
            }

            assert xid != otherConnection.getXid();
            return false;
        }
        return false;
    }

    /**
     * Nothing reaches the driver at prepare. All driver work happens in commit, which reports
     * failure as XA_RBROLLBACK.
     */
    @Override
    public int prepare(final Xid id) {
        // errors are not detected here; they surface during commit
        return XA_OK;
    }

    @Override
    public Xid[] recover(final int flags) {
        // The array always holds exactly one element, the current xid, which is null when no
        // transaction is associated.
        return new Xid[] { xid };
    }

    /**
     * Nothing is sent to the driver before commit, so dropping the buffered state is enough to
     * undo the transaction.
     */
    @Override
    public void rollback(final Xid id) {
        assert id == xid: "Original id is " + xid + ", given id is " + id;
        txInfo = new TxInfo(); // clear cache
        status = TMFAIL;
        xid = null;
    }

    @Override
    public boolean setTransactionTimeout(final int seconds) {
        // Transaction timeout is not supported.
        return false;
    }

    /**
     * TMNOFLAGS and TMJOIN both begin an association and require that none is active. TMRESUME
     * requires the same xid in the suspended state. Every accepted flag leaves status at TMJOIN,
     * the state the repository methods assert.
     */
    @Override
    public void start(final Xid xId, final int flag) throws XAException {
        switch (flag) {
            case TMNOFLAGS:
            case TMJOIN:
                assert xid == null;
                xid = xId;
                break;
            case TMRESUME:
                assert xid != null && xid.equals(xId) && status == TMSUSPEND;
                break;

            default:
                // other flags unsupported
                throw new XAException(XAException.XAER_DUPID);
        }
        status = TMJOIN;
    }

    public IRepositoryDriver getDriver() {
        return driver;
    }

    /**
     * Like the other state queries below, this goes straight to the driver without asserting an
     * active transaction.
     */
    @Override
    public String getFirstRevision(final ILocation loc) throws RepositoryException {
        return driver.getFirstRevision(loc);
    }

    @Override
    public String getCurrentRepositoryState() throws RepositoryException {
        // The current state is the last revision of the root location.
        return driver.getLastRevision(info.getRootLocation());
    }

    @Override
    public String getRepositoryState(final Date date) throws RepositoryException {
        return driver.getRepositoryState(date);
    }

    @Override
    public String getPreviousState(final String state) throws RepositoryException {
        return driver.getPreviousState(state);
    }

    @Override
    public String getNextState(final String state) throws RepositoryException {
        return driver.getNextState(state);
    }

    @Override
    public Date getRepositoryStateDate(final String repositoryState) throws RepositoryException {
        return getRepositoryStateDate(repositoryState, driver, info);
    }

    @Override
    public List<IRevisionMetaData> getMergedRevisionsMetaData(final String state) throws DriverException {
        return driver.getMergedRevisionsMetaData(state);
    }

    /**
     * Delegates straight to the driver, with no transaction check.
     */
    public void checkout(final File checkoutDir, final Collection<ILocation> locs) {
        driver.checkout(checkoutDir, locs);
    }

    /**
     * Immutable record of one requested copy or move. The folder flag, captured when the request
     * was made, selects the folder or file driver call. The constructor asserts that the target
     * has no revision and differs from the source.
     */
    private static final class CopyInfo {
        public final boolean folder;

        public final ILocation origLoc;

        public final ILocation newLoc;

        public final boolean overwrite;

        CopyInfo(final boolean isFolder, final ILocation origLoc, final ILocation newLoc, final boolean overwrite) {
            assert newLoc.getRevision() == null && !origLoc.equals(newLoc);
            folder = isFolder;
            this.origLoc = origLoc;
            this.newLoc = newLoc;
            this.overwrite = overwrite;
        }
    }

    /**
     * Write set of one transaction. create and mkdir cancel a pending deletion of the same
     * location instead of adding it, and delete cancels a pending creation instead of recording a
     * deletion. So a location never sits both in created or mkdirs and in deleted.
     */
    static class TxInfo {
        /**
         * Stores all folders to be created during transaction commit.
         */
        final Set mkdirs = new LinkedHashSet();

        /**
         * Stores all files to be created during transaction commit.
         */
        final Set created = new LinkedHashSet();

        /**
         * Stores all locations to be deleted during transaction commit.
         */
        final Set deleted = new LinkedHashSet();

        /**
         * Copy requests as CopyInfo, in request order, which is the order commit replays them in.
         */
        final Collection copied = new ArrayList();

        /**
         * Move requests as CopyInfo, in request order.
         */
        final Collection moved = new ArrayList();

        /**
         * Stores all modifications of the file and folder content. The entries
         * will be committed to the driver when the transaction closes.
         */
        final IContentCache cache = new MemoryCache();

        /**
         * The same as content cache.
         */
        final IPropertyCache propertyCache = new PropertyCache();

        /**
         * Both ends of every copy and move. The conflict checks compare locations against this
         * list, so later writes in or around those trees are refused.
         */
        final List denied = new ArrayList();

        /**
         * @return true if some write operation was performed
         */
        public boolean isSomethingToCommit() {
            // Pending content and property changes count as well, so a setProperty alone makes
            // commit open a driver activity.
            final boolean empty = mkdirs.isEmpty() && created.isEmpty() && deleted.isEmpty() && moved.isEmpty()
                    && cache.getModifiedPaths().isEmpty() && propertyCache.isEmpty() && copied.isEmpty();
            return !empty;
        }

        /**
         * Besides recording the move, pending folder and file creations and buffered content under
         * oldLoc are re-keyed under newLoc. Later reads then see them at their new place.
         */
        public void move(final boolean isFolder, final ILocation oldLoc, final ILocation newLoc, final boolean overwrite) {
            assert !newLoc.hasRevision();
            moved.add(new CopyInfo(isFolder, oldLoc, newLoc, overwrite));

            moved(oldLoc, newLoc, mkdirs);
            moved(oldLoc, newLoc, created);
            cache.moved(oldLoc, newLoc);

            // don't allow write operations on moved resources,
            // the same as for copied resources
            denied.add(oldLoc);
            denied.add(newLoc);
        }

        public void copy(final boolean isFolder, final ILocation origLoc, final ILocation newLoc, final boolean overwrite) {
            assert !newLoc.hasRevision();
            copied.add(new CopyInfo(isFolder, origLoc, newLoc, overwrite));

            denied.add(origLoc);
            denied.add(newLoc);
        }

        /**
         * Rebases every location under oldLoc onto newLoc. Example: oldLoc /a, newLoc /b, set
         * {/a/x, /c} becomes {/b/x, /c}. Changes are gathered first and applied after the loop,
         * because changing the set while iterating it would throw ConcurrentModificationException.
         */
        private static void moved(final ILocation oldLoc, final ILocation newLoc, final Set locs) {
            final Set removed = new HashSet();
            final Set added = new HashSet();

            for (final Iterator i = locs.iterator(); i.hasNext();) {
                final ILocation cached = (ILocation)i.next();
                if (cached.hasRootLocation(oldLoc)) {
                    final ILocation rel = cached.getRelativeLocation(oldLoc);
                    final ILocation newKey = newLoc.append(rel);
                    removed.add(cached);
                    added.add(newKey);
                }
            }
            locs.removeAll(removed);
            locs.addAll(added);
        }

        /**
         * Empties only the five location collections. The content cache, the property cache and
         * denied keep their entries.
         */
        public void clear() {
            mkdirs.clear();
            created.clear();
            deleted.clear();
            copied.clear();
            moved.clear();
        }

        /**
         * Re-creating a location deleted earlier in this transaction just cancels that deletion,
         * so the driver's resource stays and only its content is replaced. Empty content is
         * buffered so the location reads as a file of size 0 until real content arrives. An
         * IOException from the in-memory stream is ignored.
         */
        public void create(final ILocation loc) {
            assert !loc.hasRevision();
            if (deleted.contains(loc)) {
                deleted.remove(loc);
            } else {
                created.add(loc);
            }
            try {
                cache.modify(loc, new ByteArrayInputStream(new byte[0]));
            } catch (final IOException e) {
            }
        }

        /**
         * As create, a pending deletion is cancelled rather than a new folder being recorded. No
         * content is buffered, which is what marks the location as a folder in
         * getResourceProperties.
         */
        public void mkdir(final ILocation loc) {
            assert !loc.hasRevision();
            if (deleted.contains(loc)) {
                deleted.remove(loc);
            } else {
                mkdirs.add(loc);
            }
        }

        /**
         * Deleting something created in this transaction only cancels the creation. Otherwise the
         * deletion is recorded. Either way, buffered content and property changes for the location
         * are dropped.
         */
        public void delete(final ILocation loc) {
            assert !loc.hasRevision();
            if (created.contains(loc)) {
                created.remove(loc);
            } else if (mkdirs.contains(loc)) {
                // there will be no affect on the driver
                mkdirs.remove(loc);
            } else {
                deleted.add(loc);
            }
            cache.remove(loc);
            propertyCache.clearAllFor(loc);
        }

        public boolean isCreatedFolder(final ILocation loc) {
            return mkdirs.contains(loc);
        }

        public boolean isCreatedFile(final ILocation loc) {
            return created.contains(loc);
        }

        public boolean isDeleted(final ILocation loc) {
            return deleted.contains(loc);
        }

        /**
         * Returns the denied location LocationUtils relates to loc in containing or containment
         * terms, or null. Callers treat any non-null result as a conflict.
         */
        public ILocation getAffectConflict(final ILocation loc) {
            return LocationUtils.getAffectiveLocation(loc, denied);
        }

        /**
         * Returns the denied location LocationUtils finds loc inside of, or null. This is the
         * narrower check used for targets and plain writes.
         */
        public ILocation getInsideConflict(final ILocation loc) {
            return LocationUtils.getInsideLocation(loc, denied);
        }
    }
}
