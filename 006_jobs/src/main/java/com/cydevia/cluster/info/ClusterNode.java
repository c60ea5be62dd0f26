package com.cydevia.cluster.info;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * One node of a cluster, named by the id of its cluster and its own id. Equal nodes have equal ids.
 */
public final class ClusterNode implements Serializable
{
    private static final long serialVersionUID = 1L;

    @NotNull
    private final String clusterId;

    @NotNull
    private final String nodeId;

    public ClusterNode(@NotNull String clusterId, @NotNull String nodeId)
    {
        this.clusterId = clusterId;
        this.nodeId = nodeId;
    }

    @NotNull
    public String getClusterId()
    {
        return clusterId;
    }

    @NotNull
    public String getNodeId()
    {
        return nodeId;
    }

    /**
     * The node id qualified by its cluster id, e.g. "default/local".
     */
    @NotNull
    public String getFullId()
    {
        return clusterId + "/" + nodeId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ClusterNode))
        {
            return false;
        }
        ClusterNode other = (ClusterNode) obj;
        return clusterId.equals(other.clusterId) && nodeId.equals(other.nodeId);
    }

    @Override
    public int hashCode()
    {
        return 31 * clusterId.hashCode() + nodeId.hashCode();
    }

    @Override
    public String toString()
    {
        return getFullId();
    }
}
