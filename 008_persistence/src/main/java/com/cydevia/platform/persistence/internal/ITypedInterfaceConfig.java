/*
 * One configured binding of a type to a factory and its adapter factories; FactoriesProvider skips
 * any binding whose check() returns false.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.subterra.base.data.model.IType;

import java.util.Collection;

public abstract interface ITypedInterfaceConfig
{
    public abstract IType getType();

    public abstract Object getFactory();

    @SuppressWarnings("unchecked")
    public abstract Collection getAdapterFactories();

    public abstract boolean check();
}
