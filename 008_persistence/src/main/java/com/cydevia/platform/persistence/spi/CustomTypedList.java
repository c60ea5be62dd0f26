package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.List;

/**
 * This class is the typed list implementation for the model tier for Lists that are
 * stored directly in the low level DAO objects. The items are wrapped and unwrapped
 * as custom field values.
 * 
 *
 */
public class CustomTypedList extends AbstractTypedList
{
    private final IDataService dataSvc;
    private final IPObject pobject;
        
    /**
     * 
     * @param pobject
     * @param prototype
     * @param readOnly
     * @param data - the raw low-level item values
     */
    public CustomTypedList( IPObject pobject, IListType prototype, boolean readOnly, List data ) {
        super(prototype, readOnly, data);
        // pobject must not be null. Its data service is captured once and used for every later
        // unwrap.
        this.dataSvc = pobject.getDataSvc();
        this.pobject = pobject;
    }
    
    @Override
    protected Object wrap( int index, Object raw ) {
        IType keyType = getPrototype().getItemType();
        
        // Wrapped values are cached per index by the superclass, so each index is registered as a
        // change generator once until it is replaced.
        Object result = ValueHelper.wrapCustomField( pobject, null, keyType, raw );

        getChangeHandler().addChangeGenerator( result );

        return result;
    }
    
    @Override
    protected Object unwrap( Object value ) {
        // Converts the value back using the prototype's item type, the same type used for
        // wrapping.
        return ValueHelper.unwrapCustomField( dataSvc, getPrototype().getItemType(), value );
    }
}
