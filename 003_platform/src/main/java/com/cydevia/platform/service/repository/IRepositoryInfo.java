package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

import java.net.URI;
import java.util.Comparator;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Describes a repository. To support repository localization only those info
 * must be available directly at registration phase. IRepositories which require
 * for example I/O access must initialize at a later stage, eg. when they have
 * to be opened via IRepositoryService#getRepository(String).
 */
public interface IRepositoryInfo
{
	/**
	 * The virtual unified resource location of the repository's root.
	 */
	ILocation getRootLocation();

	/**
	 * Returns the URI of the underlying repository. This is the URI passed to
	 * driver. It might contain password so it should be never shown to GUI.
	 * 
	 * Note: by returning null from this method driver can give UriContainer
	 * element where it can encode more information.
	 */
	URI getRepositoryUri();

	/**
	 * Returns URL of repository which can be used in an interface. This URL
	 * must NOT contain password!
	 */
	URI getRepositoryUriForUI();
	
	@NotNull URI getRepositoryUriForSystemUser();

	/**
	 * Returns the name of underlying repository.
	 */
	String getRepositoryName();

	/**
	 * Returns the description of underlying repository.
	 */
	String getDescription();

	/**
	 * Compares two revisions. Applies specification rules of the given SCM.
	 * 
	 * @return Negative value if <code>revision1</code> is regarded being smaller
	 *         than <code>revision2</code> or if revisions are incomparable.
	 *         <code>0</code> if revisions are identically regarded. Positive
	 *         value if <code>revision1</code> is regarded bigger than
	 *         <code>revision2</code> or if revisions are incomparable.
	 */
	int compareRevisions(String revision1, String revision2);

	/**
	 * Returns the comparator employed for the repository revisions.
	 */
	Comparator getRevisionComparator();

	/**
	 * Returns the accessible URL of an object in repository denoted by given
	 * location. The format and access level depends on repository.
	 * 
	 * @throws UnsupportedOperationException
	 *             if repository does not support accessible URLs.
	 */
	URI getAccessibleURLForLocation(ILocation location);

	/**
	 * Returns location which corresponds to given accessible URL of an object.
	 * Can be one of the ones returned previously by
	 * getAccessibleURLForLocation or other "access URL" formats defined by
	 * particular repository type.
	 * 
	 * <b>Implementation note</b>: repository types can implement it to return
	 * null location if the given URL doesn't belong to given repository.
	 * 
	 * @throws UnsupportedOperationException
	 *             if repository does not support accessible URLs.
	 */
	ILocation getLocationForAccessibleURL(URI uri);

	/**
	 * Tests a URI against this repository. It declares no UnsupportedOperationException, unlike
	 * the accessible-URL methods.
	 */
	boolean ownsURI(URI uri);

	Properties getRepositoryProperties();
}
