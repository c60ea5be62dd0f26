package com.cydevia.cluster.store;

import org.jetbrains.annotations.Nullable;

/**
 * Tells the value a cluster store holds after a change.
 */
public class ClusterStoreEvent<V>
{
    @Nullable
    private final V data;

    public ClusterStoreEvent(@Nullable V data)
    {
        this.data = data;
    }

    @Nullable
    public V getData()
    {
        return data;
    }
}
