/*
 * Exposes a given list as a typed list that reports itself read-only: get and size go straight to
 * the wrapped content, and the prototype is the list type passed in. Change-tracking calls do
 * nothing, and add, set and remove fall to AbstractList, which throws
 * UnsupportedOperationException.
 */
package com.cydevia.platform.persistence.internal.model;

import com.cydevia.platform.persistence.model.IChangeListener;
import com.cydevia.platform.persistence.model.ITypedList;
import com.cydevia.subterra.base.data.model.IListType;

import java.util.AbstractList;
import java.util.List;

public class ProtoList extends AbstractList implements ITypedList
{
    private final IListType type;
    private final List content;
    
    public ProtoList(IListType type, List content)
    {
        this.type = type;
        this.content = content;
    }
    
    public Object get(int index) 
    {
        return content.get(index);
    }

    public int size() 
    {
        return content.size();
    }

    public IListType getPrototype() 
    {
        return type;
    }

    public boolean isReadOnly() 
    {
        return true;
    }

    public void markChanged() 
    {
        // nop
    }

    public void setChangeOwner(IChangeListener owner) 
    {
        // nop
    }
}
