package com.cydevia.platform.persistence.model;

/**
 * Schema independent access interface to all kind of typed 
 * subterra data objects. 
 * 
 */
public interface IHasValues {
	/**
	 * Values are read and written by id, as untyped objects.
	 */
	public Object getValue(String id);
	public void   setValue(String id, Object value);
}
