/*
 * Gives each IFileChangesListener callback an empty body, so a subclass overrides only the
 * resource events it cares about and otherwise silently ignores creations, copies, removals,
 * modifications and moves.
 */
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

public abstract class FileChangesListenerAdapter implements
		IFileChangesListener {
	@Override
	public void resourceCreated(ILocation loc) {
		// do nothing
	}

	@Override
	public void resourceCopied(ILocation oldLoc, ILocation newLoc) {
		// do nothing
	}

	@Override
	public void resourceRemoved(ILocation loc) {
		// do nothing
	}

	@Override
	public void resourceModified(ILocation loc) {
		// do nothing
	}

	@Override
	public void resourceMoved(ILocation oldLoc, ILocation newLoc) {
		// do nothing
	}
}
