package com.cydevia.platform.persistence.model;

/**
 * This interface is supposed to be implemented by any factory creating on-the-fly
 * typed wrappers. To enable casting from a general interface type like {@link IPObject} to
 * an implementing type (for example to call setter methods on it), the {@link IPObject} class needs to know all
 * factories for generating typed wrappers. For this reason those wrappers need to announce themselves, by
 * returning their specific interface type, or a common super type of all wrappers with
 * the method {@link #getCommonSuperclass()}.
 * 
 */
public interface ITypedWrapperFactory {
	/**
	 * Returns the interface type, or a common super type of all wrappers this factory creates, so
	 * a cast from IPObject can be matched to this factory.
	 */
	public Class getCommonSuperclass();	
}
