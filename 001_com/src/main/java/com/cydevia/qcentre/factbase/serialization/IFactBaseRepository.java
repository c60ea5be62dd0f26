package com.cydevia.qcentre.factbase.serialization;

import com.cydevia.qcentre.factbase.IFactBase;

import java.io.IOException;

/**
 * An interface for implementing a facility for storing and retrieving factbases.
 *
 */
public interface IFactBaseRepository {
	/**
	 * Keyword representing the snapshot tag.
	 */
	String SNAPSHOT = "SNAPSHOT";

	/**
	 * Stores a factbase in the repository.
	 *
	 * @param factBase
	 *            the factbase to store into the repository
	 * @param appendTag
	 *            signals whether to store the factbase under its tag
	 * @param makeSnapshot
	 *            signals whether to write a snapshot of the factbase
	 * @exception IOException
	 *                thrown in the case of a problem in storing the
	 *                factbase
	 */
	void storeFactBase(IFactBase factBase, boolean appendTag, boolean makeSnapshot) throws IOException;

	/**
	 * Loads a factbase from the repository.
	 *
	 * @param factBaseId
	 *            the identifier of the factbase
	 * @param buildArtifact
	 *            the identifier of the build artifact
	 * @param tag
	 *            the tag to look for
	 * @param snapshot
	 *            signals whether to look for a snapshot
	 * @return the retrieved factbase
	 * @exception IOException
	 *                thrown in the case of a problem in retrieving the factbase
	 */
	IFactBase loadFactBase(String factBaseId, String buildArtifact, String tag, boolean snapshot) throws IOException;

	/**
	 * Checks if a given factbase exists within the repository.
	 *
	 * @param factBaseId
	 *            the identifier of the factbase
	 * @param buildArtifact
	 *            the identifier of the build artifact
	 * @param tag
	 *            the tag to look for
	 * @param snapshot
	 *            signals whether to look for a snapshot
	 * @return true if the factbase exists in the repository, false otherwise
	 */
	boolean exists(String factBaseId, String buildArtifact, String tag, boolean snapshot);

	/**
	 * Gets the time stamp of the last modification of a given factbase.
	 *
	 * @param factBaseId
	 *            the identifier of the factbase
	 * @param buildArtifact
	 *            the identifier of the build artifact
	 * @param tag
	 *            the tag to look for
	 * @param snapshot
	 *            signals whether to look for a snapshot
	 * @return the time stamp
	 */
	long getLastModificationTime(String factBaseId, String buildArtifact, String tag, boolean snapshot);

	/**
	 * Gets the stored tags for the given factbase identifier and build artifact
	 * identifier.
	 *
	 * @param factBaseId
	 *            the identifier of the factbase
	 * @param buildArtifact
	 *            the identifier of the build artifact
	 * @return the array of available tags
	 */
	String[] getStoredTags(String factBaseId, String buildArtifact);
}
