/*
 * Holds one configuration element that pairs a persistent type with its factory and any adapter
 * factories; it is filled through setters and then validated by check. The type comes either
 * directly from setType or from setPrototype, which looks up a primitive type by the prototype's
 * name. check accepts a configuration only when the kind of factory matches the kind of type, and
 * only primitive types may carry adapters.
 */
package com.cydevia.platform.persistence.hivemind;

import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.internal.ITypedInterfaceConfig;
import com.cydevia.platform.persistence.model.IAdapterFactory;
import com.cydevia.platform.persistence.model.IListFactory;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IStructureFactory;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation for an element to configure typed psersistent interfaces.
 */
public class TypedInterfaceConfig implements ITypedInterfaceConfig {

    private IType type;
    private Object factory;
    /**
     * Each setAdapter call appends to this list, so the same factory added twice appears twice.
     * getAdapterFactories exposes only a read-only view of it.
     */
    private List adapters = new LinkedList();

    public void setFactory(Object factory) {
        this.factory = factory;
    }

    public void setPrototype(IPrototype prototype) {
        // Expects no type to be set yet, so a prototype cannot replace an earlier setType; the
        // assertion only fires when assertions are enabled.
        assert type == null;
        type = TypeFactory.getInstance().getPrimitiveType(prototype.getName());
    }

    public void setType(IType type) {
        this.type = type;
    }

    public IType getType() {
        return type;
    }

    public Object getFactory() {
        return factory;
    }

    public void setAdapter(IAdapterFactory adapter) {
        adapters.add(adapter);
    }

    public Collection getAdapterFactories() {
        return Collections.unmodifiableCollection(adapters);
    }

    public boolean check() {
        // A null type always fails. List, enum and struct types need a matching factory and no
        // adapters, where an enum accepts either a Class or an enum factory. A primitive type
        // allows a null factory and any adapters.
        if (type != null
                && ((type instanceof IListType && factory instanceof IListFactory && adapters
                        .isEmpty())
                || (type instanceof IEnumType
                        && (factory instanceof Class || factory instanceof IEnumFactory) && adapters
                            .isEmpty())
                || (type instanceof IStructType && factory instanceof IStructureFactory && adapters
                        .isEmpty())
                || (type instanceof IPrimitiveType && (factory == null || factory instanceof IPObjectFactory)))) {
            return true;
        }
        return false;
    }

    public String toString() {
        return type + " factory: " + factory + ", adapters: " + adapters;
    }
}
