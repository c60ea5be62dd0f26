/*
 * Holds single-node user pool data in in-memory maps. Each map is wrapped in SimpleHashMap so it
 * fits the SimpleMap interface. Getters return the live maps, not copies, and neither HashMap nor
 * LinkedHashMap is synchronized. Callers therefore bracket reads with readLock/readUnlock and
 * changes with writeLock/writeUnlock, and all four use one ReentrantReadWriteLock. The
 * cluster-related hooks do nothing or return null here.
 */
package com.cydevia.platform.internal;

import com.cydevia.subterra.base.internal.ClusterNodeId;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalUsersPoolDataStore implements UsersPoolDataStore {
    /**
     * Users and pool-group peaks have no defined iteration order. The license-type and addon maps
     * below use LinkedHashMap, so they iterate in insertion order.
     */
    private SimpleMap<String, User> users = new SimpleHashMap<>(new HashMap<String, User>());
    private SimpleMap<String, Integer> poolGroupPeaks = new SimpleHashMap<>(new HashMap<String, Integer>());
    private SimpleMap<LicenseType, ConcurrentPool> pools = new SimpleHashMap<>(new LinkedHashMap<LicenseType, ConcurrentPool>());
    private SimpleMap<LicenseType, Integer> configuredConcurrentSlots = new SimpleHashMap<>(new LinkedHashMap<LicenseType, Integer>());
    private SimpleMap<LicenseType, NamedLicenseStatistics> namedLicenseStatisticsMap = new SimpleHashMap<>(new LinkedHashMap<LicenseType, NamedLicenseStatistics>());
    private SimpleMap<AddonLicense, AddonConfiguration> addonConfigurationMap = new SimpleHashMap<>(new LinkedHashMap<AddonLicense, AddonConfiguration>());
    private ReentrantReadWriteLock.WriteLock writeLock;
    private ReentrantReadWriteLock.ReadLock readLock;
    /**
     * A plain flag set through setInitialized; this class only stores it and returns it.
     */
    private boolean initialized;

    public LocalUsersPoolDataStore() {
        // Both views come from one lock. The write lock excludes all readers and other writers,
        // many threads may hold read locks at once, and both are reentrant.
        ReentrantReadWriteLock locker = new ReentrantReadWriteLock();
        writeLock = locker.writeLock();
        readLock = locker.readLock();
    }

    @Override
    public SimpleMap<String, User> getUsersMap() {
        return users;
    }

    @Override
    public SimpleMap<LicenseType, ConcurrentPool> getPoolsMap() {
        return pools;
    }

    @Override
    public SimpleMap<LicenseType, Integer> getConfiguredConcurrentSlots() {
        return configuredConcurrentSlots;
    }

    @Override
    public SimpleMap<LicenseType, NamedLicenseStatistics> getNamedLicenseStatisticsMap() {
        return namedLicenseStatisticsMap;
    }

    @Override
    public SimpleMap<AddonLicense, AddonConfiguration> getAddonConfigurationMap() {
        return addonConfigurationMap;
    }

    @Override
    public void writeLock() {
        writeLock.lock();
    }

    @Override
    public void writeUnlock() {
        writeLock.unlock();
    }

    @Override
    public void readLock() {
        readLock.lock();
    }

    @Override
    public void readUnlock() {
        readLock.unlock();
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Ignores the flag and returns the current wall-clock time in milliseconds as the reload
     * stamp.
     */
    @Override
    public Long dataReloaded(boolean activated) {
        return System.currentTimeMillis();
    }

    @Override
    public void registerDataReloadedListener(UsersPool.DataReloadedListener listener) {
        // no-op for non clustered
    }

    @Nullable
    @Override
    public ClusterNodeId getNodeId() {
        return null; // N/A for non-clustered environment
    }

    @NotNull
    @Override
    public SimpleMap<String, Integer> getPoolGroupPeaksMap() {
        return poolGroupPeaks;
    }

    /**
     * Inner, non-static class, so each wrapper holds a reference to its store. Values are limited
     * to Serializable types.
     */
    private class SimpleHashMap<T, V extends Serializable> implements SimpleMap<T, V> {
        private Map<T, V> map;

        public SimpleHashMap(@NotNull Map<T, V> map) {
            this.map = map;
        }

        @Override
        public void put(T key, V value) {
            map.put(key, value);
        }

        @Override
        public V get(T key) {
            return map.get(key);
        }

        @Override
        public void clear() {
            map.clear();
        }

        @Override
        public boolean containsKey(T key) {
            return map.containsKey(key);
        }

        @Override
        public int size() {
            return map.size();
        }

        @Override
        public Set<Map.Entry<T, V>> entrySet() {
            return map.entrySet();
        }

        @Override
        public Collection<V> values() {
            return map.values();
        }

        @Override
        public V remove(T key) {
            return map.remove(key);
        }

        /**
         * Returns the backing map itself, so changes made through it bypass this wrapper but are
         * still seen by it.
         */
        @Override
        public Map<T, V> getMap() {
            return map;
        }

        @Override
        public Set<T> keySet() {
            return map.keySet();
        }
    }
}
