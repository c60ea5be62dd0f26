package com.cydevia.platform.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Contains mapping of users to add-on licenses.
 *
 */
public class AddonUsersPool {

    @NotNull
    private static Logger log = LicenseSecurityManager.log;

    @NotNull
    protected UsersPoolDataStore dataStore;

    @NotNull
    protected Map<String, Set<AddonLicense>> usersAddonCache = new HashMap<>();

    @NotNull
    private final UsersPool.ConcurrentPoolsManager concurrentPoolsManager;

    private boolean testPool;

    public AddonUsersPool(@NotNull UsersPoolDataStore dataStore, @NotNull UsersPool.ConcurrentPoolsManager concurrentPoolsManager, boolean testPool) {
        this.dataStore = dataStore;
        this.concurrentPoolsManager = concurrentPoolsManager;
        this.testPool = testPool;
    }

    /**
     * Initializes users pool for addons
     *
     * @param usersFile users file to get user assignments from
     * @param license current license - to get counts for addon licenses
     * @param logPoolStatistics log pool statistics
     */
    public void init(@NotNull UsersFile usersFile, @NotNull ProductLicense license, boolean logPoolStatistics) {
        List<String> defaultAddonLicenses = usersFile.getDefaultAddons();
        final SimpleMap<AddonLicense, AddonConfiguration> addons = this.dataStore.getAddonConfigurationMap();

        // addons from users file and license
        final Set<AddonLicense> addonLicenses = usersFile.getAddonLicenses();
        // Add-ons named only in the users file or only in the license are both configured. Being a
        // set, an add-on present in both is processed once.
        addonLicenses.addAll(license.getAddonLicenses());

        // Cached per-user add-on sets are built from the pools that this loop replaces, so they
        // are dropped before rebuilding.
        clearUserAddonCache();
        for (AddonLicense addon : addonLicenses) {
            // Groups take their share of the add-on's concurrent count before the plain pool gets
            // the rest. With 10 concurrent licenses and groups sized 4 and 8, the groups get 4 and
            // 6 and the plain pool gets 0.
            AddonConfiguration config = initNamedLicenses(usersFile, license, defaultAddonLicenses, addon);
            int remainingLicenses = initGroupLicenses(usersFile, license, logPoolStatistics, addon);

            // Create non-group license
            config.concurrentCount = remainingLicenses;
            // A pool with zero capacity passes 0 instead of -1 when reading its assigned users.
            config.concurrentUsers = usersFile.getAssignmentPropertyValues(addon.nameBuilder().getConcurrentUserKey(), config.concurrentCount == 0 ? 0 : -1);
            // This is read again with -1, so the configured-slot count does not depend on the
            // pool's capacity.
            String[] configuredUsers = usersFile.getAssignmentPropertyValues(addon.nameBuilder().getConcurrentUserKey(), -1);
            this.dataStore.getConfiguredConcurrentSlots().put(addon, configuredUsers.length);
            createPoolAndLog(logPoolStatistics, addon, config);

            addons.put(addon, config);
        }
        // Runs after the loop so that named statistics left over from add-ons no longer configured
        // are removed.
        cleanStatistics();
    }

    @NotNull
    private AddonConfiguration initNamedLicenses(@NotNull UsersFile usersFile, @NotNull ProductLicense license,
            @NotNull List<String> defaultAddonLicenses, @NotNull AddonLicense addon) {
        AddonConfiguration config = new AddonConfiguration();
        if (defaultAddonLicenses.contains(addon.getId())) {
            config.defaultAddon = true;
        }
        config.namedCount = license.getNamedUsersForLicense(addon);
        config.namedUsers = usersFile.getAssignmentPropertyValues(addon.nameBuilder().getNamedUserKey(), config.namedCount);

        // A negative named count gives -1 free slots. With 5 named licenses and 3 assigned users,
        // freeCount is 2.
        int freeCount = config.namedCount >= 0 ? config.namedCount - config.namedUsers.length : -1;
        // Integer.MAX_VALUE is used so the count covers every configured named entry, not only
        // those within the licensed count.
        int configuredNamedSlotsCount = usersFile.getAssignmentPropertyValues(addon.nameBuilder().getNamedUserKey(), Integer.MAX_VALUE).length;
        NamedLicenseStatistics namedLicenseSlot = new NamedLicenseStatistics(addon, configuredNamedSlotsCount, freeCount);
        this.dataStore.getNamedLicenseStatisticsMap().put(addon, namedLicenseSlot);
        return config;
    }

    /**
     * Initializes assignments for group licenses with the same Id.
     *
     * @param usersFile users file
     * @param license license
     * @param logPoolStatistics true when pool statistics should be logged
     * @param addon addon
     * @return number of concurrent licenses left after the groups
     */
    private int initGroupLicenses(@NotNull UsersFile usersFile, @NotNull ProductLicense license, boolean logPoolStatistics, @NotNull AddonLicense addon) {
        int remainingLicenses = license.getConcurrentUsersForLicense(addon);
        List<String> groups = usersFile.getGroupsForLicense(addon.nameBuilder().getConcurrentLicenseGroupPrefix());
        for (String group : groups) {
            final AddonLicense groupLicense = addon.createGroupLicense(group);

            int groupSize = usersFile.getGroupSize(groupLicense.nameBuilder().getConcurrentGroupSizeKey());

            // A negative group size is logged and treated as 0, so it never adds capacity to the
            // plain pool.
            if (groupSize <= -1) {
                logInvalidGroupSize(groupLicense, groupSize);
                groupSize = 0;
            }
            // Groups are served in list order. A later group is cut to whatever earlier groups
            // left.
            if (groupSize > remainingLicenses) {
                logLicenseGroupReduced(remainingLicenses, groupLicense, groupSize);
                // select minimal possible value
                groupSize = remainingLicenses;
            }
            remainingLicenses -= groupSize;

            AddonConfiguration addonConfig = new AddonConfiguration();
            addonConfig.concurrentCount = groupSize;
            addonConfig.concurrentUsers = usersFile.getAssignmentPropertyValues(groupLicense.nameBuilder().getConcurrentUserKey(),
                    addonConfig.concurrentCount == 0 ? 0 : -1);
            String[] configuredUsers = usersFile.getAssignmentPropertyValues(groupLicense.nameBuilder().getConcurrentUserKey(), -1);
            this.dataStore.getConfiguredConcurrentSlots().put(groupLicense, configuredUsers.length);

            createPoolAndLog(logPoolStatistics, groupLicense, addonConfig);
            // Group licenses are stored next to the base add-ons, so initUser and
            // getAllConfiguredAddons also see them.
            this.dataStore.getAddonConfigurationMap().put(groupLicense, addonConfig);
        }
        return remainingLicenses;
    }

    private void logLicenseGroupReduced(int remainingLicenses, AddonLicense groupLicense, int groupSize) {
        if (!this.testPool) {
            log.warn(String.format("Number of concurrent licenses for license group %s was reduced from %d to %d.",
                    groupLicense.nameBuilder().getConcurrentUserKey(),
                    groupSize,
                    remainingLicenses));
        }
    }

    private void createPoolAndLog(boolean logPoolStatistics, @NotNull AddonLicense groupLicense, @NotNull AddonConfiguration addonConfig) {
        ConcurrentPool pool = new ConcurrentPool(groupLicense, groupLicense.nameBuilder().getConcurrentUserKey(), addonConfig.concurrentCount, groupLicense.getLicenseId());
        this.dataStore.getPoolsMap().put(groupLicense, pool);
        if (logPoolStatistics) {
            UsersPool.logPoolStatistics(pool);
        }
    }

    /**
     * Initializes a user with license data.
     *
     * @param user user to configure
     * @return user with configured addon licenses
     */
    @NotNull
    public User initUser(@NotNull User user) {
        Map<AddonLicense, Boolean> licenseMapping = new HashMap<>();
        final SimpleMap<AddonLicense, AddonConfiguration> addons = this.dataStore.getAddonConfigurationMap();
        for (Map.Entry<AddonLicense, AddonConfiguration> addonBundle : addons.entrySet()) {
            AddonConfiguration config = addonBundle.getValue();
            AddonLicense addon = addonBundle.getKey();

            List<String> namedUsers = config.getNamedUsers();
            // A named assignment wins over any concurrent or default one for the same add-on.
            // False marks named and true marks concurrent.
            if (namedUsers.contains(user.getName())) {
                licenseMapping.put(addon, false);
                continue;
            }

            List<String> concurrentUsers = config.getConcurrentUsers();
            if (concurrentUsers.contains(user.getName())) {
                boolean differentGroup = false;
                // Only licenses already placed in licenseMapping are checked, so the result
                // depends on the iteration order of the configuration map. Index 1 is the group
                // part of the id.
                for (AddonLicense assignedLicense : licenseMapping.keySet()) {
                    if (ObjectUtils.equalsWithNull(assignedLicense.getLicenseId(), addon.getLicenseId())) {
                        String assignedGroup = GroupLicense.getLicenseAndGroupId(assignedLicense.getId())[1];
                        String addonGroup = GroupLicense.getLicenseAndGroupId(addon.getId())[1];
                        if (!ObjectUtils.equalsWithNull(assignedGroup, addonGroup)) {
                            // found assigned addon licence of the same family but with different license group
                            differentGroup = true;
                            logUserIsPartOfMoreAddonGroups(addon, user.getName(), assignedLicense);
                            break;
                        }
                    }
                }
                if (!differentGroup) {
                    licenseMapping.put(addon, true);
                }
                continue;
            }

            // This is the fallback for users not listed for this add-on. Group configurations
            // created in initGroupLicenses never set defaultAddon.
            if (config.defaultAddon && config.concurrentCount > 0) {
                licenseMapping.put(addon, true);
            }
        }
        return user.newAddonLicenses(licenseMapping);
    }

    /**
     * Logs a warning that the user is assigned to more license groups with the same license ID.
     *
     * @param addon assigned known add-on license
     * @param userName user name
     * @param assignedLicense assigned license
     */
    protected void logUserIsPartOfMoreAddonGroups(@NotNull AddonLicense addon, @NotNull String userName, @NotNull AddonLicense assignedLicense) {
        if (!this.testPool) {
            log.warn(String.format("Add-on license with ID '%s' cannot be assigned to user '%s'. The same license is already assigned from group (%s).",
                    addon.getId(), userName, assignedLicense.getId()));
        }
    }

    /**
     * Removes named license statistics of add-ons that are no longer configured.
     */
    private void cleanStatistics() {
        Set<AddonLicense> toRemove = new HashSet<>();
        final SimpleMap<AddonLicense, AddonConfiguration> addons = this.dataStore.getAddonConfigurationMap();
        for (Map.Entry<LicenseType, NamedLicenseStatistics> namedStatistics : this.dataStore.getNamedLicenseStatisticsMap().entrySet()) {
            LicenseType licenseType = namedStatistics.getKey();
            if (licenseType instanceof AddonLicense) {
                if (!addons.keySet().contains(licenseType)) {
                    toRemove.add((AddonLicense) licenseType);
                }
            }
        }
        // Removal waits until iteration over the entry set has finished, so the map is not changed
        // while it is being traversed.
        for (AddonLicense licenseType : toRemove) {
            this.dataStore.getNamedLicenseStatisticsMap().remove(licenseType);
        }
    }

    /**
     * Adds user to allocated users of the pools of the user's concurrent addon licenses
     */
    public void allocateAddonSlot(@NotNull User user) {
        Set<AddonLicense> addonLicenses = user.getConcurrentAddonLicenses();
        for (AddonLicense license : addonLicenses) {
            // Pools are replaced rather than changed, so the lookup, the update and the put below
            // must all use the same key.
            ConcurrentPool addonPool = (ConcurrentPool) this.dataStore.getPoolsMap().get(license);
            if (addonPool == null) {
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuilder("User pool for ").append(license.getId()).append(" does not exist.").toString());
                }

                continue;
            }
            // This is true for a user already in the pool. Adding that user again leaves the set
            // unchanged.
            if (addonPool.canAddUser(user)) {
                addonPool = addonPool.newAddAllocatedUser(user.getName());
                // newAddAllocatedUser does not update the peak, so the peak is raised here from
                // the new size.
                addonPool = addonPool.newSizePeak(Math.max(addonPool.getSizePeak(), addonPool.allocatedUsersSize()));
                this.dataStore.getPoolsMap().put(license, addonPool);
                UsersPool.logPoolStatistics(addonPool);
                this.concurrentPoolsManager.updatePeakForPool(addonPool);
            }
        }
        // Pool membership may have changed, so the cached set for this user is rebuilt on the next
        // query.
        removeUserFromAddonCache(user.getName());
    }

    /**
     * Gets set of addons assigned to user: named addon licenses and concurrent
     * addon licenses whose pool contains the user. Returned set is from cache.
     *
     * @param user user
     * @return assigned addon licenses. Returned Set is from cache.
     */
    @NotNull
    private Set<AddonLicense> getAssignedAddonUserLicenses(@NotNull User user) {
        // All cache access locks this map. The returned set is the cached one and must not be
        // modified by callers.
        synchronized (this.usersAddonCache) {
            String userName = user.getName();
            Set<AddonLicense> addons = this.usersAddonCache.get(userName);
            if (addons == null) {
                Set<AddonLicense> licenses = user.getNamedAddonLicenses();
                for (AddonLicense concurrentAddon : user.getConcurrentAddonLicenses()) {
                    if (((ConcurrentPool) this.dataStore.getPoolsMap().get(concurrentAddon)).contains(userName)) {
                        licenses.add(concurrentAddon);
                    }
                }

                this.usersAddonCache.put(userName, licenses);
                return licenses;
            } else {
                return addons;
            }
        }
    }

    public void removeUserFromAddonCache(@NotNull String userName) {
        synchronized (this.usersAddonCache) {
            this.usersAddonCache.remove(userName);
        }
    }

    public void clearUserAddonCache() {
        synchronized (this.usersAddonCache) {
            this.usersAddonCache.clear();
        }
    }

    /**
     * Gets if user has addon license.
     *
     * @param user user
     * @param addonId licence id of addon to query
     * @return true if user has license
     */
    public boolean hasLicense(@NotNull User user, @NotNull String addonId) {
        for (AddonLicense license : getAssignedAddonUserLicenses(user)) {
            // Only the license id is compared, so any group license of the same add-on family
            // matches.
            if (license.getLicenseId().equals(addonId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets add-on licenses of the given user.
     *
     * @param user user
     * @return add-on licenses
     */
    @NotNull
    public List<AddonLicense> getUserAddonLicenses(@NotNull User user) {
        List<AddonLicense> addonLicenses = new ArrayList<>(user.getConcurrentAddonLicenses());
        addonLicenses.addAll(user.getNamedAddonLicenses());

        Iterator<AddonLicense> iterator = addonLicenses.iterator();
        while (iterator.hasNext()) {
            AddonLicense addonLicense = iterator.next();

            // remove addons not enabled by server
            if (!hasLicense(user, addonLicense.getLicenseId())) {
                iterator.remove();
            }
        }
        Collections.sort(addonLicenses);

        return addonLicenses;
    }

    /**
     * Gets all configured addon licenses
     *
     * @return configured addon licenses
     */
    @NotNull
    public Set<AddonLicense> getAllConfiguredAddons() {
        final SimpleMap<AddonLicense, AddonConfiguration> addons = this.dataStore.getAddonConfigurationMap();
        // The key set includes the group licenses created in initGroupLicenses.
        return addons.keySet();
    }

    /**
     * Logs a warning that the group has invalid size.
     *
     * @param addonLicense addon license
     * @param groupSize group size
     */
    protected void logInvalidGroupSize(@NotNull AddonLicense addonLicense, int groupSize) {
        if (!this.testPool) {
            log.warn(String.format("Addon license group %s has invalid size (%d). Value must be greater than or equal to 0. Group size will be set to 0.",
                    addonLicense.nameBuilder().getConcurrentUserKey(),
                    groupSize));
        }
    }
}
