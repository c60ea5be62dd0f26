package com.cydevia.platform.service.repository;

/**
 * The file changes listener is actually a plain event listener. The event
 * object is the unified resource location of the changed file. Please note that
 * folder events and deep paths are not covered by this system. The event will
 * be fired on the nearest unified resource enclosing the changed resource as
 * sub resource (on file change it will be fired for this file, on file
 * addition/removesl the nearest enclosing existing folder).
 * 
 */
public interface IExtendedFileChangesListener extends IFileChangesListener {
	/**
	 * A new revision was added to a repository or it was updated from a remote
	 * repository.
	 * 
	 * @param repositoryName
	 *            The repository name.
	 * @param revision
	 *            The last revision value of the repository.
	 */
	void revisionAdded(String repositoryName, String revision);

	/**
	 * Informs the runtime whether changes of particular resources, that is the
	 * event objects will be propagated, or only the changes on the repository
	 * level as in {@link #revisionAdded(String, String)} should be fired.
	 */
	boolean ignoresResourceChanges();
}
