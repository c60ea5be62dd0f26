/*
 * Holds a structure type and a map of values, answers getValue from that map and refuses every
 * change: setValue throws ReadOnlyException, both isReadOnly forms return true, and
 * change-tracking calls do nothing. ProtoPrototype builds one per key to describe that key.
 */
package com.cydevia.platform.persistence.internal.model;

import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.ReadOnlyException;
import com.cydevia.platform.persistence.model.IChangeListener;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

/**
 * A read-only structure implementation not attached to any IPObject
 * instance.
 * 
 */
public class ProtoStructure implements IStructure
{
    private final IStructType type;
    
    private final Map values;
    
    public ProtoStructure(IStructType type, Map values)
    {
        this.type = type;
        this.values = values;
    }

    public IStructType getPrototype() 
    {
        return type;
    }

    public Object getValue(String key) 
    {
        // Returns null for a key missing from the map; the key is not checked against the
        // structure type.
        return values.get(key);
    }

    public void setValue(String key, Object value) 
    {
        throw new ReadOnlyException();
    }

    public boolean isReadOnly() 
    {
        return true;
    }

    public boolean isReadOnly(String key) 
    {
        return true;
    }

    public IEnumeration getEnumeration(String key) 
    {
        return null;
    }

    public void markChanged() 
    {
       // nothing
    }

    public void setChangeOwner(IChangeListener owner) 
    {
      // nothing
    }

    public boolean isModified() 
    {
        return false;
    }
}
