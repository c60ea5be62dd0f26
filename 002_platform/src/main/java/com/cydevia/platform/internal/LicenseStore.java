/*
 * Declares a store that takes a public key in init and then provides the product license, loads
 * and saves the users file, saves licenses, reports file locations and the hardware key, and
 * notifies registered listeners of license changes. It also exposes an exclusive lock through
 * which callers can coordinate access.
 */
package com.cydevia.platform.internal;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.concurrent.locks.Lock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LicenseStore {
    
    public interface LicenseListener {
        
        public void licenseChanged();
        
    }

    public void init(PublicKey publicKey);
    
    public ProductLicense getProductLicense();
    
    public UsersFile loadUsersFile() throws IOException;

    public void saveUsersFile(UsersFile usersFile) throws IOException;
    
    public void saveLicense(@NotNull ProductLicense license) throws IOException;
    
    public String getUsersFileLocation();
    
    public @NotNull Lock getExclusiveLock();
    
    public @NotNull String getCurrentHardwareKey();
    
    public @Nullable File getLicenseFileLocation();
    
    public boolean hasAnyLicense();
    
    public void addLicenseListener(@NotNull LicenseListener licenseListener);
}
