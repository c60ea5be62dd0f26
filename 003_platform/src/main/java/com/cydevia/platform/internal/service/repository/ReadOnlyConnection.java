/*
 * Read-only view of one repository that forwards queries to the driver it takes from the
 * RepositoryInfo at construction. Existence, content, property and state queries go straight to
 * the driver, while change, revision and metadata queries go through static helpers on Connection,
 * which receive the driver and the repository name. Overloads without a location list use the
 * repository's root location as the only location. The connection holds no connection state of its
 * own, and isConnected reports true.
 */
package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IResourceProperties;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.platform.service.repository.driver.DriverException;
import com.cydevia.platform.service.repository.driver.IRepositoryDriver;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReadOnlyConnection implements IRepositoryReadOnlyConnection {
	private final IRepositoryInfo info;
	private final IRepositoryDriver driver;

	/**
	 * getRepositoryDriver caches one driver per RepositoryInfo, so this connection shares that
	 * instance, and setTransactionState(false) is applied to the shared driver.
	 */
	public ReadOnlyConnection(RepositoryInfo info) throws RepositoryException {
		this.info = info;
		this.driver = info.getRepositoryDriver();
        driver.setTransactionState(false);
	}

	public IRepositoryInfo getRepositoryInfo() {
		return info;
	}

	public boolean isConnected() {
		return true; // never disconnect
	}

	public boolean exists(ILocation loc) throws RepositoryException {
		return driver.exists(loc);
	}

	public boolean isFolder(ILocation loc) throws RepositoryException {
		return driver.isFolder(loc);
	}

	public boolean isFile(ILocation loc) throws RepositoryException {
		return driver.isFile(loc);
	}

	public List getSubLocations(ILocation loc, boolean recurse)
			throws RepositoryException {
		return getSubLocationsImpl(loc, recurse, null);
	}

	public List getSubLocations(ILocation loc, boolean recurse,
			boolean foldersOnly) throws RepositoryException {
		return getSubLocationsImpl(loc, recurse, foldersOnly);
	}

	/**
	 * A null foldersOnly comes only from the two-argument overload; in that case a location that
	 * is not a folder gives an empty list without asking the driver. When foldersOnly is given,
	 * even as false, the folder check is skipped and the driver decides.
	 */
	private List getSubLocationsImpl(ILocation loc, boolean recurse,
			Boolean foldersOnly) throws RepositoryException {
		if (foldersOnly == null && !isFolder(loc)) {
			// Collections.EMPTY_LIST is immutable, so callers cannot add to this result.
			return Collections.EMPTY_LIST;
		}
		return driver.getSubItems(loc, recurse, foldersOnly);
	}

	public IResourceProperties getResourceProperties(ILocation loc)
			throws RepositoryException {
		return driver.getResourceProperties(loc);
	}

	public InputStream getContent(ILocation loc) throws RepositoryException {
		return driver.getContent(loc);
	}

	public String getLastRevision(ILocation loc) throws RepositoryException {
		return Connection.getLastRevision(loc, driver);
	}

    public Map getChanges(Date startDate, Date endDate)
        throws DriverException
    {
        // The root location stands for the whole repository, so this reports changes anywhere in
        // it between the two dates.
        return this.getChanges(Collections.singletonList(info.getRootLocation()), startDate, endDate);
    }

    public Map getChanges(Collection locations, Date startDate, Date endDate)
        throws DriverException
    {
        return Connection.getChanges(locations, startDate, endDate, driver, info.getRepositoryName());
    }

    public Map getChanges(String startRepState, String endRepState)
        throws DriverException
    {
        // Same as the date variant, but bounded by repository states instead of dates.
        return this.getChanges(Collections.singletonList(info.getRootLocation()), startRepState, endRepState);
    }

    public Map getChanges(Collection locations, String startRepState, String endRepState)
        throws DriverException
    {
        return Connection.getChanges(locations, startRepState, endRepState, driver, info.getRepositoryName());
    }

    public Iterator<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>> iterateChanges(Collection locations, String startRepState) throws DriverException {
		return Connection.iterateChanges(locations, startRepState, driver, info.getRepositoryName());
	}

    public IRevisionMetaData getRevisionMetaData(ILocation loc, boolean extended)
        throws RepositoryException
    {
        return Connection.getRevisionMetaData(loc, extended, driver, info.getRepositoryName());
    }

    public List getRevisionsMetaData(ILocation loc, boolean extended)
            throws RepositoryException {
        // Starts the history at the location's first revision and passes null as toRevision to the
        // three-argument overload.
        final String firstRevision = driver.getFirstRevision(loc);
        return getRevisionsMetaData(loc.setRevision(firstRevision), null,
                extended);
    }

    public List getRevisionsMetaData(ILocation loc, String toRevision, boolean extended)
            throws DriverException {
        return Connection.getRevisionsMetaData(loc, toRevision, extended, driver, info.getRepositoryName());
    }

	public String getProperty(ILocation loc, String name)
			throws RepositoryException {
		return driver.getCustomProperty(loc, name);
	}

	public Map getProperties(ILocation loc) throws RepositoryException {
		return driver.getCustomProperties(loc);
	}

    public IRepositoryDriver getDriver()
    {
        return driver;
    }

    public String getFirstRevision(ILocation loc)
        throws RepositoryException
    {
        return driver.getFirstRevision(loc);
    }

    public String getCurrentRepositoryState()
        throws RepositoryException
    {
        // The repository state is the last revision of the root location, so a change anywhere in
        // the repository moves it.
        return driver.getLastRevision(info.getRootLocation());
    }

    public String getRepositoryState(Date date) throws RepositoryException {
        return driver.getRepositoryState(date);
    }

    public String getPreviousState(String state) throws RepositoryException {
        return driver.getPreviousState(state);
    }

    public String getNextState(String state) throws RepositoryException {
        return driver.getNextState(state);
    }

    public Date getRepositoryStateDate(String repositoryState) throws RepositoryException
    {
        // Receives the whole RepositoryInfo rather than just its name.
        return Connection.getRepositoryStateDate(repositoryState, driver, info);
    }

	/**
	 * {@inheritDoc}
	 */
	public List<IRevisionMetaData> getMergedRevisionsMetaData(String state) throws DriverException {
		return driver.getMergedRevisionsMetaData(state);
	}

	public void checkout(File checkoutDir, Collection<ILocation> locs) {
		driver.checkout(checkoutDir, locs);
	}

}
