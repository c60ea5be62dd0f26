package com.cydevia.cluster.store;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One value kept at a cluster location. Each put tells the listeners, on the writer's thread.
 */
public class ClusterStore<V>
{
    /**
     * Takes the listeners of a store.
     */
    public interface Listenable<L>
    {
        void addListener(@NotNull L listener);
    }

    @NotNull
    private final List<ClusterStoreListener<V>> listeners = new CopyOnWriteArrayList<ClusterStoreListener<V>>();

    @Nullable
    private volatile V data;

    /**
     * Returns null while nothing was put.
     */
    @Nullable
    public V get()
    {
        return data;
    }

    public void put(@Nullable V data)
    {
        this.data = data;
        ClusterStoreEvent<V> event = new ClusterStoreEvent<V>(data);
        for (ClusterStoreListener<V> listener : listeners)
        {
            listener.dataChanged(event);
        }
    }

    @NotNull
    public Listenable<ClusterStoreListener<V>> getListenable()
    {
        return listeners::add;
    }
}
