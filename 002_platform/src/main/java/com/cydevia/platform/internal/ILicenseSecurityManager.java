/*
 * Declares license services: feature availability per user, activation state, and access to the
 * key, activator, store and users pool, which can also be created or reloaded from a product
 * license.
 */
package com.cydevia.platform.internal;

import java.security.PublicKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ILicenseSecurityManager {
    boolean isFeatureAvailableForCurrentUser(FeatureEnum feature);

    boolean isFeatureAvailableForUser(FeatureEnum feature, String userId);

    boolean isActivated();

    @NotNull
    PublicKey getPublicKey();

    @NotNull
    IProductActivator getActivator();

    @NotNull
    LicenseStore getLicenseStore();

    @NotNull
    IUsersPool getUsersPool();

    /**
     * Unlike getUsersPool, may return null.
     */
    @Nullable
    IUsersPool getUsersPoolOrNull();

    @NotNull
    UsersPool createUsersPool(@NotNull ProductLicense licenseToUse);

    boolean reloadUsersPool(@NotNull ProductLicense licenseToUse, @NotNull UsersFile existingLicFile, boolean clearCaches);
}
