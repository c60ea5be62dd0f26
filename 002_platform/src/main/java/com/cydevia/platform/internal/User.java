/*
 * Holds a licensed user: name, license type, concurrent or named mode, allocation counts per
 * cluster node, time of the last free call, and addon licenses. None of the shown methods changes
 * a User; each change method returns a new instance through the private constructors. Those
 * constructors recompute allocationCounter as the sum of the map's values. isAllocated treats a
 * recently freed user as still holding a slot until the timeout passes.
 */
package com.cydevia.platform.internal;

import com.cydevia.subterra.base.internal.ClusterNodeId;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class User implements IUsersPool.IUser, Serializable {

    private static final long serialVersionUID = -3600500096520749035L;

    private final String name;
    @NotNull
    private final LicenseType userLicense;
    private final boolean concurrent;

    public User(String name, LicenseType userLicense, boolean concurrent) {
        this.name = name;
        this.userLicense = userLicense;
        this.concurrent = concurrent;
        // Starts with an empty map, so the counter is 0.
        allocationMap = new HashMap<ClusterNodeId, Integer>();
    }

    /**
     * Keeps the given map as it is and sums its non-null values; {n1:2, n2:1} gives
     * allocationCounter 3.
     */
    private User(String name, LicenseType userLicense, boolean concurrent,
                 @NotNull Map<ClusterNodeId, Integer> allocationMap, long timeOfLastFreeCall) {
        this(name, userLicense, concurrent);
        this.allocationMap = allocationMap;
        for (Integer i : allocationMap.values()) {
            if (i != null) {
                allocationCounter += i;
            }
        }
        this.timeOfLastFreeCall = timeOfLastFreeCall;
    }

    private User(@NotNull String name, @NotNull LicenseType userLicense, boolean concurrent, @NotNull Map<ClusterNodeId, Integer> allocationMap, long timeOfLastFreeCall, @NotNull Map<AddonLicense, Boolean> addonLicenses) {
        this(name, userLicense, concurrent, allocationMap, timeOfLastFreeCall);
        // The addon map is copied, so the caller's later changes do not reach this User.
        this.addonLicenses = new HashMap<>(addonLicenses);
    }

    private int allocationCounter = 0;
    private Map<ClusterNodeId, Integer> allocationMap;
    /**
     * Milliseconds, compared in isAllocated against System.currentTimeMillis; 0 means no free call
     * recorded.
     */
    private long timeOfLastFreeCall = 0;

    @NotNull
    private Map<AddonLicense, Boolean> addonLicenses = new HashMap<>();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LicenseType getUserLicense() {
        return userLicense;
    }

    @Override
    public boolean isConcurrent() {
        return concurrent;
    }

    @Override
    public boolean isLoggedIn() {
        // True exactly when the summed count across nodes is positive.
        if (allocationCounter > 0) {
            return true;
        }
        return false;
    }

    /**
     * A user without allocations still counts as allocated until the slot release timeout
     * has passed since the last free call.
     */
    public boolean isAllocated(long slotReleaseTimeout) {
        if (allocationCounter > 0) {
            return true;
        }
        // Example: with a timeout of 60_000 and the last free 30_000 ms ago this gives true; at
        // 90_000 ms ago it gives false.
        boolean allocated = (System.currentTimeMillis() - timeOfLastFreeCall) < slotReleaseTimeout;
        if (allocated) {
            return true;
        }
        return false;
    }

    /**
     * Copies the map and adds one for this node; an absent node counts as 0, so it becomes 1. A
     * null node id is a valid key of the HashMap.
     */
    public User newIncreaseAllocationCounter(@Nullable ClusterNodeId nodeId) {
        Map<ClusterNodeId, Integer> newAllocationMap = new HashMap<ClusterNodeId, Integer>(this.allocationMap);
        newAllocationMap.put(nodeId, getAllocationCount(nodeId) + 1);
        return new User(name, userLicense, concurrent, newAllocationMap, getTimeOfLastFreeCall(), this.addonLicenses);
    }

    public User newDecreaseAllocationCounter(@Nullable ClusterNodeId nodeId) {
        Map<ClusterNodeId, Integer> newAllocationMap = new HashMap<ClusterNodeId, Integer>(this.allocationMap);
        // An absent node becomes -1, because the count is taken as 0 before subtracting.
        newAllocationMap.put(nodeId, getAllocationCount(nodeId) - 1);
        return new User(name, userLicense, concurrent, newAllocationMap, getTimeOfLastFreeCall(), this.addonLicenses);
    }

    private int getAllocationCount(@Nullable ClusterNodeId nodeId) {
        Integer count = allocationMap.get(nodeId);
        return count != null ? count : 0;
    }

    /**
     * Creates a copy of this user with a copy of the given allocation map.
     */
    public User newAllocationMap(Map<ClusterNodeId, Integer> newAllocationMap) {
        // Copied so that later edits to the caller's map cannot change the new User.
        newAllocationMap = new HashMap<>(newAllocationMap);
        return new User(name, userLicense, concurrent, newAllocationMap, getTimeOfLastFreeCall(), addonLicenses);
    }

    /**
     * Drops all allocations but keeps the last free time, so isAllocated can stay true until the
     * timeout passes.
     */
    public User newResetAllocationCounter() {
        Map<ClusterNodeId, Integer> newAllocationMap = new HashMap<ClusterNodeId, Integer>();
        return new User(name, userLicense, concurrent, newAllocationMap, getTimeOfLastFreeCall(), addonLicenses);
    }

    @Nullable
    public User removeAllocationsByNode(@Nullable ClusterNodeId nodeId) {
        // Returns null when the node has no entry, which tells the caller nothing changed.
        if (!this.allocationMap.containsKey(nodeId)) {
            return null;
        }

        Map<ClusterNodeId, Integer> newAllocationMap = new HashMap<>(this.allocationMap);
        newAllocationMap.remove(nodeId);
        return new User(name, userLicense, concurrent, newAllocationMap, getTimeOfLastFreeCall(), addonLicenses);
    }

    public int getAllocationCounter() {
        return allocationCounter;
    }

    @NotNull
    public Map<ClusterNodeId, Integer> getAllocationMap() {
        // A read-only view that is backed by this User's map.
        return Collections.unmodifiableMap(allocationMap);
    }

    public User newTimeOfLastFreeCall(long timeOfLastFreeCall) {
        // Passes this User's allocationMap on without copying it; the counter is recomputed from
        // it.
        return new User(name, userLicense, concurrent, allocationMap, timeOfLastFreeCall, addonLicenses);
    }

    public long getTimeOfLastFreeCall() {
        return timeOfLastFreeCall;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("User[").append(name).append("/").append(userLicense)
                .append("/")
                .append(concurrent ? "concurrent" : "named");
        builder.append(" ").append(allocationCounter).append(" {")
                .append(dumpAllocations()).append("}");
        if (timeOfLastFreeCall > 0) {
            builder.append(" lastFreed ").append(new Date(timeOfLastFreeCall));
        }
        builder.append("]");
        return builder.toString();
    }

    @NotNull
    private String dumpAllocations() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<ClusterNodeId, Integer> e : allocationMap.entrySet()) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(e.getKey() + ":" + e.getValue());
        }
        return result.toString();
    }

    @Override
    @NotNull
    public Set<AddonLicense> getConcurrentAddonLicenses() {
        return getAddonLicenses(true);
    }

    @Override
    @NotNull
    public Set<AddonLicense> getNamedAddonLicenses() {
        return getAddonLicenses(false);
    }

    @NotNull
    private Set<AddonLicense> getAddonLicenses(boolean concurrent) {
        Set<AddonLicense> addons = new HashSet<>();
        for (Map.Entry<AddonLicense, Boolean> entry : this.addonLicenses.entrySet()) {
            // Compares the unboxed flag, so true selects concurrent addons and false selects named
            // ones.
            if (entry.getValue() == concurrent) {
                addons.add(entry.getKey());
            }
        }
        return addons;
    }

    @NotNull
    public User newAddonLicenses(@NotNull Map<AddonLicense, Boolean> addonLicenses) {
        // The constructor copies the given map.
        return new User(name, userLicense, concurrent, allocationMap, timeOfLastFreeCall, addonLicenses);
    }

    @Override
    public boolean isConcurrent(@NotNull AddonLicense license) {
        // Throws IllegalArgumentException for an addon the user has no entry for, rather than
        // returning a default.
        if (this.addonLicenses.containsKey(license)) {
            return this.addonLicenses.get(license);
        }
        throw new IllegalArgumentException("User does not have a license for " + license.getId());
    }
}
