/*
 * Declares a pool that assigns users to license types as named or concurrent users, counts free
 * and configured slots, tracks add-on licenses and concurrent peaks, and is rebuilt by reload from
 * a product license and a users file. Callers register or remove users, allocate and free slots by
 * string and read statistics per license. Only ReloadConfiguration carries code: it bundles the
 * reload options.
 */
package com.cydevia.platform.internal;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IUsersPool{

    public String getUsersFilePropertyName(LicenseType type, boolean concurrent);
    
    public boolean canRegisterNewUser(@NotNull LicenseType licenseType, boolean autocommit);

    public int getFreeNamedSlotsCount(@NotNull LicenseType licenseType);

    public @NotNull RegistrationResult registerNewUser(@NotNull String userId, @NotNull LicenseType licenseType, boolean autocommit);
    
    public void removeUser(String userId);
    
    public @Nullable String checkIfUserSlotIsFree(@NotNull String userId);

    public @Nullable String allocateUserSlot(@NotNull String userId);

    public void freeUserSlot(String session);

    public UserLicenseEnum getAssignedUserLicense(@NotNull String userId);

    public @Nullable LicenseType getAssignedUserLicenseWithGroup(@NotNull String userId);
    
    public boolean isAssignedUserConcurrent(@NotNull String userId);
    
    public @Nullable LicenseType getDefaultConcurrentUserLicense();

    public Collection<IUser> getUsers();

    public long getLockDuration();
    
    /**
     * Returns a collection of strings; the options that shape the reload come in as a
     * ReloadConfiguration.
     */
    public Collection<String> reload(@NotNull ProductLicense productLicense, @NotNull UsersFile usersFile, @NotNull ReloadConfiguration reloadConfiguration);
    
    public Collection<ILicenseStatistics> getNamedUserStatistics();
    
    public Collection<IConcurrentLicenseStatistics> getConcurrentUserStatistics();
    
    public boolean hasAddonLicense(@NotNull String userId, @NotNull String addonId);
    
    public @NotNull List<AddonLicense> getAddonLicenses(@NotNull String userId);
    
    public @NotNull Set<AddonLicense> getAllConfiguredAddons();
    
    public int getConcurrentLicensePeak(@NotNull String licenseId);

    /**
     * Per-license slot counts as reported by getNamedUserStatistics; the concurrent variant below
     * adds peak and capacity.
     */
    public static interface ILicenseStatistics {
        
        public LicenseType getLicense(); 
        
        public int getFreeSlots();
        
        public int getConfiguredSlots();

    }
    
    public static interface IConcurrentLicenseStatistics extends ILicenseStatistics
    {
        public int getPeakSlots();
        
        public int getCapacity();
        
    }
    
    /**
     * A user as the pool sees it, with its license, login state and add-on licenses split into
     * concurrent and named sets.
     */
    public static interface IUser
    {
        public String getName();
        
        public LicenseType getUserLicense();
        
        public boolean isConcurrent();
        
        public boolean isLoggedIn();
        
        public @NotNull Set<AddonLicense> getConcurrentAddonLicenses();
        
        public @NotNull Set<AddonLicense> getNamedAddonLicenses();
        
        public boolean isConcurrent(@NotNull AddonLicense addonLicense);
        
    }
    
    /**
     * Mutable option holder with public fields; a new instance starts with activation false and
     * mustKeepUser null, the Java defaults.
     */
    static class ReloadConfiguration
    {
        public boolean activation;
        public @Nullable String mustKeepUser;
        
        
        /**
         * Each setter returns this so options chain, for example new
         * ReloadConfiguration().setActivation(true).setMustKeepUser(id).
         */
        public ReloadConfiguration setActivation(boolean activation)
        {
            this.activation = activation;
            return this;
        }
        
        public ReloadConfiguration setMustKeepUser(@Nullable String mustKeepUser)
        {
            this.mustKeepUser = mustKeepUser;
            return this;
        }
    }

}
