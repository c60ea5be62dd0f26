package com.cydevia.subterra.persistence.file;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;

import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The versioned file storage the engine keeps its documents in. Reads of a location with a
 * revision read that revision; writes take part in the current transaction.
 */
public interface IFileStorage
{
    boolean isConnected();

    boolean exists(ILocation loc) throws PersistenceException;

    boolean isFile(ILocation loc) throws PersistenceException;

    boolean isFolder(ILocation loc) throws PersistenceException;

    InputStream getContent(ILocation loc) throws PersistenceException;

    void setContent(ILocation loc, InputStream content) throws PersistenceException;

    /**
     * @param locExists whether the file exists already, or null to ask the storage
     */
    void setContent(ILocation loc, InputStream content, Boolean locExists) throws PersistenceException;

    void create(ILocation loc) throws PersistenceException;

    void makeFolders(ILocation loc) throws PersistenceException;

    void delete(ILocation loc) throws PersistenceException;

    void copy(ILocation oldLoc, ILocation newLoc) throws PersistenceException;

    void move(ILocation oldLoc, ILocation newLoc) throws PersistenceException;

    Collection getSubLocations(ILocation loc, boolean recurse) throws PersistenceException;

    Collection getSubLocations(ILocation loc, boolean recurse, boolean foldersOnly) throws PersistenceException;

    Map getCustomProperties(ILocation loc) throws PersistenceException;

    String getCustomProperty(ILocation loc, String name) throws PersistenceException;

    void setCustomProperty(ILocation loc, String name, String value) throws PersistenceException;

    void removeCustomProperty(ILocation loc, String name) throws PersistenceException;

    IResourceProperties getResourceProperties(ILocation loc) throws PersistenceException;

    /**
     * @return the newest revision of the repository the location lies in
     */
    String getCurrentRevision(ILocation loc) throws PersistenceException;

    String getLastChangedRevision(ILocation loc) throws PersistenceException;

    String getOldestRevisionName();

    int compareRevisions(String revision1, String revision2);

    Comparator getRevisionComparator();

    IRevisionMetaData getRevisionMetaData(ILocation loc, boolean extended) throws PersistenceException;

    /**
     * @return the metadata of the revisions that changed the location, up to toRevision
     */
    List getRevisionsMetaData(ILocation loc, String toRevision, boolean extended) throws PersistenceException;

    List getRevisionLocationChanges(ILocation loc, String toRevision) throws PersistenceException;

    ILocation getLocationForAccessibleURI(String uri);

    void addFileChangesListener(IFileChangesListener listener);

    void addFileChangesListener(IFileChangesListener listener, Collection locations);

    void removeFileChangesListener(IFileChangesListener listener);

    /**
     * Tells the listener the changes of the locations since the revision.
     */
    void stuffFileChangesListener(IFileChangesListener listener, Collection locations, String fromRevision) throws PersistenceException;
}
