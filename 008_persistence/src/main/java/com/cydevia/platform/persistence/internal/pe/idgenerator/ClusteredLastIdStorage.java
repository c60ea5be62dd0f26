/*
 * Keeps the last issued ID for one generator location in two places: a cluster-wide store and a
 * local storage. A cluster-wide exclusive lock guards both. The constructor builds one path under
 * the cluster's ids location, from the given location's path relative to root, and uses it for
 * both the lock and the store. Reads return the larger of the two values, and writes go through
 * only when the new ID is above that maximum. IdGenerator calls lock, getLastId, setLastId and
 * unlock in that order.
 */
package com.cydevia.platform.persistence.internal.pe.idgenerator;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.store.ClusterStore;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

class ClusteredLastIdStorage implements IdGenerator.ILastIdStorage {
    @NotNull
    private static Logger log = Logger.getLogger(ClusteredLastIdStorage.class);
    @NotNull
    private final Lock lock;
    @NotNull
    private final ClusterStore<Integer> lastId;
    @NotNull
    private final LocalLastIdStorage localStorage;
    @NotNull
    private final ILocation lastIdStorePath;

    public ClusteredLastIdStorage(@NotNull ClusterService clusterService, @NotNull ILocation location, @NotNull LocalLastIdStorage localStorage) {
        String clusterId = clusterService.info().getCluster().getId();
        lastIdStorePath = clusterService.location().cluster(clusterId).ids().append(getRelativePath(location));
        lock = clusterService.locks().newExclusiveLock(lastIdStorePath);
        lastId = clusterService.store().createStore(lastIdStorePath);
        this.localStorage = localStorage;
    }

    @NotNull
    private static String getRelativePath(@NotNull ILocation location){
        ILocation rootLocation = Location.getLocation("/");
        return location.getRelativeLocation(rootLocation).getLocationPath();
    }

    @Override
    public void lock() {
        lock.lock();
    }

    @Override
    public void unlock() {
        lock.unlock();
    }

    @Override
    public int getLastId() {
        // Taking the maximum means a value that is ahead on either side wins. For example, if the
        // cluster holds 7 and local holds 9, the result is 9.
        return Math.max(getLastIdFromClusterStore(), localStorage.getLastId());
    }

    private int getLastIdFromClusterStore(){
        Object id = lastId.get();
        if (id instanceof Integer) {
            return (int) id;
        }

        if(id != null)
            log.error("Unexpected value found in last ID cluster store on path " + lastIdStorePath.getLocationPath() + ": "+id+" ("+id.getClass().getName()+")");

        // An empty store (null) counts as 0, and so does an unexpected non-Integer value, which is
        // also logged.
        return 0;
    }

    @Override
    public void setLastId(int id) {
        // Smaller or equal IDs are ignored. With last ID 9, setLastId(5) changes neither store.
        if(id>getLastId()) {
            lastId.put(id);
            localStorage.setLastId(id);
        }
    }
}
