package com.cydevia.cluster;

import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.jobs.ClusterJobListener;
import com.cydevia.cluster.rpc.IAccessor;
import com.cydevia.cluster.rpc.RPC;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.cluster.store.ClusterStore;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The cluster service of a server that runs as a single node: {@link #isCluster()} is false, this
 * node is the only active one, stores and locks live in this JVM's memory and RPC calls run here.
 */
public class ClusterService
{
    private static final String CLUSTER_ID = "default";

    private static final String NODE_ID = "local";

    @NotNull
    private final ClusterNode thisNode = new ClusterNode(CLUSTER_ID, NODE_ID);

    @NotNull
    private final Info info = new Info();

    @NotNull
    private final Locations locations = new Locations();

    @NotNull
    private final Store store = new Store();

    @NotNull
    private final Locks locks = new Locks();

    @NotNull
    private final Jobs jobs = new Jobs();

    /**
     * Always false: this server is one node, not a cluster.
     */
    public boolean isCluster()
    {
        return false;
    }

    @NotNull
    public Info info()
    {
        return info;
    }

    @NotNull
    public Store store()
    {
        return store;
    }

    @NotNull
    public Locks locks()
    {
        return locks;
    }

    @NotNull
    public Locations location()
    {
        return locations;
    }

    @NotNull
    public Jobs jobs()
    {
        return jobs;
    }

    /**
     * An RPC that calls the object the accessor finds; this node is the only node it serves.
     */
    @NotNull
    public RPC createRPC(@NotNull IAccessor<?> accessor)
    {
        return new RPC(thisNode, accessor);
    }

    /**
     * A cluster, known by its id.
     */
    public static final class Cluster
    {
        @NotNull
        private final String id;

        Cluster(@NotNull String id)
        {
            this.id = id;
        }

        @NotNull
        public String getId()
        {
            return id;
        }
    }

    /**
     * The cluster and its nodes: here one cluster whose only active node is this one.
     */
    public final class Info
    {
        @NotNull
        private final Cluster cluster = new Cluster(CLUSTER_ID);

        @NotNull
        public ClusterNode getThisNode()
        {
            return thisNode;
        }

        @NotNull
        public Cluster getCluster()
        {
            return cluster;
        }

        /**
         * Returns null for an id of no known node.
         */
        @Nullable
        public ClusterNode getNode(@NotNull String nodeId)
        {
            return thisNode.getNodeId().equals(nodeId) ? thisNode : null;
        }

        @NotNull
        public List<ClusterNode> getActiveNodes()
        {
            return Collections.singletonList(thisNode);
        }

        @NotNull
        public List<ClusterNode> getActiveNodesExceptThisOne()
        {
            return Collections.emptyList();
        }
    }

    /**
     * The locations of the shared data of clusters.
     */
    public static final class Locations
    {
        @NotNull
        public ClusterLocations cluster(@NotNull String clusterId)
        {
            return new ClusterLocations("/clusters/" + clusterId);
        }
    }

    /**
     * The locations of one cluster's shared data and locks.
     */
    public static final class ClusterLocations
    {
        @NotNull
        private final String path;

        ClusterLocations(@NotNull String path)
        {
            this.path = path;
        }

        @NotNull
        private ILocation at(@NotNull String relativePath)
        {
            return Location.getLocation(path + "/" + relativePath);
        }

        @NotNull
        public ILocation toLocation()
        {
            return Location.getLocation(path);
        }

        @NotNull
        public ILocation jobExecution()
        {
            return at("jobs/execution");
        }

        @NotNull
        public ILocation schedulerStopped()
        {
            return at("jobs/schedulerStopped");
        }

        @NotNull
        public ILocation jobResources()
        {
            return at("jobs/resources");
        }

        @NotNull
        public ILocation jobResourcesLock()
        {
            return at("locks/jobResources");
        }

        @NotNull
        public ILocation ids()
        {
            return at("ids");
        }

        @NotNull
        public ILocation commitLock()
        {
            return at("locks/commit");
        }

        @NotNull
        public ILocation ssoUsers()
        {
            return at("sso/users");
        }

        @NotNull
        public ILocation ssoUsersLock()
        {
            return at("locks/ssoUsers");
        }
    }

    /**
     * Makes the stores at locations. All stores made for one location path hold the same data.
     */
    public final class Store
    {
        @NotNull
        private final ConcurrentMap<String, ClusterMapStore<?>> mapStores = new ConcurrentHashMap<String, ClusterMapStore<?>>();

        @NotNull
        private final ConcurrentMap<String, ClusterStore<?>> stores = new ConcurrentHashMap<String, ClusterStore<?>>();

        @NotNull
        public Locations location()
        {
            return locations;
        }

        @NotNull
        @SuppressWarnings("unchecked")
        public <V> ClusterMapStore<V> createMapStore(@NotNull ILocation path)
        {
            return (ClusterMapStore<V>) mapStores.computeIfAbsent(path.getLocationPath(), p -> new ClusterMapStore<V>());
        }

        /**
         * In a cluster the entries of an ephemeral store vanish with the node that wrote them; here
         * that node is this JVM, which holds every store in memory, so it is the map store of the
         * path. cacheData (whether a node keeps a copy of the values) changes nothing here.
         */
        @NotNull
        public <V> ClusterMapStore<V> createEphemeralMapStore(@NotNull ILocation path, boolean cacheData)
        {
            return createMapStore(path);
        }

        @NotNull
        @SuppressWarnings("unchecked")
        public <V> ClusterStore<V> createStore(@NotNull ILocation path)
        {
            return (ClusterStore<V>) stores.computeIfAbsent(path.getLocationPath(), p -> new ClusterStore<V>());
        }
    }

    /**
     * Makes locks on locations. Locks made for one location path are the same lock.
     */
    public static final class Locks
    {
        @NotNull
        private final ConcurrentMap<String, Lock> exclusiveLocks = new ConcurrentHashMap<String, Lock>();

        @NotNull
        private final ConcurrentMap<String, ReadWriteLock> readWriteLocks = new ConcurrentHashMap<String, ReadWriteLock>();

        @NotNull
        public Lock newExclusiveLock(@NotNull ILocation path)
        {
            return exclusiveLocks.computeIfAbsent(path.getLocationPath(), p -> new ReentrantLock());
        }

        @NotNull
        public ReadWriteLock newReadWriteLock(@NotNull ILocation path)
        {
            return readWriteLocks.computeIfAbsent(path.getLocationPath(), p -> new ReentrantReadWriteLock());
        }
    }

    /**
     * The job status changes of the cluster: each one written is told to every listener, on the
     * writer's thread.
     */
    public final class Jobs
    {
        @NotNull
        private final List<ClusterJobListener> listeners = new CopyOnWriteArrayList<ClusterJobListener>();

        public void addJobsListener(@NotNull ClusterJobListener listener)
        {
            listeners.add(listener);
        }

        public void writeJobChange(@NotNull String jobId, @NotNull ClusterJobListener.JobStatus status)
        {
            for (ClusterJobListener listener : listeners)
            {
                listener.stateChanged(jobId, status);
            }
        }

        /**
         * The node best placed to run a new job: this one, the only node.
         */
        @NotNull
        public ClusterNode getIdealNode()
        {
            return thisNode;
        }
    }
}
