package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;

/**
 * An I Repo Connection allows for operations on resources of the managed SCM.
 * 
 */
public interface IRepositoryConnection extends IRepositoryReadOnlyConnection
{

	/**
	 * Creates folders for the given location, follows the SVN behavior. If the
	 * given location points to a file, then file path is used as prefix.
	 * 
	 * @param location
	 *            The location with path of the folders.
	 * @throws RepositoryException
	 */
    void makeFolders(ILocation location) throws RepositoryException;

	/**
	 * Creates a file at <code>location</code> with the provided
	 * <code>content</code>.
	 * 
	 * @param location
	 *            The location of a resource to be created.
	 * @param content
	 *            An input stream with the contents of the file. The stream must
	 *            represent a BINARY STREAM, consisting of 8-bit bytes.
	 * @throws UnknownResourceException
	 *             If the target folder does not exist.
	 * @throws UnknownProjectException
	 *             If the target project does not exist.
	 * @throws ResourceExistsException
	 *             If a resource at <code>location</code> already exists in
	 *             specified SCM.
	 * @throws AccessDeniedException
	 *             If the user does not have sufficient privileges.
	 */
	  void create(ILocation location, InputStream content)
			throws RepositoryException;

	/**
	 * Creates or overwrites a file at <code>location</code> with the provided
	 * <code>content</code> depending on the <code>overwrite</code> parameter.
	 * 
	 * @param location
	 *            The location of a resource to be created.
	 * @param content
	 *            An input stream with the contents of the file.  The stream must
	 *            represent a BINARY STREAM, consisting of 8-bit bytes.  
	 * @param overwrite
	 *            If set and a resource at <code>location</code> already exists,
	 *            it will be overwritten. Otherwise,
	 *            {@link ResourceExistsException} will be thrown.
	 * @throws UnknownResourceException
	 *             If the target folder does not exist.
	 * @throws UnknownProjectException
	 *             If the target project does not exist.
	 * @throws ResourceExistsException
	 *             If a resource at <code>location</code> already exists and
	 *             overwrite flag is not set
	 * @throws AccessDeniedException
	 *             If the user does not have sufficient privileges.
	 */
	  void create(ILocation location, InputStream content, Boolean overwrite)
			throws RepositoryException;

	/**
	 * Deletes the resource at the given location.
	 * 
	 * @param location
	 *            The resource location.
	 * @throws UnknownResourceException
	 *             If a resource at <code>location</code> does not exist.
	 * @throws AccessDeniedException
	 *             If the user does not have sufficient privileges.
	 */
	  void delete(ILocation location) throws RepositoryException;

	/**
	 * Moves a resource from source to destination. Note that the prior existence
	 * of a file or folder in the destination location might prevent the move
	 * action. This situation is indicated through a {@link ResourceExistsException}.
	 * 
	 * @param from
	 *            The location of the source resource.
	 * @param to
	 *            The destination location.
	 * @param enforce
	 *            If true, the moved file will overwrite target location
	 *            silently.
	 * @throws RepositoryException If the target folder does  not exist and cannot be created (in case of Lucene namespace).
	 */
	  void move(ILocation from, ILocation to, boolean enforce)
			throws RepositoryException;
	
	
	/**
	 * Takes a primitive overwrite flag, unlike create(ILocation, InputStream, Boolean), so null
	 * never has to be handled. Only RepositoryException is declared, and no subclass is specified
	 * for an existing target.
	 */
	void copy(ILocation source, ILocation target, boolean overwrite) throws RepositoryException;

	/**
	 * Changes the contents of an existing file at <code>location</code> with the
	 * provided <code>content</code>
	 * 
	 * @param location
	 *            The location of a resource to be changed.
	 * @param content
	 *            An input stream with the new contents of the file. The stream must
	 *            represent a BINARY STREAM, consisting of 8-bit bytes.
	 * @throws UnknownResourceException
	 *             If the target folder does not exist.
	 * @throws UnknownProjectException
	 *             If the target project does not exist.
	 * @throws ResourceExistsException
	 *             If a resource at <code>location</code> already exists in
	 *             specified SCM.
	 * @throws AccessDeniedException
	 *             If the user does not have sufficient privileges.
	 */
	void setContent(ILocation location, InputStream content) throws RepositoryException;
	
	/**
	 * Allows for creating a new property on a particular resource. Applies only to SVN and file based repositories
	 * @param location The location on which the property should be set
	 * @param name The name of the property. We put no restrictions on this name and it must be unique.
	 * @param value The value of the property. 
	 */
	void setProperty(ILocation location, String name, String value) throws RepositoryException;
	
	/**
	 * Counterpart of setProperty. No particular exception is specified for a property that is not
	 * set.
	 */
	void removeProperty(ILocation location, String name) throws RepositoryException;
}
