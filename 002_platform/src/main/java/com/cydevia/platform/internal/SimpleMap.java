package com.cydevia.platform.internal;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The small map interface through which the users pool reaches its shared state; values are Serializable
 * so that a store may keep them outside this JVM.
 */
public interface SimpleMap<K, V extends Serializable>
{
    void put(K key, V value);

    V get(K key);

    V remove(K key);

    boolean containsKey(K key);

    void clear();

    int size();

    Set<K> keySet();

    Collection<V> values();

    Set<Map.Entry<K, V>> entrySet();

    /**
     * The map behind this one (callers copy it before they clear the store).
     */
    Map<K, V> getMap();
}
