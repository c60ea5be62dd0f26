/*
 * Hands out one TypedEnumeration per context id for a single enumeration id. Each enumeration is
 * built from the configuration path, control key and option constructor fixed when the factory was
 * created, and is cached for reuse.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class TypedEnumerationFactory implements IEnumFactory {

	private final IRepositoryConfigService rcs;
	private final String cfgFilePath;
	private final Constructor optionConstructor;
	private final String enumId;
	private final String controlKey;
	
	public TypedEnumerationFactory(IRepositoryConfigService rcs, String cfgFilePath, String controlKey, Constructor optionConstructor, String enumId) {
		this.rcs = rcs;
		this.cfgFilePath = cfgFilePath;
		this.optionConstructor = optionConstructor;
		this.enumId = enumId;
		this.controlKey = controlKey;
	}

	private final Map enumCache = new HashMap();
	/**
	 * @see com.cydevia.platform.persistence.IEnumFactory#getEnumeration(java.lang.String, IContextId)
	 */
	public IEnumeration getEnumeration(String enumId, IContextId contextId) {
		// This assertion only runs when assertions are enabled; otherwise the passed id is ignored
		// and the id held by the factory is used.
		assert this.enumId.equals(enumId);
		// Lookup and creation happen under one lock, so concurrent callers with an equal context
		// id get the same instance. The cache relies on IContextId equality.
		synchronized (enumCache) {
			IEnumeration enumeration = (IEnumeration) enumCache.get(contextId);
			if (enumeration == null) {
				enumeration = new TypedEnumeration(optionConstructor, cfgFilePath, controlKey, rcs, enumId, contextId);
				enumCache.put(contextId, enumeration);
			}
			return enumeration;
		}
	}

	
}
