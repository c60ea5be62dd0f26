/*
 * Checks that a map store created at the cluster's job-execution location keeps the first value
 * that tryPut writes for a key and refuses a later one.
 */
package com.cydevia.cluster.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.cluster.ClusterService;

import java.io.Serializable;

import org.junit.jupiter.api.Test;

class ClusterMapStoreTest
{
    @Test
    void tryPutTakesTheFirstValueOfAKeyAndRefusesTheSecond()
    {
        ClusterService service = new ClusterService();
        String clusterId = service.info().getCluster().getId();
        ClusterMapStore<Serializable> store = service.store().createMapStore(
                service.store().location().cluster(clusterId).jobExecution());

        // The second tryPut finds the key taken by putIfAbsent and returns false, and the entry
        // keeps its first value, so get still returns node-a.
        assertTrue(store.tryPut("1700000000000", "node-a"));
        assertFalse(store.tryPut("1700000000000", "node-b"));
        assertEquals("node-a", store.get("1700000000000"));
    }
}
