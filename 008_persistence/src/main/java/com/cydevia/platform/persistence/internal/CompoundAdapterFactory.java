/*
 * Routes each adaptation request to one child adapter factory chosen by target class. Children
 * register through addAdapterFactory, which maps every class they support to them, and adapt looks
 * the target class up in that map.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IAdapterFactory;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CompoundAdapterFactory implements IAdapterFactory {

	/**
	 * Each target class maps to one child factory, and addAdapterFactory rejects a second factory
	 * for a class that is already present.
	 */
	private final Map<Class, IAdapterFactory> childFactories = new HashMap<Class, IAdapterFactory>();

	public void addAdapterFactory(IAdapterFactory factory) {
		Class[] supportedTargetClasses = factory.getSupportedTargetClasses();
		Set<Class> current = this.childFactories.keySet();
		Class classImpl;
		// All classes are checked before any is inserted, so a rejected factory leaves the map
		// unchanged; a class repeated within the same factory's own array is not rejected.
		for (Class element : supportedTargetClasses) {
			classImpl = element;
			if (current.contains(classImpl)) {
				throw new IllegalArgumentException(
						"Douple target class maping");
			}
		}
		for (Class element : supportedTargetClasses) {
			classImpl = element;
			this.childFactories.put(classImpl, factory);
		}
	}

	/**
	 * @see IAdapterFactory#adapt(IPObject, Class)
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Object adapt(IPObject adaptable, Class targetClass) {

		IAdapterFactory factory = this.childFactories.get(targetClass);

		// An unmapped target class yields null rather than an exception.
		if (factory == null) {
			return null;
		}

		return factory.adapt(adaptable, targetClass);
	}

	/**
	 * @see IAdapterFactory#getSupportedTargetClasses()
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Class[] getSupportedTargetClasses() {
		Set<Class> supportedClasses = this.childFactories.keySet();
		return supportedClasses.toArray(new Class[supportedClasses.size()]);
	}

	/**
	 * Add multiple adapter factories to the current compound factory.
	 * 
	 * @param adapterFactories
	 *            the adapter factories to add
	 */
	public void addAdapterFactories(Collection adapterFactories) {
		// Each element is cast to IAdapterFactory, so a non-factory element throws
		// ClassCastException while the factories added before it stay registered.
		for (Object adapterFactory : adapterFactories) {
			addAdapterFactory((IAdapterFactory) adapterFactory);
		}
	}
}
