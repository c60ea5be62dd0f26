/*
 * Creates a new Structure on every call, passing the owning object, struct prototype, read-only
 * flag and raw value map straight through; the factory holds no state.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.model.IStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

/**
 * Default implementation for Structure objects
 * 
 */
public class DefaultStructureFactory implements IStructureFactory {
    
    public DefaultStructureFactory() {
    }
    
    @Override
    public IStructure createStructure( IPObject pobject, IStructType prototype, boolean readOnly, 
            Map data )
    {
        return new Structure( pobject, prototype, readOnly, data );
    }

    @Override
    public Class getCommonSuperclass()
    {
        // Structure is the only class this factory instantiates.
        return Structure.class;
    }
}
