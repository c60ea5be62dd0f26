package com.cydevia.cluster.store;

import org.jetbrains.annotations.NotNull;

/**
 * Told of every value written to a cluster store.
 */
public interface ClusterStoreListener<V>
{
    void dataChanged(@NotNull ClusterStoreEvent<V> event);
}
