/*
 * Base listener that reports it ignores resource changes and does nothing when given a single
 * revision string.
 */
package com.cydevia.platform.service.repository;

public abstract class ExtendedFileChangesListenerAdapter extends
		FileChangesListenerAdapter implements IExtendedFileChangesListener {
	public void revisionAdded(String revision) {
		// do nothing
	}

	@Override
	public boolean ignoresResourceChanges() {
		return true;
	}
}
