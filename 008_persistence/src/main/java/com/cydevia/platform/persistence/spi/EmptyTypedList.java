package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.model.IChangeListener;
import com.cydevia.platform.persistence.model.ITypedList;
import com.cydevia.subterra.base.data.model.IListType;

import java.util.AbstractList;

/**
 * This class is the empty typed list implementation for the model tier. This has no entries.
 * 
 */
@SuppressWarnings("rawtypes")
public class EmptyTypedList extends AbstractList implements ITypedList {

    /**
     * The prototype that describes this collection.
     */
    final IListType prototype;
    
    public EmptyTypedList( IListType prototype ) {
        this.prototype = prototype;
    }
    
    @Override
    public Object get( int index) {
        // Every index is out of range because the list is always empty.
        throw new IndexOutOfBoundsException( "Index: "+index );
    }
    
    @Override
    public int size() {
        return 0;
    }
    
    @Override
    public IListType getPrototype() {
        return this.prototype;
    }
    
    @Override
    public boolean isReadOnly() {
        // Always read-only. add, set and remove are not overridden, so the AbstractList versions
        // throw UnsupportedOperationException.
        return true;
    }

    @Override
    public void markChanged() {
        // Do nothing - no changes are ever possible
    }
    
    @Override
    public void setChangeOwner( IChangeListener owner ) {
        // Nothing to do - no changes are ever possible
    }
    
}
