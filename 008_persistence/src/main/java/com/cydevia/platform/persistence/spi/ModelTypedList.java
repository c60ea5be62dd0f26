/*
 * Typed list view over a persistent object's raw data list, wrapping each raw item on read and
 * unwrapping on write according to the list prototype's item type. Wrapping goes through the
 * optional ValueWrapper when one is set, otherwise through ValueHelper, and each wrapped value is
 * registered with the change handler.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModelTypedList<T> extends AbstractTypedList<T> {

    private final IDataService dataSvc;
    /**
     * True for a list whose items are themselves lists.
     */
    private final boolean hasListItems;
    private final IPObject pobject;
    private ValueWrapper valueWrapper;

    public ModelTypedList(IPObject pobject, IListType prototype, boolean readOnly, List data) {
        super(prototype, readOnly, data);
        this.dataSvc = pobject.getDataSvc();
        this.hasListItems = prototype.getItemType() instanceof IListType;
        this.pobject = pobject;
    }

    protected IPObject getPObject() {
        return pobject; 
    }
    
    @Override
    @SuppressWarnings("unchecked")
    protected Object wrap(int index, Object raw) {
        IType keyType = getPrototype().getItemType();
        // A null slot in a nested list becomes a new empty list stored back into the raw data, so
        // edits to the wrapped inner list reach that data.
        if (raw == null && hasListItems) {
            raw = new ArrayList<Object>();
            getRawData().set(index, raw);
        }

        Object result = valueWrapper == null ? ValueHelper.wrap(pobject, null, keyType, raw) : valueWrapper.wrap(pobject, keyType, raw);
        // Registering the wrapped value lets changes made through it be tracked.
        getChangeHandler().addChangeGenerator(result);
        return result;
    }

    public void setValueWrapper(@Nullable ValueWrapper valueWrapper) {
        this.valueWrapper = valueWrapper;
    }

    @Override
    protected Object unwrap(Object value) {
        return ValueHelper.unwrap(dataSvc, getPrototype().getItemType(), value);
    }

    public interface ValueWrapper {
        /**
         * Should wrap values only in case they are not already wrapped.
         */
        @Nullable
        public Object wrap(@NotNull IPObject pobject, @NotNull IType type, @Nullable Object value);

    }
}
