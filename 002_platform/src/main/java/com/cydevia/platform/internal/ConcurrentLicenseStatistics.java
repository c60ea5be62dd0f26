/*
 * Copies a concurrent pool's free slots, peak and capacity at construction time, so later pool
 * instances with other allocations do not change the reported values.
 */
package com.cydevia.platform.internal;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class ConcurrentLicenseStatistics extends NamedLicenseStatistics implements IUsersPool.IConcurrentLicenseStatistics, Serializable {
	private static final long serialVersionUID = 6850224112442063801L;
	private final int sizePeak;
	private final int capacity;

	/**
	 * A pool with capacity 5 and 3 allocated users gives 2. A capacity of 0 or below, including
	 * the negative value canAddUser treats as unlimited, reports 0.
	 */
	private static int getFreeSlots(ConcurrentPool pool) {
	    if (pool.getCapacity() > 0) {
            return pool.getCapacity() - pool.allocatedUsersSize();
        } else {
            return 0;
        }
    }

	public ConcurrentLicenseStatistics(@NotNull LicenseType license, int configuredSlots, @NotNull ConcurrentPool pool) {
		super(license, configuredSlots, getFreeSlots(pool));
		this.sizePeak = pool.getSizePeak();
		this.capacity = pool.getCapacity();
	}

	@Override
	public int getPeakSlots() {
		return this.sizePeak;
	}

	@Override
	public int getCapacity() {
		return this.capacity;
	}
}
