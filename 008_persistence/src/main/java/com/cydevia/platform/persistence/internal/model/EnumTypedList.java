package com.cydevia.platform.persistence.internal.model;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.IEnumList;
import com.cydevia.platform.persistence.spi.ModelTypedList;
import com.cydevia.platform.persistence.spi.ValueHelper;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;

import java.util.List;

/**
 * Enumeration typed list implementation.
 * 
 */
public class EnumTypedList<T extends IEnumOption> extends ModelTypedList<T>
        implements IEnumList<T>
{

    /**
     * Constructor.
     * 
     * @param pobject    {@link IPObject} that owner of the list
     * @param prototype  type of the list
     * @param readOnly   <code>true</code> when list is read-only
     * @param data    initial data of the list
     */
    public EnumTypedList(IPObject pobject, IListType prototype, boolean readOnly, List data)
    {
        // This check runs after super because the prototype comes from the superclass. A list
        // whose items are not an enumeration type is rejected with IllegalArgumentException.
        super(pobject, prototype, readOnly, data);
        if (!(getPrototype().getItemType() instanceof IEnumType)) 
        {
            throw new IllegalArgumentException("prototype is not enumeration list type");
        }

    }

    @Override
    public boolean addOption(String optionId) 
    {
        return add(wrapOption(optionId));
    }

    @Override
    public boolean removeOption(String optionId) 
    {
        return remove(wrapOption(optionId));
    }


    @Override
    public boolean containsOption(String optionId) 
    {
        return contains(wrapOption(optionId));
    }

    /**
     * Turns an option id into an option of the list's item type, so that add, remove and contains
     * compare like with like. The cast is unchecked; the constructor ensures the item type is an
     * enumeration.
     */
    private T wrapOption(String optionId)
    {
        return (T) ValueHelper.wrap(getPObject(),null,getPrototype().getItemType(), optionId);
    }
}
