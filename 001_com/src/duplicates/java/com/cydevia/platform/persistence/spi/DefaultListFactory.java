/*
 * Picks the typed list implementation for a list field from the item type of its prototype:
 * reference items get a PObjectTypedList, enum items an EnumTypedList, and every other item type a
 * ModelTypedList. The owning object, the prototype, the read-only flag and the raw data list are
 * passed on to the chosen list unchanged.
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

public class DefaultListFactory implements IListFactory
{
    public DefaultListFactory()
    {
        
    }
    
    public ITypedList createList(IPObject pobject,IListType prototype,boolean readOnly,List data)
    {
        // The reference check comes first, so a reference item type never reaches the enum or
        // model branches.
        if (prototype.getItemType() instanceof IReferenceType){
            return new PObjectTypedList(pobject,prototype,readOnly,data);
        }else if (prototype.getItemType() instanceof IEnumType){
            return new EnumTypedList(pobject,prototype,readOnly,data);
        }
        return new ModelTypedList(pobject,prototype,readOnly,data);
    }

    public Class getCommonSuperclass()
    {
        return ModelTypedList.class;
    }

}
