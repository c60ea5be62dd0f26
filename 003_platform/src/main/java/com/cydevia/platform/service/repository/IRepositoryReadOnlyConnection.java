package com.cydevia.platform.service.repository;

import com.cydevia.platform.service.repository.driver.DriverException;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An I Repo Connection allows for operations on resources of the managed SCM.
 * 
 */
public interface IRepositoryReadOnlyConnection
{
	/**
	 * Returns static information about the repository. The repository is cached
	 * after the initial load.
	 */
	IRepositoryInfo getRepositoryInfo();

	/**
	 * Detects whether this connection was already connected to the location or
	 * not.
	 */
	boolean isConnected() throws RepositoryException;

	/**
	 * Detects whether an object exists at the given location or not.
	 * 
	 * <b>NOTE</b>: Visible changes (file/folder creation, removal, rename,
	 * move) may not be immediately visible due to local caching! Use
	 * {@link #getCurrentRepositoryState()} as seldom as possible! Check what is
	 * returned!
	 * 
	 * @param location
	 *            The location to test.
	 */
	boolean exists(ILocation location) throws RepositoryException;

	/**
	 * Detects whether an object is a folder.
	 * 
	 * @param location
	 *            The location to test.
	 * @throws UnknownResourceException
	 *             If a resource at <code>location</code> does not exist.
	 * @see #exists(ILocation)
	 */
	boolean isFolder(ILocation location) throws RepositoryException;

	/**
	 * Detects whether an object is a file.
	 * 
	 * @param location
	 *            The location to test.
	 * @throws UnknownResourceException
	 *             If a resource at <code>location</code> does not exist.
	 * @see #exists(ILocation)
	 */
	boolean isFile(ILocation location) throws RepositoryException;

	/**
	 * Lists all direct sub resources of some parent location.
	 * 
	 * <b>NOTE</b>: Visible changes (file/folder creation, removal, rename,
	 * move) may not be immediately visible due to local caching! Use
	 * {@link #getCurrentRepositoryState()} as seldom as possible! Check what is
	 * returned!
	 * 
	 * @param folder
	 *            The folder of the parent resource.
	 * @return A list of {@link ILocation}s of sub resources of the folder
	 *         denoted by <code>folder</code>.
	 * @param recurse
	 *            Whether the listing will be recursive or not.
	 * @throws UnknownResourceException
	 *             If a resource at <code>folder</code> does not exist.
	 * @throws ResourceException
	 *             If a resource at <code>folder</code> is not a folder.
	 * @throws AccessDeniedException
	 *             If the user does not have sufficient privileges.
	 */
	List getSubLocations(ILocation folder, boolean recurse) throws RepositoryException;

	/**
	 * Lists all direct sub resources of some parent location.
	 * 
	 * <b>NOTE</b>: Visible changes (file/folder creation, removal, rename,
	 * move) may not be immediately visible due to local caching! Use
	 * {@link #getCurrentRepositoryState()} as seldom as possible! Check what is
	 * returned!
	 * 
	 * @param location
	 *            The folder of the parent resource.
	 * @param recurse
	 *            Whether the listing will be recursive or not.
	 * @param onlyFiles
	 *            To filter out only files and not to include folders (obviously
	 *            the latter makes faster).
	 * @return A list of {@link ILocation}s of sub resources of the folder
	 *         denoted by <code>location</code>.
	 * @throws UnknownResourceException
	 *             If a resource at <code>location</code> does not exist.
	 * @throws ResourceException
	 *             If a resource at <code>location</code> is not a folder.
	 * @throws AccessDeniedException
	 *             If the user does not have sufficient privileges.
	 * 
	 */
	List getSubLocations(ILocation location, boolean recurse, boolean onlyFiles) throws RepositoryException;

	/**
	 * Returns the resource properties for the given location.
	 * 
	 * <b>NOTE</b>: Visible changes (file/folder creation, removal, rename,
	 * move) may not be immediately visible due to local caching! Use
	 * {@link #getCurrentRepositoryState()} as seldom as possible! Check what is
	 * returned!
	 * 
	 * @param location
	 *            The location of the resource.
	 * @return The resource properties.
	 * @throws UnknownResourceException
	 *             If a resource at <code>location</code> does not exist.
	 * @throws AccessDeniedException
	 *             If the user does not have sufficient privileges.
	 */
	IResourceProperties getResourceProperties(ILocation location) throws RepositoryException;

	/**
	 * Returns the contents of a file.
	 * 
	 * @param location
	 *            The location of the file.
	 * @return The file contents. The stream must represent a BINARY STREAM,
	 *         consisting of 8-bit bytes.
	 * @throws UnknownResourceException
	 *             If a resource at <code>location</code> does not exist.
	 * @throws ResourceException
	 *             If a resource at <code>location</code> is not a folder.
	 * @throws AccessDeniedException
	 *             If the user does not have sufficient privileges.
	 */
	InputStream getContent(ILocation location) throws RepositoryException;

	/**
	 * Returns the first revision number or similar value of a resource.
	 * Exemplary revision values of the actual SCM are "1" (CVS), "1" (SVN) or
	 * "c934197a077af52781aca72454b1daf3c7dd800d" (GIT). Applies only to SCM
	 * systems departing resources in origin revisions. Returns
	 * <code>null</code> otherwise.
	 * <p>
	 * <b>Attention:</b> Do neither use this method for lookup in common
	 * namespace bases nor inside lucene calls! For example, after an svn copy
	 * act was performed on the SVNKit driver, the copied resource will be
	 * indicated having a first revision of the source revision.
	 * </p>
	 * 
	 * @param location The location of the file.
	 * @return The first revision number of <code>null</code>.
	 * @throws UnknownResourceException
	 *             If a resource at <code>location</code> does not exist.
	 * @throws ResourceException
	 *             If a resource at <code>location</code> is a folder.
	 */
	String getFirstRevision(ILocation location) throws RepositoryException;

	/**
	 * Returns the last revision number or similar value of a resource. 
	 * Exemplary revision values of the actual SCM are "2" (CVS), "11" (SVN) or
	 * "c934197a077af52781aca72454b1daf3c7dd800d" (GIT). Applies only to SCM
	 * systems departing resources in origin revisions. Returns
	 * <code>null</code> otherwise.
	 * <p>
	 * <b>Attention:</b> Do neither use this method for lookup in common
	 * namespace bases nor inside lucene calls! After an svn copy act was
	 * performed on the SVNKit driver, the copied resource will be indicated
	 * having a last revision of the source revision.
	 * </p>
	 * 
	 * @param location The location of the file.
	 * @return The last revision number of <code>null</code>.
	 * @throws UnknownResourceException
	 *             If a resource at <code>location</code> does not exist.
	 * @throws ResourceException
	 *             If a resource at <code>location</code> is a folder.
	 */
	String getLastRevision(ILocation location) throws RepositoryException;

	/**
	 * Returns all changes between the given dates with the given resources.
	 * 
	 * @param resources
	 *            The resources list.
	 * @param fromDate
	 *            The date from which you want to get changes. Note that the
	 *            lower bound in most cases is not included to the result.
	 * @param toDate
	 *            The date until which you want to get changes. Create a date
	 *            with Long.MAX_VALUE to get all changes until the end.
	 * 
	 * @return A {@link Map} of the changes. Returns an empty map when no
	 *         changes are detected.
	 * @throws ResourceException
	 *             If a resource at <code>folder</code> is not a folder.
	 * @throws AccessDeniedException
	 *             If the user does not have sufficient privileges.
	 */
	 Map getChanges(Collection resources, Date fromDate, Date toDate) throws DriverException;

	/**
	 * Returns all changes between the given dates.
	 * 
	 * @param fromDate
	 *            The date from which you want to get changes.
	 * @param toDate
	 *            The date until which you want to get changes.
	 * 
	 * @return A {@link Map} of the changes. Returns an empty map when no
	 *         changes are detected.
	 * @throws AccessDeniedException
	 *             If the user does not have sufficient privileges.
	 */
	 Map getChanges(Date fromDate, Date toDate) throws DriverException;

	/**
	 * Returns a revision meta data object for the given location. If the given
	 * target location is <code>null</code> (not recommended!) then the meta
	 * data of the underlying super location are returned.
	 * 
	 * <b>NOTE</b>: Visible changes (file/folder creation, removal, rename,
	 * move) may not be immediately visible due to local caching! Use
	 * {@link #getCurrentRepositoryState()} as seldom as possible! Check what is
	 * returned!
	 * 
	 * @param location
	 *            The location for which the meta data should be returned.
	 * @param fillChangedPaths
	 *            If this value is true, the changed paths fields of the
	 *            meta-info will be filled.
	 * @return A revision object or <code>null</code> if nothing found for the
	 *         given parameters.
	 * @throws ResourceException
	 *             If a resource at <code>location</code> is not accessible.
	 */
	 IRevisionMetaData getRevisionMetaData(ILocation location, boolean fillChangedPaths) throws RepositoryException;

	/**
	 * Returns the revision meta data objects of the given location.
	 * 
	 * <b>NOTE</b>: Visible changes (file/folder creation, removal, rename,
	 * move) may not be immediately visible due to local caching! Use
	 * {@link #getCurrentRepositoryState()} as seldom as possible! Check what is
	 * returned!
	 * 
	 * @param location
	 *            At this location the revisions are regarded. Can be
	 *            <code>null</code>. In such case the revisions of the
	 *            repository are looked for.
	 * @param fillChangedPaths
	 *            If this value is true, the changed paths fields of the
	 *            meta-info will be filled (file scan for changes)
	 * 
	 * @return A list of revision meta data objects.
	 * @see #getRevisionMetaData(ILocation, boolean)
	 */
	 List getRevisionsMetaData(ILocation location, boolean fillChangedPaths) throws RepositoryException;

	/**
	 * Gets a list of revisions starting from given <code>fromRevision</code>.
	 * Both values are included in list.<br/>
	 * Returns only file locations. All entries representing folders are
	 * omitted. In case the given location represents a folder then the meta
	 * data revision objects of all underlying files are returned.
	 * 
	 * <b>NOTE</b>: Visible changes (file/folder creation, removal, rename,
	 * move) may not be immediately visible due to local caching! Use
	 * {@link #getCurrentRepositoryState()} as seldom as possible! Check what is
	 * returned!
	 * 
	 * @param location
	 *            The location of the resource for which the revisions metas
	 *            should be returned.
	 * @param fromRevision
	 *            Revision for which the meta data should be read. Must not be
	 *            <code>null</code>.
	 * @return A list of revisions. The list is empty if no revision exists for
	 *         given parameters.
	 * @throws ResourceException
	 *             If a resource at <code>location</code> is not accessible. In
	 *             particular - if the given fromRevision doesn't match the
	 *             given location
	 * @throws UnsupportedOperationException
	 *             If the repository does not support location based meta data
	 *             lookup.
	 * @throws UnsupportedOperationException
	 *             If <code>location</code> is null.
	 * @see #getRevisionMetaData(ILocation, boolean)
	 */
	 List getRevisionsMetaData(ILocation location, String fromRevision, boolean fillChangedPaths) throws DriverException;

	/**
	 * Gets a property with given name (and vendor, if applicable) of given
	 * resource or <code>null</code> if the resource doesn't exist or doesn't
	 * have the given property. If the property does not exist, <code>null</code>
	 * must be returned rather than throwing an
	 * {@link UnknownPropertyException}!
	 */
	String getProperty(ILocation location, String name)	throws RepositoryException;
	
	/**
	 * Gets all properties of given resource.
	 * @param location Resource location to get the properties for.
	 * @return Map of all properties. Keys are [vendor:]names.
	 * @throws RepositoryException
	 */
	 Map getProperties(ILocation location) throws RepositoryException;
	
	/**
	 * Returns the current state of the repository.
	 * 
	 * <b>NOTE</b>: Visible changes (file/folder creation, removal, rename,
	 * move) may not be immediately visible due to local caching! Use
	 * {@link #getCurrentRepositoryState()} as seldom as possible! Check what is
	 * returned!
	 */
	 String getCurrentRepositoryState() throws RepositoryException;

	/**
	 * Returns a representation of the repository state bound to the given date.
	 * 
	 * <b>NOTE</b>: Visible changes (file/folder creation, removal, rename,
	 * move) may not be immediately visible due to local caching! Use
	 * {@link #getCurrentRepositoryState()} as seldom as possible! Check what is
	 * returned!
	 */
	 String getRepositoryState(Date date) throws RepositoryException;

	/**
	 * Returns a representation of the repository state previous to the given
	 * state. Returns <code>null</code> if such an state doesn't exist, for
	 * example if <code>state</code> is the empty repository.
	 */
	 String getPreviousState(String state) throws RepositoryException;

	/**
	 * Returns a representation of the repository state following the given
	 * state. Returns <code>null</code> if such an state doesn't exist, for
	 * example if <code>state</code> is the last repository state.
	 */
	 String getNextState(String state) throws RepositoryException;

	/**
	 * Returns the commit date of the given state.
	 */
	 Date getRepositoryStateDate(String state) throws RepositoryException;
	
	/**
	 * Returns all changes between the given repository states with the given
	 * resources.
     * 
     * @param locations
     *            The resources list.
     * @param fromState
     *            The state from which you want to get changes. All changes from
     *            one after this state are returned. Can be <code>null</code> or
     *            empty to get all changes from the beginning until
     *            <code>toState</code>.
     * @param toState
     *            The state for which you want to get changes. All changes up
     *            until this state are returned.
     * 
     * @return A {@link Map} of the changes. Returns an empty map when no
     *         changes are detected.
     * @throws com.cydevia.platform.service.repository.driver.DriverException
     *             When a resource is not a folder.
     * @throws AccessDeniedException
     *             If the user does not have sufficient privileges.
	 */
	 Map getChanges(Collection locations, String fromState,
			String toState) throws DriverException;

	/**
	 * Returns all changes between the given repository states.
     * 
     * @param fromState
     *            The state from which you want to get changes. All changes from
     *            one after this state are returned. Can be <code>null</code> or
     *            empty to get all changes from the beginning until
     *            <code>toState</code>.
     * @param toState
     *            The state for which you want to get changes. All changes up
     *            until this state are returned.
     * @return A map between {@link ILocation}s and changed paths.
	 * @throws AccessDeniedException
	 *             If the user does not have sufficient privileges.
	 */
	 Map getChanges(String fromState, String toState) throws DriverException;

    /**
     * Returns the history of the repository. Supports changed path
     * collapsing.
     *
     * @param fromState state identifier representing a state from which to
     * start. Might be <code>null</code>.
     * @return list of revision meta data objects of the history of the
     * repository.
     */
	List<IRevisionMetaData> getMergedRevisionsMetaData(String fromState) throws DriverException;
}
