package com.cydevia.platform.persistence.model;

/**
 * A <code>IChangeGenerator</code> is an object which will always notify 
 * its {@link com.cydevia.platform.persistence.model.IChangeListener change owner}
 * of changes applied to it.
 * 
 */
public interface IChangeGenerator {
	/**
	 * Sets the provided change listener as the change owner of this
	 * generator. The change owner will be notified about changes to
	 * this generator.
	 */
	public void setChangeOwner(IChangeListener owner);
}
