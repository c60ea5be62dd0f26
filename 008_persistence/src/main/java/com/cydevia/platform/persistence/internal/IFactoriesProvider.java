/*
 * Contract for looking up the factory responsible for each kind of persistent value. Objects and
 * adapters are looked up by prototype, lists and structures by their type, and enumerations by
 * enum type within a context. Two listing methods expose the registered enumeration factories:
 * those usable as object enumeration factories, keyed by enumeration id, and the ids of constant
 * enumerations, which must never be null.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.IEnumObjectFactory;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IAdapterFactory;
import com.cydevia.platform.persistence.model.IListFactory;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IStructureFactory;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract interface IFactoriesProvider
{
    public abstract IPObjectFactory getPObjectFactory(IPrototype prototype);

    public abstract IListFactory getListFactory(IListType type);

    public abstract IStructureFactory getStructureFactory(IStructType type);

    public abstract IAdapterFactory getAdapterFactory(IPrototype prototype);

    public abstract IEnumeration getEnumeration(IEnumType type, IContextId contextId);

    public abstract Map<String, IEnumObjectFactory> getEnumerationObjectFactories();

    @NotNull
    public abstract Set<String> getConstantEnumerationIds();
}
