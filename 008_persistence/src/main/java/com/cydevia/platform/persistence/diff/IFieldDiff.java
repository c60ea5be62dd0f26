package com.cydevia.platform.persistence.diff;

import java.util.Collection;

/**
 * Check isCollection to know which pair to read: single values use getBefore and getAfter, while
 * collections report added and removed values, either of which may be null.
 */
public interface IFieldDiff {
    /**
     * 
     * @return Subterra code of fields
     */
	String getFieldName();

	/**
	 * @return true if filed contain collection of value, otherwise false
	 */
	boolean isCollection();

	/**
	 * Defined if field was single value or empty collection
	 * 
	 * @return old value or null if field was not set
	 */

	Object getBefore();

	/**
	 * Defined if field was single value or empty collection
	 * 
	 * @return new value or null if field was not set
	 */
	Object  getAfter();

	/**
	 * @return not <code>null</code> for collection if some value is added in
	 *         change
	 */
	Collection getAdded();

	/**
	 * @return not <code>null</code> for collection if some value is removed in
	 *         change
	 */
	Collection getRemoved();

}
