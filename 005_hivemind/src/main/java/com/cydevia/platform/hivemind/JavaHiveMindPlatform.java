/*
 * Serves one HiveMind default registry, built at class initialization and shared by every
 * instance.
 */
package com.cydevia.platform.hivemind;

import org.apache.hivemind.Registry;
import org.apache.hivemind.impl.RegistryBuilder;

public class JavaHiveMindPlatform extends AbstractHiveMindPlatform implements IHiveMindPlatform {

	/**
	 * Static, so every instance returns this registry.
	 */
	private static final Registry registry = RegistryBuilder.constructDefaultRegistry();
	
	@Override
	public Registry getRegistry() {
		return registry;
	}

}
