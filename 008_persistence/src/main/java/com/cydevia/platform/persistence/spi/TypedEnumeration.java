package com.cydevia.platform.persistence.spi;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.lang.reflect.Constructor;

/**
 * Wraps each parsed option in a typed class built through a constructor that takes one
 * IEnumOption.
 */
public class TypedEnumeration extends RepoBasedEnumeration {
	
	private final Constructor enumConstructor;
	private final String controlKey;	

	public TypedEnumeration(Constructor enumConstructor, String cfgPath, String controlKey, IRepositoryConfigService rcs, String enumerationId, IContextId contextId) {
		super(rcs, cfgPath, enumerationId, contextId);
		assert enumConstructor != null;
		// The super constructor never parses options, so this field is set before
		// createTypedWrapper can run.
		this.enumConstructor = enumConstructor;
		this.controlKey = controlKey;
	}

	protected IEnumOption createTypedWrapper(IEnumOption option) {
		try {
			// Any reflection failure is logged. The untyped option is then returned instead, so
			// callers may get the plain type.
			return (IEnumOption) enumConstructor.newInstance(option);
		} catch (Exception e) {
			Logger.getLogger(this).error("Can't type the option " + option);
		}
		// if you sink in here for exception, you need to recheck your option type
		// it is either the option wrapper class is wrong, or constructor, or 
		// something as accessibility, etc.
		return super.createTypedWrapper(option);
	}

	public String getControlKey() {
		return controlKey;
	}
}
