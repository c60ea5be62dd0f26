package com.cydevia.platform.persistence.model;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

/**
 * Specialized factory interface to create {@link IPObject} objects.
 * <p>
 * Implementations should only allow a single instance of the factory
 * to exist. This makes a registration of the factory in the OSD
 * unnecessary, since the OSD will not allow to register several 
 * factories for the same type anyway.
 * 
 */
public interface IPObjectFactory extends ITypedWrapperFactory  {
	/**
	 * Three ways to obtain an object: by URI, by wrapping an existing data object, or from a
	 * prototype; each binds the object to the given data service.
	 */
	public IPObject createObjectForURI(SubterraURI uri, IDataService dataSvc);
	public IPObject createObjectForDAO(IDataObject dao, IDataService dataSvc);
	public IPObject createNewObject(IPrototype proto, IDataService dataSvc);
}
