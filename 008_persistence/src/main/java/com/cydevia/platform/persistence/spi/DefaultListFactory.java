/*
 * Chooses the model-tier list implementation for a list value from the item type of its list
 * prototype. The owning object, prototype, read-only flag and raw data are passed unchanged to the
 * chosen constructor.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.internal.model.EnumTypedList;
import com.cydevia.platform.persistence.model.IListFactory;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.ITypedList;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IReferenceType;

import java.util.List;

/**
 * The default implementation of an IListFactory.
 * 
 */
public class DefaultListFactory implements IListFactory {
    
    public DefaultListFactory() {
    }
    
    /**
     * Creates a PObjectTypedList for reference items, an EnumTypedList for enum items
     * and a ModelTypedList otherwise.
     */
    @Override
    public ITypedList createList( IPObject pobject, IListType prototype, boolean readOnly, List data ) {
        // The reference check comes first, so an item type that is both a reference type and an
        // enum type gets a PObjectTypedList.
        if ( prototype.getItemType() instanceof IReferenceType) {
            return new PObjectTypedList( pobject, prototype, readOnly, data );
        } else if ( prototype.getItemType() instanceof IEnumType ) {
            return new EnumTypedList(pobject, prototype, readOnly, data);
        } else {
            return new ModelTypedList( pobject, prototype, readOnly, data );
        }
    }

    @Override
    public Class getCommonSuperclass() {
        // Reports ModelTypedList as the common superclass; it is the same class the fallback
        // branch builds.
        return ModelTypedList.class;
    }
}
