/*
 * Builds PObject instances for a data service in one of three ways: from a URI, from an existing
 * low-level data object, or as a new object from a prototype. Each call creates a fresh PObject,
 * and the factory keeps no cache or state.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

/**
 * Default factory that creates PObject instances.
 * 
 */
public class DefaultPObjectFactory implements IPObjectFactory {

    public DefaultPObjectFactory() {
    }

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        PObject object = new PObject( persistence, uri );
        return object;
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        // The object's id is read from the data object, and the data object itself is also handed
        // to the new PObject.
        PObject object = new PObject( persistence, dao.getId(), dao );
        return object;
    }
    
    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        PObject object = new PObject( persistence, prototype );

        return object;
    }

    @Override
    public Class getCommonSuperclass() {
        return PObject.class;
    }
}
