package com.cydevia.platform.persistence.model;

import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.model.IStructType;

/**
 * Schema independent access interface to all kind of typed 
 * subterra object structures. 
 * <p>
 * This interface is used for all complex structures that occur as field values
 * of subterra data objects, or as return types of service calls.
 * 
 */
public interface IStructure extends IChangeListener, IChangeGenerator, IHasValues {
	/**
	 * Unlike IPObject, the prototype here is the struct type itself.
	 */
	public IStructType getPrototype();

	public Object getValue(String fieldId);
	public void setValue(String fieldId, Object value);

	public boolean isReadOnly();
	/**
	 * Per-field check, next to the check for the whole structure above.
	 */
	public boolean isReadOnly(String fieldId);
	public boolean isModified();
	
	public IEnumeration getEnumeration(String fieldId);
}
