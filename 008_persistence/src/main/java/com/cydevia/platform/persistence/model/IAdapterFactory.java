package com.cydevia.platform.persistence.model;

/**
 * Factory that creates adapter-objects for {@link IPObject} instances.
 * 
 */
public interface IAdapterFactory {
	/**
	 * Returns an adapter-object for the provided adaptableObject and target
	 * adapter-class.
	 */
	public Object adapt(IPObject adaptableObject, Class adapterClass);
	  
	/**
	 * Returns an array of supported adaptable target classes.
	 */
	public Class[] getSupportedTargetClasses();

}
