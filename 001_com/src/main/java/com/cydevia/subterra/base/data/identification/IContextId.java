package com.cydevia.subterra.base.data.identification;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies a context: a cluster (repository) name plus a context name inside it. Both are null
 * for the root context, and the context name is null for the global context of a cluster.
 */
public interface IContextId extends Serializable
{
    @Nullable
    String getClusterName();

    @Nullable
    String getContextName();

    /**
     * The string that {@link ContextId#getContextIdFromString(String)} reads back: "/" for the
     * root, "/cluster/" for the global context of a cluster, "/cluster/context/" otherwise.
     */
    @NotNull
    String toNormalizedString();
}
