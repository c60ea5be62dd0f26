package com.cydevia.platform.service.repository;

import com.cydevia.core.util.event.IEventListener;
import com.cydevia.subterra.base.location.ILocation;

/**
 * The file changes listener is actually a plain event listener. The event
 * object is the unified resource location of the changed file. Please note that
 * folder events and deep paths are not covered by this system. The event will
 * be fired on the nearest unified resource enclosing the changed resource as
 * sub resource (on file change it will be fired for this file, on file
 * addition/removesl the nearest enclosing existing folder).
 * 
 */
public interface IFileChangesListener extends IEventListener
{
	/**
	 * The given resource was created.
	 * 
	 * @param location
	 *            The resource.
	 */
	void resourceCreated(ILocation location);

	/**
	 * The given resource was copied. The resource on the new location is a
	 * copy from an existing resource on the old location.
	 * 
	 */
	void resourceCopied(ILocation oldLocation, ILocation newLocation);

	/**
	 * The resource was removed. Please note that many SCM systems do not
	 * guarantee that a removed file or folder was empty when the removal act
	 * was performed.
	 * 
	 * @param location
	 *            The resource.
	 */
	void resourceRemoved(ILocation location);

	/**
	 * The resource was modified.
	 * 
	 * @param location
	 *            The resource.
	 */
	void resourceModified(ILocation location);

	/**
	 * The given resource was moved from the old location to the new location.
	 * 
	 */
	void resourceMoved(ILocation oldLocation, ILocation newLocation);
}
