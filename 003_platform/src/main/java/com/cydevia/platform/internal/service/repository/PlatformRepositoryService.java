/*
 * Registry and entry point for named repositories. Setters inject the repository map, the driver
 * classes keyed by URI scheme, and the security and shutdown services. initializeService then
 * binds each repository to a driver, verifies it, drops those that fail, and builds the
 * ListenerManager that it also hands to the ConnectionManager. Connections, repository lookups and
 * URI/location translation all find a repository by name in the repositoryInfos map, and the
 * location-based overloads fall back to the name "default". The listener methods and startPulling
 * forward to the ListenerManager, so they need initializeService to have run first.
 */
package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IFileChangesListener;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.platform.service.repository.driver.DriverException;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.subterra.base.location.ILocation;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class PlatformRepositoryService implements IRepositoryService {
	private static final Logger log = Logger
			.getLogger(PlatformRepositoryService.class);

	/**
	 * Maps repository name to RepositoryInfo; it is a private copy of the injected map, and
	 * initializeService shrinks it when a repository has no driver or fails verification.
	 */
	private Map repositoryInfos;

	/**
	 * Maps URI scheme to driver class; it is used only to fill in a repository's driver class when
	 * none was preset.
	 */
	private Map drivers;

	/**
	 * Assigned only in initializeService, so it stays null before that and every listener method
	 * and startPulling depend on initialization.
	 */
	private ListenerManager listenerManager;

	/**
	 * Created eagerly, but it receives its ListenerManager only during initializeService.
	 */
	private ConnectionManager connectionManager = new ConnectionManager();

	private ISecurityService securityService;
	private IShutdownService shutdownService;

	public PlatformRepositoryService() {
		if (PlatformRepositoryService.log.isInfoEnabled()) {
			PlatformRepositoryService.log.info("Repository Service Created"); //$NON-NLS-1$
		}
	}

	/**
	 * An unknown name yields null rather than an exception.
	 */
	public IRepositoryInfo getRepository(String repositoryName)
			throws RepositoryException {
		return (IRepositoryInfo) repositoryInfos.get(repositoryName);
	}
	@Override
	public Collection getRepositories() {
		return repositoryInfos.values();
	}

	/**
	 * The looked-up RepositoryInfo, null for an unknown name, is handed to the ConnectionManager,
	 * which builds the connection.
	 */
	public IRepositoryConnection getConnection(String repositoryName)
			throws RepositoryException {
		return connectionManager.getConnection((RepositoryInfo) repositoryInfos
				.get(repositoryName));
	}

	public IRepositoryReadOnlyConnection getReadOnlyConnection(
			String repositoryName) throws RepositoryException {
		return connectionManager
				.getReadOnlyConnection((RepositoryInfo) repositoryInfos
						.get(repositoryName));
	}

	public void addFileChangesListener(IFileChangesListener listener) {
		listenerManager.addFileChangesListener(listener);
	}

    public void addFileChangesListener(IFileChangesListener l, Collection locations) {
		listenerManager.addFileChangesListener(l, locations);
	}

	public void removeFileChangesListener(IFileChangesListener l) {
		listenerManager.removeFileChangesListener(l);
	}

	public void stuffFileChangesListener(IFileChangesListener l, Collection locations, String repState) throws RepositoryException {
		listenerManager.stuffFileChangesListener(l, locations, repState);
	}

	public Class getDriver(String schema) {
		return (Class) drivers.get(schema);
	}

	/**
	 * A location without a repository name and an unregistered repository are both reported as
	 * RepositoryException before the RepositoryInfo builds the URI.
	 */
	public URI getAccessibleURLForLocation(ILocation location)
			throws RepositoryException {
		assert location != null;

		String repositoryName = location.getRepositoryName();
	    if(repositoryName == null){
	        throw new RepositoryException("Can't get a URI for a location without a repository name");
	    }

	    IRepositoryInfo info = getRepository(repositoryName);
        if(info == null){
            throw new RepositoryException("Can't get a URI. The repository with " + repositoryName + " is not registered");
        }

	    return info.getAccessibleURLForLocation(location);
	}

	/**
	 * Repositories are tried in the map's iteration order and the first whose ownsURI accepts the
	 * URL wins; because HashMap order is unspecified, roots that overlap could match in either
	 * order.
	 */
	public ILocation getLocationForAccessibleURL(URI url)
			throws RepositoryException {
		final Collection repos = getRepositories();
		for (Iterator iter = repos.iterator(); iter.hasNext();) {
			final IRepositoryInfo repo = (IRepositoryInfo) iter.next();
			if (repo.ownsURI(url))
				return repo.getLocationForAccessibleURL(url);
		}
		throw new RepositoryException("Can't get an ILocation for "
				+ url.toString());
	}

	public void setDrivers(Map drivers) {
		this.drivers = drivers;
	}

	/**
	 * The copy also keeps removals away from the caller's map.
	 */
	public void setRepositoryInfos(Map repositories) {
		// must make copy due to removal from iterator in init below
		this.repositoryInfos = new HashMap(repositories);
	}

	/**
	 * Reads the drivers, repositoryInfos, securityService and shutdownService fields, so all four
	 * setters must be called before this.
	 */
	public void initializeService() {
		log.info("Repository Service Initialized");
		Iterator iter = repositoryInfos.values().iterator();
		while (iter.hasNext()) {
			RepositoryInfo info = (RepositoryInfo) iter.next();
			// Set before the driver is created, because getRepositoryDriver passes the security
			// service to the driver's init.
			info.setSecurityService(securityService);
			// A preset driver class is kept; otherwise the root URI's scheme picks one, e.g. an
			// "http" root uses drivers.get("http").
			if (info.getDriverClass() == null) {
				final String scheme = info.getRepositoryUri().getScheme();
				final Class driverClass = (Class) drivers.get(scheme);
				if (driverClass == null) {
					log
							.error("Can't find a driver for the scheme: "
									+ scheme + " in the repository: " + info);
					// Removing through the iterator keeps the loop valid and leaves the repository
					// out of every later lookup.
					iter.remove();
					continue;
				}

				info.setDriverClass(driverClass);
			}
			try {
				// The first call creates the driver instance; a failed verification drops only
				// this repository, and initialization continues with the rest.
				info.getRepositoryDriver().verify();
			} catch (DriverException e) {
				log.error("Can't verify repository, will be ignored. " + info,
						e);
				iter.remove();
			}
		}

		// The listener manager sees only the repositories that survived the checks above.
		listenerManager = new ListenerManager(this, getRepositories(),
				shutdownService, securityService);
		connectionManager.setListenerManager(listenerManager);
		log.info("END initializeService");
	}

	public void setSecurityService(ISecurityService securityService) {
		this.securityService = securityService;
	}

	public void setShutdownService(IShutdownService shutdownService) {
		this.shutdownService = shutdownService;
	}

	/**
	 * A null location or a location without a repository name maps to "default", so such locations
	 * resolve to the repository registered under that name.
	 */
	private String getRepositoryName(ILocation loc) {
		if (loc == null) {
			return "default";
		}
		final String name = loc.getRepositoryName();
		if (name == null) {
			return "default";
		}
		return name;
	}

	public IRepositoryConnection getConnection(ILocation location)
			throws RepositoryException {
		return getConnection(getRepositoryName(location));
	}

	public IRepositoryReadOnlyConnection getReadOnlyConnection(ILocation location)
			throws RepositoryException {
		return getReadOnlyConnection(getRepositoryName(location));
	}

	public IRepositoryInfo getRepository(ILocation loc)
			throws RepositoryException {
		return getRepository(getRepositoryName(loc));
	}

	/* (non-Javadoc)
	 * @see com.cydevia.platform.service.repository.IRepositoryService#startPulling()
	 */
	public void startPulling() {
		listenerManager.startPulling();
	}
}
