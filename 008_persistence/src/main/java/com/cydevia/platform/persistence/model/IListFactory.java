package com.cydevia.platform.persistence.model;

import com.cydevia.subterra.base.data.model.IListType;

import java.util.List;

/**
 * Specialized factory interface to create {@link ITypedList} objects.
 * <p>
 * Same as {@link IPObjectFactory}, implementations should only allow
 * a single instance of the factory to exist.
 * 
 */
public interface IListFactory extends ITypedWrapperFactory {
	/**
	 * Builds a typed list of the given list type from the given values for the owner object;
	 * readOnly marks whether the list may be changed.
	 */
	public ITypedList createList(IPObject owner, IListType proto, boolean readOnly, List values);
}
