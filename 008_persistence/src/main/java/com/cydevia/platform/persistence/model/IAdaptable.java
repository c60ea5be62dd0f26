package com.cydevia.platform.persistence.model;

/**
 * An object that can be adapted to other types (classes) on request.
 * 
 */
public interface IAdaptable {
	/**
	 * Returns an adapter of the specified type (class) or null if this object
	 * doesn't support this adapter's type.
	 */
	public Object adapt(Class type);
}
