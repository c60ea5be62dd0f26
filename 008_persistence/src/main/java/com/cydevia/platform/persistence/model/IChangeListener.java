package com.cydevia.platform.persistence.model;

/**
 * A <code>IChangeListener</code> is an object which will be
 * notified by a {@link com.cydevia.platform.persistence.model.IChangeGenerator generator}
 * about changes that were applied to it.
 * 
 */
public interface IChangeListener {
	/**
	 * Called by an IChangeGenerator whenever a change was applied to that generator.
	 */
	public void markChanged();
}
