package com.cydevia.platform.persistence.model;

import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

/**
 * Specialized factory interface to create {@link IStructure} objects.
 * <p>
 * Same as {@link IPObjectFactory}, implementations should only allow
 * a single instance of the factory to exist. 
 * 
 */
public interface IStructureFactory extends ITypedWrapperFactory {
	/**
	 * Builds a structure of the given struct type from a plain map of values for the owner object;
	 * readOnly marks whether it may be changed.
	 */
	public IStructure createStructure(IPObject owner, IStructType proto, boolean readOnly, Map map);
}
