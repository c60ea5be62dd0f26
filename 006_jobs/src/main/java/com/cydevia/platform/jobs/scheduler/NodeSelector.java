package com.cydevia.platform.jobs.scheduler;

import com.cydevia.core.util.ObjectUtils;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Selector for the node on which distributed jobs should be scheduled.
 * Can be 'one' node, 'any' node or 'all' nodes
 * 
 */

public class NodeSelector implements Serializable {

    private static final long serialVersionUID = 6173610445835370443L;

    /**
     * Selector for all nodes
     */
    @NotNull
    public static final NodeSelector ALL_NODES = new NodeSelector(null, true);

    /**
     * Selector for any node.
     * If returned from {@link JobExecutionRequest} or {@link JobSchedule} - no special instructions (no demands have been made for node selection)
     */
    @NotNull
    public static final NodeSelector ANY_NODE = new NodeSelector(null, false);
    
    /**
     * "*" is the string form of ALL_NODES, both when parsing and in toStringValue.
     */
    private static final String ALL = "*";

    /**
     * This is null for ALL_NODES and ANY_NODE, and non-empty only when built through forNode. No
     * instance has both a nodeId and allNodes true.
     */
    private final String nodeId;

    private final boolean allNodes;

    /**
     * @param nodeId
     * @return node selector for distributed job execution service scheduling on specific node
     */
    @NotNull
    public static NodeSelector forNode(@NotNull String nodeId) {
        // The id is not trimmed here; only fromStringValue trims.
        if (ObjectUtils.emptyString(nodeId))
            throw new IllegalArgumentException("nodeId is null or empty");
        return new NodeSelector(nodeId, false);
    }

    /**
     * @param nodeSelector can be null or empty (any node), * (all nodes) or actual name of node
     * @return ANY_NODE if no specific node is required, otherwise the matching node selector
     */
    @NotNull
    public static NodeSelector fromStringValue(String nodeSelector) {
        if (ObjectUtils.emptyString(nodeSelector))
            return ANY_NODE;
        // Trimming means " * " selects all nodes and " n1 " selects node "n1".
        nodeSelector = nodeSelector.trim();
        if (ALL.equals(nodeSelector))
            return ALL_NODES;
        return forNode(nodeSelector);
    }
    
    /**
     * @return string value of this selector (as Map param value). One of: empty string = any node, * = all nodes or name of specific node
     */
    @NotNull
    public String toStringValue() {
        // Passing this result to fromStringValue gives back ANY_NODE or ALL_NODES themselves, or a
        // new selector for the same node id.
        if (anyNode())
            return "";
        if (allNodes())
            return ALL;
        return nodeId;
    }

    private NodeSelector(String nodeId, boolean allNodes) {
        this.nodeId = nodeId;
        this.allNodes = allNodes;
    }

    /**
     * @return id of node
     */
    @NotNull
    public String getNodeId() {
        // Only specific-node selectors have an id, so callers must check anyNode() and allNodes()
        // first.
        if (nodeId == null)
            throw new IllegalStateException("getNodeId cannot be called on any or all nodes selector");
        return nodeId;
    }

    /**
     * @return <code>true</code> if is all nodes selector
     */
    public boolean allNodes() {
        return allNodes;
    }

    /**
     * @return <code>true</code> if is any node selector, e.g. specific node is not specified
     */
    public boolean anyNode() {
        return nodeId == null && !allNodes;
    }

    /**
     * NodeSelector does not override equals, so comparisons are by identity. Mapping deserialized
     * copies back to the shared constants keeps == ANY_NODE and == ALL_NODES working.
     */
    private Object readResolve() {
        if (nodeId == null)
            return allNodes ? ALL_NODES : ANY_NODE;
        return this;
    }

}
