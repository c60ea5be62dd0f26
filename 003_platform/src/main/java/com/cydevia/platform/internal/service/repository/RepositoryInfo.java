/*
 * Describes one configured repository: its name and root location, a root URI normalized when set,
 * optional alternative URIs for the UI and the system user taken from system properties, a driver
 * class with a lazily created driver, and free-form properties. setName and setRootUri supply the
 * fields that toString, getRootLocation and URI translation read, so they must be called first. A
 * location maps to a URL by resolving its path against the root URI, and a URL maps back by
 * relativizing it. ownsURI decides ownership by prefix. Revisions compare as decimal integers.
 */
package com.cydevia.platform.internal.service.repository;

import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.driver.DriverException;
import com.cydevia.platform.service.repository.driver.IRepositoryDriver;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class RepositoryInfo implements IRepositoryInfo {

	private URI root;
	private URI rootSystem;
	private ILocation rootLoc;
	private String name, description;
	private Class driverClass;
	private IRepositoryDriver driver;

	/**
	 * Both revisions are parsed as ints and subtracted, so "9" against "10" gives -1 and "9" sorts
	 * first, unlike string order; a non-numeric revision throws NumberFormatException.
	 */
	static class RevisionComparator implements Comparator, Serializable {
		public int compare(Object o1, Object o2) {
			return Integer.parseInt((String) o1) - Integer.parseInt((String) o2);
		}
	}

	private final Properties properties = new Properties();

	private final RevisionComparator revisionComparator = new RevisionComparator();

	private ISecurityService securityService;
	/**
	 * Filled on the first call while "repo.ui" is set; after that, other values of the property
	 * are ignored for as long as it stays set.
	 */
	private URI repoUriUI;

	public ILocation getRootLocation() {
		return rootLoc;
	}

	public URI getRepositoryUri() {
		return root;
	}

    @Override
    public URI getRepositoryUriForUI() {
		// The property is checked on every call; if it is unset, the normal root URI is returned
		// even when a UI URI was cached earlier.
		String repoUI = System.getProperty("repo.ui");
		if (repoUI != null) {
			if (repoUriUI == null) {
				// Make sure 'repoUI' string ends with the trailing slash
				if (!repoUI.endsWith("/")) {
					repoUI = repoUI + "/";
				}

				try {
					repoUriUI = new URI(repoUI);
				} catch (URISyntaxException e) {
					// It must never happen
					throw new RuntimeException("Unexpected case, rootUri=" + repoUI, e);
				}
			}

			return repoUriUI;
		} else {
			return getRepositoryUri();
		}
	}

	@Override
    @NotNull
	public URI getRepositoryUriForSystemUser() {
		// Cached once computed. The "repoSystem" value is URL-part encoded, then normalized the
		// same way as the root URI; without the property, the root URI is used.
		if (rootSystem == null) {
			final String repoSystem = System.getProperty("repoSystem");
			if (repoSystem != null) {
				final URI repoSystemUri;
				try {
					repoSystemUri = new URI(HTMLHelper.encodeURLPart(repoSystem));
				} catch (URISyntaxException e) {
					throw new RuntimeException("Invalid property repoSystem - not a valid URI: " + repoSystem);
				}
				rootSystem = processRepositoryURI(repoSystemUri);
			} else {
				rootSystem = root;
			}
		}
		return rootSystem;
	}

	public String getRepositoryName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int compareRevisions(String revision1, String revision2) {
		return revisionComparator.compare(revision1, revision2);
	}

	public java.util.Comparator getRevisionComparator() {
		return revisionComparator;
	}

	public URI getAccessibleURLForLocation(ILocation location) {
		assert location != null;

		if (root.isOpaque()) {
			throw new UnsupportedOperationException(
					"This operation is not supported for opaque root uris: "
							+ root);
		}

		try {
			String path = location.getLocationPath();
			if (path.startsWith("/")) {
				path = path.substring(1);
			}

            // HACK with taking into account space and some chars BUT file is special - handle the schema encoding only
            if("file".equals(root.getScheme())) {
                return new URI("file", "", root.getPath() + path, null);
            } else {
                // The multi-argument URI constructor quotes illegal characters, so a path "a b"
                // becomes "a%20b" before resolution.
                URI locationURI = new URI(null, null, path, null);
                // Normalize the resolved URI
                return root.resolve(locationURI).normalize();
            }
		} catch (URISyntaxException e) {
			// It must never happen
			throw new RuntimeException("Unexpected case, location="
					+ location, e);
		}

	}

	public ILocation getLocationForAccessibleURL(URI uri) {
		assert uri != null;
		if (root.isOpaque()) {
			throw new UnsupportedOperationException(
					"This operation is not supported for opaque root uris: "
							+ root);
		}

        // If the URI is not under the root, relativize returns it unchanged, and its whole path is
        // appended to the root location.
        final String path = root.relativize(uri).getPath();
        return rootLoc.append(path);
	}

	public boolean ownsURI(URI uri) {
        if (uri.toString().startsWith(root.toString())) {
            return true;
        }

        if ("file".equals(uri.getScheme()) && "file".equals(root.getScheme())) {
            String uriPath = addTrailingSlash(removeStartingSlashes(uri.getPath()));
            final String repositoryPath = removeStartingSlashes(root.getPath());
            return uriPath.startsWith(repositoryPath);
        }

        return false;
	}

	public IRepositoryDriver getRepositoryDriver() throws DriverException {
		try {
			assert driverClass != null;
			if (driver == null) {
				// Created once by reflection, which needs an accessible no-argument constructor,
				// and initialized with the security service present at that moment; a later
				// setSecurityService does not reach an existing driver.
				driver = (IRepositoryDriver) driverClass.newInstance();
				driver.init(this, securityService);
			}
			return driver;
		} catch (InstantiationException e) {
			throw new DriverException(Localization.getString(
					"core.repository.message.cantGetRepositoryDriverForRepository",
					new String[] { name }), e);
		} catch (IllegalAccessException e) {
			throw new DriverException(Localization.getString(
					"core.repository.message.cantGetRepositoryDriverForRepository",
					new String[] { name }), e);
		}
	}

	public String toString() {
		return rootLoc.toString();
	}

	public void setName(String name) {
		this.name = name;
		// The root location is always this repository's name with the path "/".
		rootLoc = Location.getLocationWithRepository(name, "/");
	}

	public void setRootUri(URI rootUri) {
		root = processRepositoryURI(rootUri);
	}

	private static URI processRepositoryURI(URI repoUri) {
		if (repoUri.isOpaque()) {
			return repoUri;
		}

        // HACK with taking into account space and some chars BUT file is special - handle the schema encoding only
        if ("file".equals(repoUri.getScheme())) {
            String str = repoUri.toString();
            return URI.create(addTrailingSlash(str));
        }

		String path = repoUri.getPath();
		if (path != null) {
			path = addTrailingSlash(path);
		}

		String scheme = repoUri.getScheme();
		String host = repoUri.getHost();
		int port = repoUri.getPort();
		if (isDefaultPort(port, scheme))
			port = -1;

		try {
            repoUri = new URI(scheme, null, host, port, path, null, null);
		} catch (URISyntaxException e) {
			// It must never happen
			throw new RuntimeException("Unexpected repository URI: "
					+ repoUri, e);
		}
		return repoUri;
	}

	private static boolean isDefaultPort(int port, String scheme) {
		if (("http".equals(scheme) && port == 80)
				|| ("https".equals(scheme) && port == 443)) {
			return true;
		}
		return false;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDriverClass(Class driverClass) {
		this.driverClass = driverClass;
	}

	public Class getDriverClass() {
		return driverClass;
	}

	public void addProperty(RepositoryProperty prop) {
		properties.setProperty(prop.getName(), prop.getValue());
	}

	public Properties getRepositoryProperties() {
		// The returned Properties holds the internal set as its defaults. getProperty on it sees
		// the values, but its own table starts empty, and writing to it leaves this repository's
		// properties untouched.
		return new Properties(properties);
	}

	public void setSecurityService(ISecurityService securityService) {
		this.securityService = securityService;
	}

	private static String removeStartingSlashes(String path) {
        // Removes every leading slash, so "///a" becomes "a".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

	private static String addTrailingSlash(String path) {
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }
}
