/*
 * Implements the persistence layer's file storage on top of the platform repository service. Reads
 * go through a read-only connection for the location and writes through a writable one, with
 * RepositoryException rethrown as PersistenceException. Revision metadata, resource properties and
 * change listeners are wrapped in small adapter classes so the persistence interfaces see their
 * own types. Listener adapters are cached per original listener, so adding, stuffing and removing
 * the same listener hand the service the same adapter object. Repository info is cached by name,
 * with "default" fetched at construction.
 */
package com.cydevia.platform.persistence.internal.pe;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.platform.internal.service.repository.listeners.job.IInternalFileChangesListener;
import com.cydevia.platform.service.repository.IExtendedRevisionMetaData;
import com.cydevia.platform.service.repository.IFileChangesListener;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.impl.DBReindexHistoryCreator;
import com.cydevia.subterra.index.impl.StartupContext;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.internal.LocationsHistoryCache;
import com.cydevia.subterra.persistence.file.IExtendedFileChangesListener;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.file.IResourceProperties;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RepositoryFileStorage implements IFileStorage {

  private static final Logger log = Logger.getLogger(RepositoryFileStorage.class);

  /**
   * Forwards each getter to the wrapped platform metadata. Because the class is Serializable and
   * the field is not transient, the wrapped instance must itself be serializable for serialization
   * to succeed.
   */
  private static class RevisionMetaData implements IRevisionMetaData, Serializable {

    private static final long serialVersionUID = 2480372915408145770L;
    private final com.cydevia.platform.service.repository.IRevisionMetaData metaData;

    RevisionMetaData(com.cydevia.platform.service.repository.IRevisionMetaData metaData) {
      this.metaData = metaData;
    }

    public String getAuthor() {
      return metaData.getAuthor();
    }

    public Date getDate() {
      return metaData.getDate();
    }

    public String getDescription() {
      return metaData.getDescription();
    }

    public String getName() {
      return metaData.getName();
    }
  }

  /**
   * Chosen by the private getRevisionMetaData when the platform object carries change details. It
   * adds the created, copied, moved and removed flags and the from and to locations of the change.
   */
  private static class ExtendedRevisionMetaData extends RevisionMetaData implements com.cydevia.subterra.persistence.file.IExtendedRevisionMetaData {

    private static final long serialVersionUID = -7851947677524176634L;
    private final IExtendedRevisionMetaData extRevMetaData;

    ExtendedRevisionMetaData(IExtendedRevisionMetaData metaData) {
      super(metaData);
      extRevMetaData = metaData;
    }

    public ILocation getChangeLocationFrom() {
      return extRevMetaData.getChangeLocationFrom();
    }

    public ILocation getChangeLocationTo() {
      return extRevMetaData.getChangeLocationTo();
    }

    public boolean isCopied() {
      return extRevMetaData.isCopied();
    }

    public boolean isCreated() {
      return extRevMetaData.isCreated();
    }

    public boolean isMoved() {
      return extRevMetaData.isMoved();
    }

    public boolean isRemoved() {
      return extRevMetaData.isRemoved();
    }
  }

  /**
   * Both getPermanentAccessibleURI and getAccessibleURI return the same accessible URI from the
   * wrapped properties.
   */
  private static class ResourceProperties implements IResourceProperties {

    private final com.cydevia.platform.service.repository.IResourceProperties props;

    ResourceProperties(com.cydevia.platform.service.repository.IResourceProperties props) {
      this.props = props;
    }

    public String getPermanentAccessibleURI() {
      return props.getAccessibleURI();
    }

    public long getFileSize() {
      return props.getFileSize();
    }

    public String getLastChangedAuthor() {
      return props.getLastChangedAuthor();
    }

    public Date getLastChangedDate() {
      return props.getLastChangedDate();
    }

    public String getLastChangedRevision() {
      return props.getLastChangedRevision();
    }

    public ILocation getLocation() {
      return props.getLocation();
    }

    public String getResourceKind() {
      return props.getResourceKind();
    }

    public boolean hasCustomProperties() {
      return props.hasCustomProperties();
    }

    public String getAccessibleURI() {
      return props.getAccessibleURI();
    }
  }

  /**
   * Adapter registered with the repository service. Each callback forwards to the persistence
   * listener and, when debug logging is on, logs the call with the elapsed time measured by a
   * MeasureTime created just before the call.
   */
  private static class Listener implements IInternalFileChangesListener {

    private final com.cydevia.subterra.persistence.file.IFileChangesListener listener;

    Listener(com.cydevia.subterra.persistence.file.IFileChangesListener listener) {
      this.listener = listener;
    }

    /**
     * A single removal goes through the batch method with a one-element set, so the wrapped
     * listener only ever sees resourcesRemoved.
     */
    public void resourceRemoved(ILocation loc) {
      resourcesRemoved(Collections.singleton(loc));
    }

    public void resourcesRemoved(Collection<ILocation> locs) {
      MeasureTime mt = new MeasureTime();
      listener.resourcesRemoved(locs);
      if (log.isDebugEnabled()) {
        log.debug("resourcesRemoved " + locs + mt);
      }
    }

    public void resourceMoved(ILocation oldLoc, ILocation newLoc) {
      MeasureTime mt = new MeasureTime();
      listener.resourceMoved(oldLoc, newLoc);
      if (log.isDebugEnabled()) {
        log.debug("resourceMoved " + newLoc + mt);
      }
    }

    public void resourceModified(ILocation loc) {
      MeasureTime mt = new MeasureTime();
      listener.resourceModified(loc);
      if (log.isDebugEnabled()) {
        log.debug("resourceModified " + loc + mt);
      }
    }

    public void resourceCreated(ILocation loc) {
      MeasureTime mt = new MeasureTime();
      listener.resourceCreated(loc);
      if (log.isDebugEnabled()) {
        log.debug("resourceCreated " + loc + mt);
      }
    }

    public void resourceCopied(ILocation oldLoc, ILocation newLoc) {
      MeasureTime mt = new MeasureTime();
      listener.resourceCopied(oldLoc, newLoc);
      if (log.isDebugEnabled()) {
        log.debug("resourceCopied" + mt);
      }
    }
  }

  /**
   * Used for persistence listeners that implement the extended interface. The service can then ask
   * whether resource changes are ignored and report each added revision.
   */
  private static final class ExtendedListener extends Listener implements com.cydevia.platform.service.repository.IExtendedFileChangesListener {

    private final IExtendedFileChangesListener extListener;

    ExtendedListener(IExtendedFileChangesListener listener) {
      super(listener);
      this.extListener = listener;
    }

    public boolean ignoresResourceChanges() {
      return extListener.ignoresResourceChanges();
    }

    /**
     * Unlike the other callbacks, this one also logs a start line before forwarding, so the begin
     * and end of a revisionAdded call both appear in the debug log.
     */
    public void revisionAdded(String repoName, String revision) {
      if (log.isDebugEnabled()) {
        log.debug("revisionAdded " + revision + " start");
      }
      MeasureTime mt = new MeasureTime();
      extListener.revisionAdded(repoName, revision);
      if (log.isDebugEnabled()) {
        log.debug("revisionAdded " + revision + mt);
      }
    }
  }

  private final IRepositoryService repService;
  /**
   * Cache from repository name to IRepositoryInfo, seeded with "default" by the constructor and
   * extended on demand by getRepository.
   */
  private final Map repositoryInfos = new HashMap();

  public RepositoryFileStorage(IRepositoryService rs) {
    repService = rs;
    // Fetching the default repository eagerly means compareRevisions, getRevisionComparator and
    // getLocationForAccessibleURI find it already cached.
    IRepositoryInfo repository = repService.getRepository("default");
    repositoryInfos.put("default", repository);
  }

  /**
   * Maps each persistence listener to its repository-side adapter. Entries are added by
   * getListener and are not removed by removeFileChangesListener.
   */
  private Map listeners = new HashMap();

  /**
   * Returns the cached adapter, or creates and stores one, so one persistence listener always maps
   * to one adapter instance. Without this, removeFileChangesListener could not pass the service
   * the same object it had registered.
   */
  private IFileChangesListener getListener(com.cydevia.subterra.persistence.file.IFileChangesListener listener) {
    IFileChangesListener _listener = (IFileChangesListener) listeners.get(listener);
    if (_listener == null) {
      _listener = createListener(listener);
      listeners.put(listener, _listener);
    }
    return _listener;
  }

  /**
   * Picks ExtendedListener when the listener implements the extended interface, and the plain
   * Listener otherwise.
   */
  private IFileChangesListener createListener(com.cydevia.subterra.persistence.file.IFileChangesListener listener) {
    if (listener instanceof IExtendedFileChangesListener) {
      IExtendedFileChangesListener exListener = (IExtendedFileChangesListener) listener;
      return new ExtendedListener(exListener);
    } else {
      return new Listener(listener);
    }
  }

  public void addFileChangesListener(com.cydevia.subterra.persistence.file.IFileChangesListener listener) {
    repService.addFileChangesListener(getListener(listener));
  }

  public void addFileChangesListener(com.cydevia.subterra.persistence.file.IFileChangesListener listener, Collection locations) {
    repService.addFileChangesListener(getListener(listener), locations);
  }

  /**
   * Revision order always comes from the default repository, whichever location the revisions
   * belong to.
   */
  public int compareRevisions(String revision1, String revision2) {
    return getRepository("default").compareRevisions(revision1, revision2);
  }

  /**
   * On a cache miss, asks the service and stores its answer. If the service returns null, the
   * stored null looks like a miss, so the next call asks again. The assert rejects a null name
   * only when assertions are enabled.
   */
  private IRepositoryInfo getRepository(String repName) {
    assert repName != null;
    IRepositoryInfo info = (IRepositoryInfo) repositoryInfos.get(repName);
    if (info == null) {
      info = repService.getRepository(repName);
      repositoryInfos.put(repName, info);
    }
    return info;
  }

  /**
   * The writable connection is obtained for the target location newLoc, whereas move obtains it
   * for the source location oldLoc.
   */
  public void copy(ILocation oldLoc, ILocation newLoc) throws PersistenceException {
    try {
      repService.getConnection(newLoc).copy(oldLoc, newLoc, true);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  public void create(ILocation loc) throws PersistenceException {
    try {
      IRepositoryConnection connection = repService.getConnection(loc);
      connection.create(loc, new ByteArrayInputStream("".getBytes()));
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  public void delete(ILocation loc) throws PersistenceException {
    try {
      IRepositoryConnection connection = repService.getConnection(loc);
      connection.delete(loc);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Read-only queries below all use getReadConnection and differ only in the connection method
   * they call.
   */
  public boolean exists(ILocation loc) throws PersistenceException {
    try {
      return getReadConnection(loc).exists(loc);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  public InputStream getContent(ILocation loc) throws PersistenceException {
    try {
      return getReadConnection(loc).getContent(loc);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Returns the repository's current state from the connection rather than a revision tied to loc;
   * loc only selects the connection.
   */
  public String getCurrentRevision(ILocation loc) throws PersistenceException {
    try {
      return getReadConnection(loc).getCurrentRepositoryState();
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Unlike getCurrentRevision, this asks for the last revision recorded for loc itself.
   */
  public String getLastChangedRevision(ILocation loc) throws PersistenceException {
    try {
      return getReadConnection(loc).getLastRevision(loc);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  public Map getCustomProperties(ILocation loc) throws PersistenceException {
    try {
      return getReadConnection(loc).getProperties(loc);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  public String getCustomProperty(ILocation loc, String name) throws PersistenceException {
    try {
      return getReadConnection(loc).getProperty(loc, name);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Resolves the URI against the default repository. A malformed URI is printed and rethrown as an
   * unchecked RuntimeException, not as a PersistenceException.
   */
  public ILocation getLocationForAccessibleURI(String uri) {
    try {
      return getRepository("default").getLocationForAccessibleURL(new URI(uri));
    } catch (URISyntaxException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * A fixed revision name, returned without consulting the repository.
   */
  public String getOldestRevisionName() {
    return "0";
  }

  /**
   * Wraps the platform properties in the adapter, so callers see the persistence
   * IResourceProperties type.
   */
  public IResourceProperties getResourceProperties(ILocation loc) throws PersistenceException {
    try {
      return new ResourceProperties(getReadConnection(loc).getResourceProperties(loc));
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  public Comparator getRevisionComparator() {
    return getRepository("default").getRevisionComparator();
  }

  /**
   * Not supported by this storage, so every call throws UnsupportedOperationException.
   */
  public List getRevisionLocationChanges(ILocation loc, String toRevision) throws PersistenceException {
    throw new UnsupportedOperationException();
  }

  public IRevisionMetaData getRevisionMetaData(ILocation loc, boolean extended) throws PersistenceException {
    try {
      return getRevisionMetaData(getReadConnection(loc).getRevisionMetaData(loc, extended));
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Wraps the metadata in ExtendedRevisionMetaData when the platform object is extended. Callers
   * can therefore test the result with instanceof on the persistence extended interface.
   */
  private IRevisionMetaData getRevisionMetaData(com.cydevia.platform.service.repository.IRevisionMetaData revisionMetaData) {
    if (revisionMetaData instanceof IExtendedRevisionMetaData) {
      return new ExtendedRevisionMetaData((IExtendedRevisionMetaData) revisionMetaData);
    }
    return new RevisionMetaData(revisionMetaData);
  }

  /**
   * Converts each entry, in order, into the matching wrapper, and the result list has the same
   * size. An entry that is not platform IRevisionMetaData makes the cast throw ClassCastException.
   */
  public List getRevisionsMetaData(ILocation loc, String toRevision, boolean extended) throws PersistenceException {
    try {
      List revisionsMetaData = getReadConnection(loc).getRevisionsMetaData(loc, toRevision, extended);
      List result = new ArrayList(revisionsMetaData.size());
      for (Iterator iter = revisionsMetaData.iterator(); iter.hasNext();) {
        result.add(getRevisionMetaData((com.cydevia.platform.service.repository.IRevisionMetaData) iter.next()));
      }
      return result;
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  public Collection getSubLocations(ILocation loc, boolean recurse) throws PersistenceException {
    // The history cache is consulted only for a non-recursive listing of a location with a
    // revision, and only while a DB reindex history run is on this thread or the system is
    // starting up. If the cache returns null, the repository is asked instead.
    if (loc.hasRevision() && !recurse && (DBReindexHistoryCreator.isRunningOnCurrentThread() || StartupContext.isStartup())) {
      Collection<ILocation> subLocations = LocationsHistoryCache.getInstance().getSubLocations(loc);
      if (subLocations != null) {
        return subLocations;
      }
    }
    try {
      return getReadConnection(loc).getSubLocations(loc, recurse);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * This three-argument form always asks the repository and never uses the history cache.
   */
  public Collection getSubLocations(ILocation loc, boolean recurse, boolean foldersOnly) throws PersistenceException {
    try {
      return getReadConnection(loc).getSubLocations(loc, recurse, foldersOnly);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Always reports connected; the repository service is not checked.
   */
  public boolean isConnected() {
    return true;
  }

  /**
   * isFolder and isFile are separate repository queries, so a caller cannot assume one result from
   * the other.
   */
  public boolean isFolder(ILocation loc) throws PersistenceException {
    try {
      return getReadConnection(loc).isFolder(loc);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  public boolean isFile(ILocation loc) throws PersistenceException {
    try {
      return getReadConnection(loc).isFile(loc);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Every read in this class obtains a fresh read-only connection from the service for the given
   * location.
   */
  private IRepositoryReadOnlyConnection getReadConnection(ILocation loc) throws RepositoryException {
    return repService.getReadOnlyConnection(loc);
  }

  /**
   * Goes through a writable connection; what happens with folders that already exist is left to
   * the connection.
   */
  public void makeFolders(ILocation loc) throws PersistenceException {
    try {
      IRepositoryConnection connection = repService.getConnection(loc);
      connection.makeFolders(loc);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * The true flag is passed straight to the connection's move, just as copy passes it.
   */
  public void move(ILocation oldLoc, ILocation newLoc) throws PersistenceException {
    try {
      IRepositoryConnection connection = repService.getConnection(oldLoc);
      connection.move(oldLoc, newLoc, true);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  public void removeCustomProperty(ILocation loc, String name) throws PersistenceException {
    try {
      IRepositoryConnection connection = repService.getConnection(loc);
      connection.removeProperty(loc, name);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  public void removeFileChangesListener(com.cydevia.subterra.persistence.file.IFileChangesListener l) {
    // Looks up the adapter without creating one, so removing a listener that was never added does
    // nothing. The map entry stays, so adding the listener again reuses the same adapter.
    IFileChangesListener listener = (IFileChangesListener) listeners.get(l);
    if (listener != null) {
      repService.removeFileChangesListener(listener);
    }
  }

  /**
   * Passes null for locExists, so the overload below queries the connection to decide between
   * update and create.
   */
  public void setContent(ILocation loc, InputStream content) throws PersistenceException {
    setContent(loc, content, null);
  }

  public void setContent(ILocation loc, InputStream content, Boolean locExists) throws PersistenceException {
    try {
      IRepositoryConnection connection = repService.getConnection(loc);
      // A non-null locExists skips the existence check. For example, Boolean.TRUE goes straight to
      // setContent on the connection, while null calls exists on it first.
      boolean exists = locExists != null ? locExists.booleanValue() : connection.exists(loc);
      if (exists) {
        connection.setContent(loc, content);
      } else {
        // In this branch exists is false, so Boolean.FALSE is always passed to create.
        connection.create(loc, content, Boolean.valueOf(exists));
      }
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Like the other writes, this uses a writable connection for loc and wraps any
   * RepositoryException.
   */
  public void setCustomProperty(ILocation loc, String name, String value) throws PersistenceException {
    try {
      IRepositoryConnection connection = repService.getConnection(loc);
      connection.setProperty(loc, name, value);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Uses the same cached adapter as addFileChangesListener and passes the locations and the
   * starting revision on to the service.
   */
  public void stuffFileChangesListener(com.cydevia.subterra.persistence.file.IFileChangesListener l, Collection locations, String fromRevision) throws PersistenceException {
    try {
      repService.stuffFileChangesListener(getListener(l), locations, fromRevision);
    } catch (RepositoryException e) {
      throw new PersistenceException(e);
    }
  }
}
