/*
 * A generic List that is also a change listener and change generator, and that exposes its list
 * type and read-only flag.
 */
package com.cydevia.platform.persistence.model;

import com.cydevia.subterra.base.data.model.IListType;

import java.util.List;

/**
 * Specialized <code>List</code> interface for subterra typed lists.
 * 
 */
@SuppressWarnings("deprecation")
public interface ITypedList<T> extends List<T>, IChangeListener, IChangeGenerator {
	public IListType getPrototype();
	public boolean isReadOnly();
}
