/*
 * Immutable snapshot of one named license's configured and free slot counts. Each new... method
 * returns a changed copy instead of altering this one, so instances can be shared and stored as
 * Serializable map values.
 */
package com.cydevia.platform.internal;

import java.io.Serializable;

/**
 * Represents statistics for a single named license
 */
public class NamedLicenseStatistics implements IUsersPool.ILicenseStatistics, Serializable {
    private static final long serialVersionUID = -3877904591294875844L;
    private final LicenseType license;
    private final int configuredSlots;
    private final int freeSlots;

    public NamedLicenseStatistics(LicenseType license, int configuredSlots, int freeSlots) {
        this.license = license;
        this.configuredSlots = configuredSlots;
        this.freeSlots = freeSlots;
    }

	@Override
	public LicenseType getLicense() {
		return license;
	}

	@Override
	public int getConfiguredSlots() {
		return configuredSlots;
	}

	@Override
	public int getFreeSlots() {
		return freeSlots;
	}

    public NamedLicenseStatistics newFreeSlots(int freeSlots) {
        return new NamedLicenseStatistics(license, configuredSlots, freeSlots);
    }

    public NamedLicenseStatistics newConfiguredSlots(int configuredSlots) {
        return new NamedLicenseStatistics(license, configuredSlots, freeSlots);
    }

    /**
     * There is no bounds check, so free slots can grow past configured slots: (5 configured, 5
     * free) becomes (5, 6).
     */
    public NamedLicenseStatistics newIncreaseFreeSlots() {
        return new NamedLicenseStatistics(license, configuredSlots, freeSlots + 1);
    }

    public NamedLicenseStatistics newIncreaseConfiguredSlots() {
        return new NamedLicenseStatistics(license, configuredSlots + 1, freeSlots);
    }
}
