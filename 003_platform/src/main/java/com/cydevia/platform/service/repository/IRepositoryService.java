package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

import java.net.URI;
import java.util.Collection;

/**
 * Provides access to managed repositories. A repository is resolved via a
 * symbolic name.
 */
public interface IRepositoryService
{
    /**
     * Name of the default repository. Note that for many applications the call of
     * {@link #getConnection(ILocation)} is more expedient.
     */
    String DEFAULT = "default";

    /**
     * Gets a particular repository. The repository is cached after the initial
     * load. If the repository is unknown it doesn't throw an exception. E.g. to
     * preserve its existence when a {@link IRepositoryConnection} is needed.
     * 
     * @param symname
     *            the name of the repository to get.
     * @return The repository or <code>null</code> when such a repository
     *         doesn't exist.
     */
    IRepositoryInfo getRepository(final String symname) throws RepositoryException;

    /**
     * Gets a particular repository. The repository is cached after the initial
     * load. If the repository is unknown it doesn't throw an exception. E.g. to
     * preserve its existence when a {@link IRepositoryConnection} is needed.
     * 
     * @param location
     *            the location of the repository to get.
     * @return The repository or <code>null</code> when such a repository
     *         doesn't exist.
     * @throws UnknownProjectException
     *             If a project at <code>location</code> does not exist.
     */
    IRepositoryInfo getRepository(final ILocation location) throws RepositoryException;

    /**
     * Returns the repositories which are registered at the runtime.
     * 
     * @return A collection of registered {@link IRepositoryInfo}s. For
     *         filesystem consistency the collection needs not to to be thread
     *         safe. This means one how wants to get all apart repositories can
     *         do:
     * 
     *         <pre>
     * synchronized (collection)
     * {     
     *    for (Iterator iter = collection.iterator(); iter.hasNext(); )
     *       iter.next();
     * }
     * </pre>
     */
    Collection getRepositories() throws RepositoryException;

    /**
     * Creates a connection to a particular repository. The choice of
     * <code>null</code> for <code>repository</code> leads to creation of a
     * connection to the default repository. If the repository is unknown it
     * throws an exception.
     * <p>
     * Typically, repositories are connected in the first time a particular
     * {@link IRepositoryConnection} is created and they are not disconnected
     * until the server shuts down. During the connection it might be possible
     * to decide whether the access to the repository really should be allowed or
     * not (read-only attributes of repositories etc.).
     * </p>
     * <p>
     * <b>Note</b>: Multiple calls of this function might return the same
     * connection object.
     * </p>
     * 
     * @param repository
     *            the name of the repository to connect to.
     * @return The connection or <code>null</code> when such a repository
     *         doesn't exist.
     * @throws ConnectionException
     *             If any problems connecting to the repository occurs.
     */
    IRepositoryConnection getConnection(final String repository) throws RepositoryException;

    /**
     * Creates a connection to a particular repository. The repository is
     * determined by the scheme of the URI. The choice of <code>null</code> for
     * <code>uri</code> leads to creation of a connection to the default
     * repository. If the repository is unknown it throws an exception.
     * <p>
     * Typically, repositories are connected in the first time a particular
     * {@link IRepositoryConnection} is created and they are not disconnected
     * until the server shuts down. During the connection it might be possible
     * to decide whether the access to the repository really should be allowed or
     * not (read-only attributes of repositories, etc.).
     * </p>
     * <p>
     * <b>Note</b>: Multiple calls of this function might return the same
     * connection object.
     * </p>
     * 
     * @param uri
     *            the URI to the repository to connect to.
     * @return The connection or <code>null</code> if the URI is null.
     * @throws ConnectionException
     *             If any problems connecting to the repository occur.
     * @throws UnknownProjectException
     *             If a project at <code>location</code> does not exist.
     */
    IRepositoryConnection getConnection(final ILocation uri) throws RepositoryException;

    /**
     * Creates a read only connection to a particular repository. The choice of
     * <code>null</code> for <code>uri</code> leads to creation of a connection
     * to the default repository. If the repository is unknown it throws an
     * exception.
     * <p>
     * Typically, repositories are connected in the first time a particular
     * {@link IRepositoryConnection} is created and they are not disconnected
     * until the server shuts down.
     * </p>
     * <p>
     * <b>Note</b>: Multiple calls of this function might return the same
     * connection object.
     * </p>
     * 
     * @param repository
     *            the name of the repository to connect to.
     * @return The connection or <code>null</code> when such a repository
     *         doesn't exist.
     * @throws ConnectionException
     *             If any problems connecting to the repository occurs.
     */
    IRepositoryReadOnlyConnection getReadOnlyConnection(final String repository) throws RepositoryException;

    /**
     * Creates a read only connection to a particular repository. The choice of
     * <code>null</code> for <code>uri</code> leads to creation of a connection
     * to the default repository. If the repository is unknown it throws an
     * exception.
     * <p>
     * Typically, repositories are connected in the first time a particular
     * {@link IRepositoryConnection} is created and they are not disconnected
     * until the server shuts down.
     * </p>
     * <p>
     * <b>Note</b>: Multiple calls of this function might return the same
     * connection object.
     * </p>
     * 
     * @param uri
     *            the URI to the repository to connect to.
     * @return The connection or <code>null</code> when such a repository
     *         doesn't exist.
     * @throws ConnectionException
     *             If any problems connecting to the repository occur.
     * @throws UnknownProjectException
     *             If a project at <code>location</code> does not exist.
     */
    IRepositoryReadOnlyConnection getReadOnlyConnection(final ILocation uri) throws RepositoryException;

    /**
     * Registers a listener for {@link FileChangesEvent}s on any repository. To
     * register to a particular repository use
     * #stuffFileChangesListener(IFileChangesListener, Collection, String).
     * 
     * @param listener
     *            The listener to register.
     */
    void addFileChangesListener(final IFileChangesListener listener);

    /**
     * Registers a listener for {@link FileChangesEvent}s on some locations of
     * managed repositories.
     * 
     * @param listener
     *            The listener to register.
     * @param trigger
     *            The locations to listen on. The listener will be registered
     *            with gathered repositories. <b>Note</b>: that to lighten the
     *            register process the listener will be registered with the
     *            repositories and not on those special locations.
     */
    void addFileChangesListener(final IFileChangesListener listener, final Collection trigger);

    /**
     * Removes a registered listener.
     * 
     * @param listener
     *            The listener to remove.
     */
    void removeFileChangesListener(final IFileChangesListener listener);

    /**
     * Strangely arranges a listener. The trigger collection will be gathered
     * into buckets of different repositories. The registers will be fired
     * manually with this list of buckets.
     * 
     * @param listener
     *            The listener to register.
     * @param trigger
     *            The locations to listen on.
     * @param repoName
     *            The repo name of the listener's context.
     */
    void stuffFileChangesListener(final IFileChangesListener listener, final Collection trigger, final String repoName) throws RepositoryException;

    /**
     * Returns the accessible URL of an object in repository denoted by given
     * location. The format and access level depends on repository.
     * 
     * @throws UnsupportedOperationException
     *             if repository doesn't support accessible URLs.
     */
    public URI getAccessibleURLForLocation(ILocation location) throws RepositoryException;

    /**
     * Returns location for given accessible URL of an object. Can be one of the
     * ones returned previously by getAccessibleURLForLocation or other "access
     * URL" formats defined by particular repository type.
     * 
     * <b>Implementation note</b>: repository types can implement it to return
     * null location if the given URL doesn't belong to given repository.
     * 
     * @throws UnsupportedOperationException
     *             if repositories doesnot support accessible URLs.
     */
    ILocation getLocationForAccessibleURL(URI uri) throws RepositoryException;

    /**
     * @return the driver implementation class for a specific repository type.
     */
    Class getDriver(String driver);

    /**
     * Declares no RepositoryException, unlike most methods of this service, so failures can only
     * surface as unchecked exceptions.
     */
    void startPulling();

}
