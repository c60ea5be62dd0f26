package com.cydevia.subterra.base.data.identification;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies an object: the context it lives in plus its local id in that context. The context is
 * null for an id that was detached from its context.
 */
public interface IObjectId extends Serializable
{
    @Nullable
    IContextId getContextId();

    @NotNull
    ILocalId getLocalId();

    /**
     * Returns an id with the same local id in the given context.
     */
    @NotNull
    IObjectId setContextId(@Nullable IContextId contextId);

    /**
     * Returns an id with the same local id and no context.
     */
    @NotNull
    IObjectId removeContextId();

    /**
     * Returns an id in the same context with the given local id.
     */
    @NotNull
    IObjectId setLocalId(@NotNull ILocalId localId);

    /**
     * The normalized context string followed by the local id, for example
     * "/default/${WorkItem}WI-1%42"; without a context only the local id is written.
     * {@link ObjectId#getObjectIdFromString(String)} reads it back.
     */
    @NotNull
    String toNormalizedString();
}
