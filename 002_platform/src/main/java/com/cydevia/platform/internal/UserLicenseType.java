/*
 * Pairs a license type with its concurrent or named mode and a remaining count. All three are set
 * once in the constructor without checks and are only read afterwards.
 */
package com.cydevia.platform.internal;

import org.jetbrains.annotations.NotNull;

public class UserLicenseType {

    @NotNull
    private final LicenseType licenseType;
    private final boolean concurrent;
    private final int remainingCount;

    public UserLicenseType(@NotNull final LicenseType licenseType, final boolean concurrent, final int remainingCount) {
        this.licenseType = licenseType;
        this.concurrent = concurrent;
        this.remainingCount = remainingCount;
    }

    @NotNull
    public LicenseType getLicenseType() {
        return licenseType;
    }

    public boolean isConcurrent() {
        return concurrent;
    }

    public int getRemainingCount() {
        return remainingCount;
    }
}
