package com.cydevia.subterra.base.data.identification;

import com.cydevia.subterra.base.SubterraURI;

import org.jetbrains.annotations.NotNull;

/**
 * Converts between object and prototype URIs and the ids they stand for. The persistence engine
 * provides the implementation.
 */
public interface IObjectResolver
{
    IObjectId getObjectIdForSubterraURI(@NotNull SubterraURI uri);

    SubterraURI getSubterraURIForObjectId(IObjectId objectId);

    SubterraURI getSubterraURIForObjectId(IContextId contextId, ILocalId localId);

    String getDataPrototypeNameForSubterraURI(SubterraURI prototypeUri);

    SubterraURI getSubterraURIForDataPrototypeName(String prototypeName);
}
