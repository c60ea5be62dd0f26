package com.cydevia.subterra.base.data.identification;

import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable value implementation of {@link IObjectId}, compared by context and local id. The
 * object URIs of the data service carry {@link #toNormalizedString()} after
 * "subterra:data-service:objects:".
 */
public final class ObjectId implements IObjectId
{
    private static final long serialVersionUID = 1L;

    @Nullable
    private final IContextId contextId;

    @NotNull
    private final ILocalId localId;

    private ObjectId(@Nullable IContextId contextId, @NotNull ILocalId localId)
    {
        this.contextId = contextId;
        this.localId = localId;
    }

    /**
     * An id that names its context explicitly, so it stays valid outside that context.
     */
    @NotNull
    public static IObjectId getCrossContextObjectId(@Nullable IContextId contextId, @NotNull ILocalId localId)
    {
        return new ObjectId(contextId, localId);
    }

    /**
     * Reads the form written by {@link #toNormalizedString()}: the text before the first "${" is
     * the context (none when it is empty), the rest is the local id.
     */
    @NotNull
    public static IObjectId getObjectIdFromString(@NotNull String str)
    {
        int i = str.indexOf(LocalId.PROTOTYPE_START);
        if (i < 0)
        {
            throw new IllegalArgumentException("Not an object id: " + str);
        }
        IContextId contextId = i == 0 ? null : ContextId.getContextIdFromString(str.substring(0, i));
        return new ObjectId(contextId, LocalId.parse(str.substring(i)));
    }

    @Override
    @Nullable
    public IContextId getContextId()
    {
        return contextId;
    }

    @Override
    @NotNull
    public ILocalId getLocalId()
    {
        return localId;
    }

    @Override
    @NotNull
    public IObjectId setContextId(@Nullable IContextId contextId)
    {
        return new ObjectId(contextId, localId);
    }

    @Override
    @NotNull
    public IObjectId removeContextId()
    {
        return new ObjectId(null, localId);
    }

    @Override
    @NotNull
    public IObjectId setLocalId(@NotNull ILocalId localId)
    {
        return new ObjectId(contextId, localId);
    }

    @Override
    @NotNull
    public String toNormalizedString()
    {
        return contextId == null ? localId.toString() : contextId.toNormalizedString() + localId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ObjectId))
        {
            return false;
        }
        ObjectId other = (ObjectId) obj;
        return localId.equals(other.localId) && ObjectUtils.equalsWithNull(contextId, other.contextId);
    }

    @Override
    public int hashCode()
    {
        return 31 * (contextId == null ? 0 : contextId.hashCode()) + localId.hashCode();
    }

    @Override
    public String toString()
    {
        return toNormalizedString();
    }
}
