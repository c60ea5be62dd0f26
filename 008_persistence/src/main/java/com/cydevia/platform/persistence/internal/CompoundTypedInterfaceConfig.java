/*
 * Holds one type's typed-interface settings: a single factory object and one compound adapter
 * factory that absorbs every adapter factory added through addAdapters, so getAdapterFactories
 * returns a one-element list.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IAdapterFactory;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Collection;
import java.util.Collections;

/**
 * Defines limited configuration settings for a Typed Interface.
 * 
 */
public class CompoundTypedInterfaceConfig implements ITypedInterfaceConfig {

	private final CompoundAdapterFactory adapterFactory;
	private final IType type;
	private Object factory = null;

	public CompoundTypedInterfaceConfig(IType type) {
		super();
		assert (type != null);
		this.adapterFactory = new CompoundAdapterFactory();
		this.type = type;
	}

	/**
	 * Null is ignored; a second non-null factory trips the assertion only when assertions are
	 * enabled, otherwise it replaces the first.
	 */
	public void setFactory(Object factory) {
		if (factory != null) {
			assert this.factory == null : "There are multiple factories defined for type: "
					+ type.toString();
			this.factory = factory;
		}
	}

	@Override
	public Object getFactory() {
		return factory;
	}

	public IAdapterFactory getAdapterFactory() {
		return adapterFactory;
	}

	@Override
	public boolean check() {
		return true;
	}

	@Override
	public IType getType() {
		return type;
	}

	@Override
	public Collection getAdapterFactories() {
		// The returned list is immutable but wraps the live compound factory, so later addAdapters
		// calls show through it.
		return Collections.singletonList((IAdapterFactory) this.adapterFactory);
	}

	public void addAdapters(Collection adapterFactories) {
		adapterFactory.addAdapterFactories(adapterFactories);
	}
}
