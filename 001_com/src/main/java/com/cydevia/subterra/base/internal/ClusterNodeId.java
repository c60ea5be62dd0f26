package com.cydevia.subterra.base.internal;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies one node of a cluster by its id; an immutable value usable as a map key.
 */
public final class ClusterNodeId implements Serializable
{
    private static final long serialVersionUID = 1L;

    @NotNull
    private final String id;

    public ClusterNodeId(@NotNull String id)
    {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ClusterNodeId && id.equals(((ClusterNodeId) obj).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
