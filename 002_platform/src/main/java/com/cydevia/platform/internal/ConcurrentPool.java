package com.cydevia.platform.internal;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Represents pool of concurrent users
 *
 */
public final class ConcurrentPool implements Serializable {
    /**
     * Instances are immutable. Every change returns a new pool, which callers must store back
     * wherever the old one was kept.
     */
    private static final long serialVersionUID = 881965977125933008L;

    @NotNull
    private LicenseType license;
    
    @NotNull
    private String poolGroup;

    /**
     * Name
     */
    private final String name;

    /**
     * Capacity of pool
     */
    private final int capacity;

    /**
     * Names of allocated users
     */
    private final Set<String> allocatedUsers;

    /**
     * Maximal number of users allocated
     */
    private final int sizePeak;

    /**
     * Creates new instance of ConcurrentPool with empty set of assigned users.
     *
     * @param name name of pool
     * @param capacity maximal capacity
     */
    public ConcurrentPool(@NotNull LicenseType license, @NotNull String name, int capacity, @NotNull String poolGroup) {
        // A new pool starts with no users and a peak of 0.
        this(license, name, capacity, new HashSet<String>(), 0, poolGroup);
    }

    private ConcurrentPool(@NotNull LicenseType license, @NotNull String name, int capacity, @NotNull Set<String> allocatedUsers, int sizePeak, @NotNull String poolGroup) {
        this.license = license;
        this.name = name;
        this.capacity = capacity;
        this.poolGroup = poolGroup;
        // The set is wrapped, not copied. A set passed to newSetAllocatedUsers must not be
        // modified by the caller afterwards, or the pool's contents change too.
        this.allocatedUsers = Collections.unmodifiableSet(allocatedUsers);
        this.sizePeak = sizePeak;
    }

    /**
     * Gets name.
     *
     * @return name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets capacity.
     *
     * @return capacity of pool
     */
    public int getCapacity() {
        return this.capacity;
    }

    /**
     * Gets maximal allocated users.
     *
     * @return maximal allocated users.
     */
    public int getSizePeak() {
        return this.sizePeak;
    }

    /**
     * Gets allocated users.
     *
     * @return allocated users
     */
    public Set<String> getAllocatedUsers() {
        return this.allocatedUsers;
    }

    @NotNull
    public String getPoolGroup() {
        return this.poolGroup;
    }

    /**
     * Creates new instance of ConcurrentPool with new size peak.
     *
     * @param sizePeak new max users allocated
     * @return new instance of ConcurrentPool
     */
    @NotNull
    public ConcurrentPool newSizePeak(int sizePeak) {
        return new ConcurrentPool(this.license, this.name, this.capacity, this.allocatedUsers, sizePeak, this.poolGroup);
    }

    /**
     * Creates new instance of ConcurrentPool with added user to pool.
     *
     * @param userName user's name to add to pool.
     * @return new instance of ConcurrentPool with added user
     */
    @NotNull
    public ConcurrentPool newAddAllocatedUser(String userName) {
        // The set is copied before adding, so the previous pool instance stays unchanged. The peak
        // is kept as it was, and callers raise it through newSizePeak.
        Set<String> set = new HashSet<>(this.allocatedUsers);
        set.add(userName);
        return new ConcurrentPool(this.license, this.name, this.capacity, set, this.sizePeak, this.poolGroup);
    }

    /**
     * Creates new instance of ConcurrentPool with removed user from pool.
     *
     * @param userName user's name to remove from pool.
     * @return new instance of ConcurrentPool with removed user
     */
    @NotNull
    public ConcurrentPool newRemoveAllocatedUser(String userName) {
        // Removing a user never lowers sizePeak.
        Set<String> set = new HashSet<>(this.allocatedUsers);
        set.remove(userName);
        return new ConcurrentPool(this.license, this.name, this.capacity, set, this.sizePeak, this.poolGroup);
    }

    /**
     * Gets size of allocated users
     *
     * @return size of allocated users
     */
    public int allocatedUsersSize() {
        return this.allocatedUsers.size();
    }

    /**
     * Gets if pool contains user
     *
     * @param userName user's name to check
     * @return true if pool contains user
     */
    public boolean contains(String userName) {
        return this.allocatedUsers.contains(userName);
    }

    /**
     * Returns a copy of ConcurrentPool with new set of allocated users.
     *
     * @param newSet new set of allocated users
     * @return new instance of ConcurrentPool with new set of allocated users
     */
    public ConcurrentPool newSetAllocatedUsers(Set<String> newSet) {
        return new ConcurrentPool(this.license, this.name, this.capacity, newSet, this.sizePeak, this.poolGroup);
    }

    /**
     * Gets if user can be added to this pool
     *
     * @param user user
     * @return true if user can be added to this pool
     */
    public boolean canAddUser(@NotNull User user) {
        // An allocated user is always accepted, even when the pool is full.
        if (contains(user.getName())) {
            // user is already allocated in this pool
            return true;
        }

        // A negative capacity means there is no limit. A capacity of 0 accepts no new user.
        return getCapacity() < 0 || allocatedUsersSize() < getCapacity(); // infinite size, or there is a space for new user in the pool
    }

    @NotNull
    public LicenseType getLicense() {
        return this.license;
    }

    /**
     * AddonUsersPool passes the license id as poolGroup, so all group pools of one add-on compare
     * as the same pool group.
     */
    public boolean isFromSamePoolGroup(@NotNull ConcurrentPool pool) {
        return pool.getPoolGroup().equals(this.poolGroup);
    }
}
