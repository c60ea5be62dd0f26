package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.internal.pobjects.ChangeHandler;
import com.cydevia.platform.persistence.model.IChangeListener;
import com.cydevia.platform.persistence.model.ITypedList;
import com.cydevia.subterra.base.data.model.IListType;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is the typed list implementation for the model tier. As such, the
 * keys and value are from the model tier (as compared with the better optimized
 * versions from the data services tier). Typically (but not always), these will
 * be simple, except that there is typically one special case - a key that 
 * returns an IPObjectReference instead of an IReferenceValue.
 * 
 */
public abstract class AbstractTypedList<T> extends AbstractList<T> implements ITypedList<T> {

    /**
     * A special object that is used whenever a null element needs to be 
     * stored in the high level structure. 
     */
    private Object NULL = new Object();
    
    /**
     * The prototype that describes this collection.
     */
    private final IListType prototype;
    
    /**
     * Whether this collection is marked as read only
     */
    private final boolean readOnly;
    
    /**
     * This is the raw data (indexed by row number), where the values are data
     * values in the 'low level' raw data format.
     */
    private final List rawData;
    
    /**
     * This is the semantically high level version of the data. We build it up
     * sparsely, so, for this array, either NULL or a high level object will be substituted
     * for the low level rawData.
     */
    private List highData;
    
    /**
     * data is kept as the backing list rather than copied, so changes made through this list write
     * into it.
     */
    public AbstractTypedList( IListType prototype, boolean readOnly, List data ) {
        this.prototype = prototype;
        this.readOnly = readOnly;
        
        this.rawData = data;
    }
    
    /**
     * This method is intended for accessing the low level raw data without
     * converting it to a high level object.
     */
    public List getRawData() {
        return rawData;
    }
    
    @Override
    public IListType getPrototype() {
        return this.prototype;
    }
    
    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void markChanged() {
        getChangeHandler().markChanged();
    }
    
    @Override
    public void setChangeOwner( IChangeListener owner ) {
        getChangeHandler().setChangeOwner( owner);
    }

    private ChangeHandler changeHandler = null;
    
    protected ChangeHandler getChangeHandler() {
        if ( changeHandler == null ) {
            changeHandler = new ChangeHandler();
        }
        return changeHandler;
    }
    
    /**
     * highData is created lazily with one null per raw item. A null entry means "not wrapped yet",
     * while the NULL sentinel means "wrapped to null".
     */
    private List getHighData() {
        if ( highData == null ) {
            // highData is sparsely populated, so we have to first fill it
            // with nulls of the right size.
            highData = new ArrayList( Collections.nCopies( rawData.size(), null ) );
        }
        return highData;
    }
    
    @Override
    public T get(int index) {
        // Reading rawData first makes an out-of-range index fail before highData is touched.
        Object raw = rawData.get( index );
        
        Object result = getHighData().get( index );
        
        if ( result == null ) {
            result = wrap( index, raw ); 
            
            // The security referee is passed to a nested list or structure only when it is first
            // wrapped. After that, the cached child keeps the referee it got then.
            if ( result instanceof AbstractTypedList ) {
                AbstractTypedList typedList = (AbstractTypedList)result;
                typedList.setSecurityReferee( securityReferee );
            } else if ( result instanceof Structure ) {
                Structure structure = (Structure)result;
                structure.setSecurityReferee( securityReferee );
            }

            // Caching a null result as NULL stops wrap from being called again for this index.
            if ( result == null ) {
                result = NULL;
            }
            getHighData().set( index, result );
        }
        
        return (T)( result == NULL ? null : result );
    }
    
    /**
     * This method wraps an item from the list as a high level object, which
     * it returns. If you don't use custom types, then this will typically
     * just be a straightforward operation. If you do use custom types,
     * then this may be more complicated.
     * 
     * @param index
     * @param raw - a raw low-level data value.
     * @return a high level data value
     */
    protected abstract Object wrap( int index, Object raw );

    @Override
    public int size() {
        return rawData.size();
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public T set(int index, Object value) {
        // Nulls are rejected; get would not be able to tell a stored null from an unwrapped entry.
        if (value == null) {
            throw new IllegalArgumentException("Model collections are not allowed to contain null items.");
        }
        // Fetching through get gives the referee and change handler the wrapped old value. The
        // check runs before any data changes, so a throwing check leaves the list unchanged.
        Object orig = get(index);
        checkModify( orig, value);
        
        Object raw = unwrap( value );
        rawData.set( index, raw);
        getHighData().set( index, value);
        
        // The change handler stops tracking the replaced value and starts tracking the new one.
        getChangeHandler().removeChangeGenerator( orig);
        getChangeHandler().addChangeGenerator( value );

        markChanged();
        return (T) orig;
    }
    
    @Override
    public void add(int index, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Model collections are not allowed to contain null items.");
        }

        // The security check runs before the value is unwrapped or stored.
        checkAdd( value );
        
        Object raw = unwrap( value );
        rawData.add( index, raw );
        getHighData().add( index, value );
        getChangeHandler().addChangeGenerator( value );
        
        markChanged();
    }
    
    /**
     * Converts a high level data value back to its raw low-level form.
     * 
     * @param value - a high level data value
     * @return a raw low-level data value
     */
    protected abstract Object unwrap( Object value );
    
    @Override
    public T remove(int index) {
        // Going through get ensures highData exists and that the referee sees the wrapped value
        // before anything is removed.
        Object result = this.get( index );
        
        checkRemove( result );
        
        getChangeHandler().removeChangeGenerator( result );
        
        getHighData().remove( index );
        rawData.remove( index );
        
        markChanged();
        return (T)result;
    }
    
    // SECURITY
    // --------------------------------------------------------------------------------------------
    
    private ISecurityReferee securityReferee = null;
    
    /**
     * With no referee set, the add, modify and remove checks are all skipped.
     */
    public void setSecurityReferee( ISecurityReferee securityReferee ) {
        this.securityReferee = securityReferee;
    }
    
    private void checkModify( Object oldValue, Object newValue ) {
        if ( securityReferee != null ) {
            securityReferee.checkModify( this, oldValue, newValue );
        }
    } 
    
    private void checkAdd( Object value) {
        if ( securityReferee != null ) {
            securityReferee.checkAdd( this, value );
        }
    }
    
    private void checkRemove( Object value ) {
        if ( securityReferee != null ) {
            securityReferee.checkRemove( this, value );
        }
    }

}
