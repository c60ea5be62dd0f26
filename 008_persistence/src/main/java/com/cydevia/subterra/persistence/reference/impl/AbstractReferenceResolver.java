package com.cydevia.subterra.persistence.reference.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores a reference as the normalized object id of its target. By default the context is left
 * out when it is the referral context and filled in again from it on reading; subclasses change
 * the id on either way through the two hooks.
 */
public abstract class AbstractReferenceResolver implements IReferenceResolver
{
    @NotNull
    private final IPersistenceEngine engine;

    @Nullable
    private final String prototypeName;

    /**
     * @param prototypeName the prototype of the references this resolver handles, or null for any
     */
    protected AbstractReferenceResolver(@NotNull IPersistenceEngine engine, @Nullable String prototypeName)
    {
        this.engine = engine;
        this.prototypeName = prototypeName;
    }

    @NotNull
    protected IPersistenceEngine getEngine()
    {
        return engine;
    }

    @Nullable
    public String getPrototypeName()
    {
        return prototypeName;
    }

    @Override
    @NotNull
    public String serializeReference(@NotNull SubterraURI reference, @Nullable IContextId referralContextId)
    {
        IObjectId objId = engine.getObjectResolver().getObjectIdForSubterraURI(reference);
        return modifyObjectIdForSerialization(objId, referralContextId).toNormalizedString();
    }

    @Override
    @NotNull
    public SubterraURI deserializeReference(@NotNull String reference, @Nullable IContextId referralContextId)
    {
        IObjectId objId = modifyObjectIdAfterDeserialization(ObjectId.getObjectIdFromString(reference), referralContextId);
        return engine.getObjectResolver().getSubterraURIForObjectId(objId);
    }

    /**
     * Leaves the context out when it equals the referral context.
     */
    protected IObjectId modifyObjectIdForSerialization(IObjectId objId, IContextId contextId)
    {
        if (contextId != null && contextId.equals(objId.getContextId()))
        {
            return objId.removeContextId();
        }
        return objId;
    }

    /**
     * Gives an id stored without context the referral context.
     */
    protected IObjectId modifyObjectIdAfterDeserialization(IObjectId deserializedObjId, IContextId referralContextId)
    {
        if (deserializedObjId.getContextId() == null)
        {
            return deserializedObjId.setContextId(referralContextId);
        }
        return deserializedObjId;
    }
}
