/*
 * Keeps track of which users hold which user license (named or concurrent, base or group) and
 * which users occupy concurrent slots, with all shared state held in a UsersPoolDataStore behind
 * its read/write lock and a local license cache guarded by its own monitor. Construction registers
 * a reload listener, drops allocations left by this node, then fills the store from the product
 * license and users file once, named users first and concurrent pools second for each
 * UserLicenseEnum. At login, allocateUserSlot checks and occupies a pool slot, and freeUserSlot
 * only lowers a counter. Slots are actually released later by releaseFreeUserSlots once a user is
 * no longer allocated within slotReleaseTimeout. A reload rebuilds everything from a new license
 * and users file, carries over old allocations and peaks, and trims pools that end up over
 * capacity.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.subterra.base.internal.ClusterNodeId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sits on the pool class, which is the only implementation of IUsersPool shown here; every public
 * mutator takes the data store write lock, so callers need no extra locking of their own.
 */
@SuppressWarnings("hiding")
public class UsersPool implements IUsersPool {
    /**
     * Shares the logger of LicenseSecurityManager, so pool statistics and warnings appear in the
     * same log stream.
     */
    private static @NotNull Logger log = LicenseSecurityManager.log;
    
    /**
     * Orders statistics so that UserLicenseEnum entries come first, sorted by descending ordinal,
     * followed by AddonLicense entries sorted by ascending id; any other pairing compares as
     * equal.
     */
    private final class StatisticsComparator implements Comparator<ILicenseStatistics> {
        public int compare(ILicenseStatistics o1, ILicenseStatistics o2) {
            LicenseType license1 = o1.getLicense();
            LicenseType license2 = o2.getLicense();
            if (license1 instanceof UserLicenseEnum && license2 instanceof UserLicenseEnum) {
                UserLicenseEnum enum1 = (UserLicenseEnum)license1;
                UserLicenseEnum enum2 = (UserLicenseEnum)license2;
                // Reversed subtraction gives descending order: with ordinals 0 and 2, compare
                // returns 2 - 0 = 2, so the ordinal 2 license sorts first.
                return enum2.ordinal() - enum1.ordinal();
            }
            else if (license1 instanceof UserLicenseEnum && license2 instanceof AddonLicense) {
                return -1;
            }
            else if (license1 instanceof AddonLicense && license2 instanceof UserLicenseEnum) {
                return 1;
            }
            else if (license1 instanceof AddonLicense && license2 instanceof AddonLicense) {
                AddonLicense addon1 = (AddonLicense)license1;
                AddonLicense addon2 = (AddonLicense)license2;
                return addon1.getId().compareTo(addon2.getId());
            }
            return 0;
        }
    }
    
    public static final String USERS_FILE_PROPERTY_SUFFIX = "User";
    private static final String KEY_DEFAULT_USER_LICENSE = "defaultUserLicense";

    /**
     * Milliseconds added to the time of a non-activation reload to get lockTimeout, during which
     * further reloads are refused.
     */
    private final long lockDuration;
    /**
     * Absolute time in epoch milliseconds until which reloads are locked; the initial 0 makes
     * getLockDuration negative, so the first reload is never blocked.
     */
    private long lockTimeout = 0;

    /**
     * Holds users, pools, named statistics, group peaks and configured slot counts; every access
     * below happens under its read or write lock.
     */
    protected @NotNull UsersPoolDataStore dataStore;
    /**
     * Maps user names to their assigned license to avoid store lookups; always accessed inside
     * synchronized(usersCache) and emptied on every reload.
     */
    protected @NotNull Map<String, LicenseType> usersCache = new HashMap<String, LicenseType>();

    private @NotNull AddonUsersPool addonUsersPool;
    /**
     * True only for the throwaway pool built by reload for validation; it suppresses warnings,
     * info logging and the release of node allocations.
     */
    private final boolean testPool;
    /**
     * Passed to User.isAllocated to decide whether a freed user still counts as holding a slot.
     */
    private final long slotReleaseTimeout;

    /**
     * License given to users who appear in no assignment list when they are first looked up; null
     * means such users get no license at all.
     */
    private @Nullable LicenseType defaultConcurrentUserLicense;

    /**
     * Tracks peaks per pool group across all pools in the store; one instance exists per UsersPool
     * and is shared with the addon pool.
     */
    private @NotNull ConcurrentPoolsManager concurrentPoolsManager;

    /**
     * Public entry point for the real, non-test pool.
     */
    public UsersPool(UsersPoolDataStore dataStore, ProductLicense license,
            UsersFile usersFile,
            long slotReleaseTimeout,
            long lockDuration) {
        this(dataStore, license, usersFile, slotReleaseTimeout, lockDuration, false);
    }

    /**
     * Order matters here: testPool is set before createAddonUsersPool reads it, and the listener
     * is registered before init so reloads triggered afterwards are seen.
     */
    private UsersPool(UsersPoolDataStore dataStore, ProductLicense license,
            UsersFile usersFile,
            long slotReleaseTimeout,
            long lockDuration,
            boolean isTestPool) {
        this.dataStore = dataStore;
        this.lockDuration = lockDuration;
        this.slotReleaseTimeout = slotReleaseTimeout;
        this.testPool = isTestPool;
        this.concurrentPoolsManager = new ConcurrentPoolsManager();
        this.addonUsersPool = createAddonUsersPool(dataStore, concurrentPoolsManager);

        // On each reload notice, any non-activation ticker moves lockTimeout forward by
        // lockDuration from the ticker time. Every notice clears the license caches so stale
        // assignments are looked up again.
        dataStore.registerDataReloadedListener(new DataReloadedListener() {
            public void dataReloaded(@Nullable ReloadTicker ticker) {
                log.info("Users pool refresh request");
                if (ticker != null && !ticker.isActivation()) {
                    lockTimeout = ticker.getTime() + lockDuration;
                }
                clearUserCache();
                log.info("Users pool refresh request - done");
            }
        });
        // Allocations recorded under this node's id come from an earlier run of this node, so they
        // are dropped before use; the test pool skips this so it cannot touch a real store.
        if (!isTestPool) {
            freeUserSlotsImmediately(dataStore, dataStore.getNodeId());
        }
        init(license, usersFile, !isTestPool);
    }

    /**
     * Factory hook for the addon pool; it is called from the constructor, so an override runs
     * before any subclass field is initialised.
     */
    protected @NotNull AddonUsersPool createAddonUsersPool(@NotNull UsersPoolDataStore dataStore, 
            @NotNull ConcurrentPoolsManager concurrentPoolsManager) {
        return new AddonUsersPool(dataStore, concurrentPoolsManager, testPool);
    }

    /**
     * The default license is recomputed on every call, even when the store is already initialised.
     * The actual filling runs at most once per initialisation of the store.
     */
    private void init(@NotNull ProductLicense productLicense, @NotNull UsersFile usersFile, boolean logPoolStatistics) {
        calculateDefaultConcurrentUserLicense(productLicense, usersFile);

        // Checking and filling happen under one write lock, so concurrent constructors sharing a
        // store fill it only once.
        dataStore.writeLock();
        try {
            // Another pool instance sharing this data store has already filled it, so this one
            // only keeps its own default license.
            if (dataStore.isInitialized()) {
                return;
            }

            // Addons are initialised first because initUser on the user loops below relies on the
            // addon pool.
            addonUsersPool.init(usersFile, productLicense, logPoolStatistics);

            // Named users are loaded before concurrent users for each license. So a name listed in
            // both lists ends up stored as concurrent, since the later put replaces the earlier
            // entry.
            for (UserLicenseEnum userLicense : UserLicenseEnum.values()) {
                initNamedUsers(productLicense, usersFile, userLicense);
                initConcurrentUsers(productLicense, usersFile, logPoolStatistics, userLicense);
            }
        } finally {
            // The store is marked initialised even when filling throws, so a failed init is not
            // retried by later constructors.
            dataStore.setInitialized(true);
            dataStore.writeUnlock();
        }
    }

    /**
     * Pool groups are keyed by the base license id, so a base license pool and its group pools all
     * add to one shared peak value.
     */
    public class ConcurrentPoolsManager {
        /**
         * Example: if the base pool has 3 allocated users and a group pool of the same license has
         * 2, the group sum is 5. The stored peak becomes max(5, previous peak).
         */
        public void updatePeakForPool(@NotNull ConcurrentPool pool) {
            try {
                dataStore.writeLock();

                String poolGroup = pool.getPoolGroup();
                // Running sum of allocated users over every pool in this pool's group, including
                // the pool itself.
                int peek = 0;
                Collection<ConcurrentPool> pools = dataStore.getPoolsMap().values();
                for (ConcurrentPool concurrentPool : pools) {
                    if (pool.isFromSamePoolGroup(concurrentPool)) {
                        peek += concurrentPool.allocatedUsersSize();
                    }
                }
                // A missing peak means the group was never updated, so the current sum becomes the
                // first peak.
                Integer groupPeak = dataStore.getPoolGroupPeaksMap().get(poolGroup);
                if (groupPeak != null) {
                    groupPeak = Math.max(peek, groupPeak);
                } else {
                    groupPeak = peek;
                }
                dataStore.getPoolGroupPeaksMap().put(poolGroup, groupPeak);
            } finally {
                dataStore.writeUnlock();
            }
        }

        /**
         * Looks up by license id, which matches the pool group key used for user license pools;
         * unknown ids give 0.
         */
        public int getPoolPeakForLicenceId(@NotNull String licenseId) {
            try {
                dataStore.readLock();

                Integer peek = dataStore.getPoolGroupPeaksMap().get(licenseId);
                return peek != null ? peek : 0;
            } finally {
                dataStore.readUnlock();
            }
        }
    }

    /**
     * Splits the product's concurrent count for one license among its groups in users-file order.
     * Example: with 10 licenses and groups A=4 and B=8, A gets 4 and B is cut to 6, leaving 0 for
     * the base license pool.
     */
    private void initConcurrentUsers(@NotNull ProductLicense productLicense, @NotNull UsersFile usersFile,
            boolean logPoolStatistics, @NotNull UserLicenseEnum userLicense) {
        // Budget still available for later groups and, finally, for the base license pool.
        int remainingLicenses = productLicense.getConcurrentUsersForLicense(userLicense);

        List<String> groups = getGroupsForUserLicense(usersFile, userLicense);
        String poolGroup = userLicense.getId();
        for (String group : groups) {
            // initialize concurrent user groups
            GroupLicense userGroupLicense = userLicense.createGroupLicense(group);
            // Group size is read from the users file under the group's concurrent size key.
            int groupSize = usersFile.getGroupSize(userGroupLicense.nameBuilder().getConcurrentGroupSizeKey());
            // Negative sizes are treated as 0, so a bad value gives an empty group pool instead of
            // an error.
            if (groupSize <= -1) {
                logInvalidGroupSize(userGroupLicense, groupSize);
                groupSize = 0;
            }
            // A group can never take more than what is left, so the sum of the group pools stays
            // within the product count.
            if (groupSize > remainingLicenses) {
                log.warn(String.format("Number of concurrent licenses for license group %s was reduced from %d to %d.",
                        getUsersFilePropertyName(userGroupLicense, true),
                        groupSize,
                        remainingLicenses));
                groupSize = remainingLicenses; // reduce number of concurrent users for this group
            }
            // Group pools are created and filled before the base license, so a user listed in both
            // keeps the group license.
            createLicenseConcurrentPoolAndLog(logPoolStatistics, userGroupLicense, groupSize, poolGroup);
            initUsers(usersFile, userGroupLicense, groupSize);

            // Whatever the group took is removed from the budget before the next group.
            remainingLicenses -= groupSize;
        }

        // initialize top license and remaining users (excluding users from other groups)
        initUsers(usersFile, userLicense, remainingLicenses);
        // The base license pool gets whatever was left after all groups, which may be 0.
        createLicenseConcurrentPoolAndLog(logPoolStatistics, userLicense, remainingLicenses, poolGroup);
    }

    /**
     * Protected so a subclass can change how invalid group sizes are reported.
     */
    protected void logInvalidGroupSize(@NotNull GroupLicense userGroupLicense, int groupSize) {
        if (!testPool) {
            log.warn(String.format("License group %s has invalid size (%d). Value must be greater than or equal to 0. Group size will be set to 0.",
                    getUsersFilePropertyName(userGroupLicense, true),
                    groupSize));
        }
    }

    /**
     * Each pool is stored under its license, which also keys getConcurrentPool and the statistics.
     */
    private @NotNull ConcurrentPool createLicenseConcurrentPoolAndLog(boolean logPoolStatistics,
            @NotNull LicenseType userLicense, int count, @NotNull String poolGroup) {
        ConcurrentPool pool = new ConcurrentPool(userLicense, getUsersFilePropertyName(userLicense, true), count, poolGroup);
        dataStore.getPoolsMap().put(userLicense, pool);
        if (logPoolStatistics) {
            logPoolStatistics(pool);
        }
        return pool;
    }

    /**
     * The names read here are stored as concurrent users of this license or group.
     */
    private void initUsers(@NotNull UsersFile usersFile, @NotNull LicenseType userLicense, int concurrentCount) {
        // A pool of size 0 reads no assignments at all; any other size passes -1 as the count to
        // getAssignmentPropertyValues.
        String[] concurrentUsers = getUserAssignments(usersFile, userLicense, true,
                concurrentCount == 0
                ? 0
                :-1,
                true);
        // Records how many names were listed, for the configured-slot figure in the concurrent
        // statistics.
        dataStore.getConfiguredConcurrentSlots().put(userLicense, concurrentUsers.length);
        for (String userName : concurrentUsers) {
            // Users already given another group of the same base license are skipped, so the first
            // group processed wins.
            if(!checkIfUserIsPartOfAnotherGroupAndLog(userName, userLicense)) {
                User user = new User(userName, userLicense, true);
                user = addonUsersPool.initUser(user);
                storeUser(user);
            }
        }
    }

    /**
     * Returns <code>true</code> if user has already assigned other group license and skipping user assignment. 
     */
    private boolean checkIfUserIsPartOfAnotherGroupAndLog(@NotNull String userName, @NotNull LicenseType linceseToAssign) {
        LicenseType assignedUserLicense = getCachedOrStoredUserLicense(userName);
        if (assignedUserLicense != null) {
            // Each id is split into base license and group parts. Only a matching base with a
            // different group counts as a conflict; a user whose existing license has another base
            // is overwritten by the concurrent assignment.
            String[] assignedLicenseData = GroupLicense.getLicenseAndGroupId(assignedUserLicense.getId());
            String[] licenseToAssignData = GroupLicense.getLicenseAndGroupId(linceseToAssign.getId());
            // same license but different group -> log and skip
            if (ObjectUtils.equalsWithNull(assignedLicenseData[0], licenseToAssignData[0]) && !ObjectUtils.equalsWithNull(assignedLicenseData[1], licenseToAssignData[1])) {
                logUserHasAlreadyAssignedLicense(userName, assignedUserLicense, linceseToAssign);
                return true;
            }
        }

        return false;
    }

    /**
     * Protected so a subclass can change or silence this warning; the test pool never logs it.
     */
    protected void logUserHasAlreadyAssignedLicense(@NotNull String userName,
            @NotNull LicenseType userLicense, @NotNull LicenseType linceseToAssign) {
        if (!testPool) {
            log.warn(String.format("User '%s' has already assigned license '%s'. License '%s' will not be assigned.",
                    userName, userLicense.getId(), linceseToAssign.getId()));
        }
    }

    /**
    * Method verifies if user is cached or in pool storage an returns his assigned {@link LicenseType license}.
    * Method will not try to assign default user license.
    * @return {@link LicenseType license} assigned to user or null
    **/
    private @Nullable LicenseType getCachedOrStoredUserLicense(@Nullable String userName) {
        // The cache is checked first, then the store; unlike getUser, an unknown user is not
        // created.
        synchronized (usersCache) {
            LicenseType license = usersCache.get(userName);
            if (license == null) {
                User storedUser = getStoredUser(userName);
                if (storedUser != null) {
                    return storedUser.getUserLicense();
                }
            }
            return license;
        }
    }

    /**
     * Method will not try to assign default user license.
     */
    private @Nullable User getStoredUser(@Nullable String userName) {
        // A null name cannot be a map key here, so it yields no user without touching the store.
        if (userName == null) {
            return null;
        }
        // Only a read lock is needed because this never creates users.
        dataStore.readLock();
        User user;
        try {
            user = dataStore.getUsersMap().get(userName);
        } finally {
            dataStore.readUnlock();
        }
        return user;

    }

    /**
     * Takes its own write lock, so it can be called from code that does not hold one.
     */
    private void storeUser(@NotNull User user) {
        dataStore.writeLock();
        try {
            dataStore.getUsersMap().put(user.getName(), user);
        } finally {
            dataStore.writeUnlock();
        }
    }

    /**
     * Loads the named users of one license and computes its named slot statistics.
     */
    private void initNamedUsers(@NotNull ProductLicense productLicense,
            @NotNull UsersFile usersFile, @NotNull UserLicenseEnum userLicense) {
        // A negative count from the product license is kept as is and later turned into a free
        // count of -1.
        int namedCount = productLicense.getNamedUsersForLicense(userLicense);
        // Only names within the licensed count are loaded as named users; extra names in the users
        // file are left out.
        String[] namedUsers = getUserAssignments(usersFile, userLicense, false, namedCount, true);
        for (String userName : namedUsers) {
            User user = new User(userName, userLicense, false);
            user = addonUsersPool.initUser(user);
            // Written directly without storeUser because init already holds the write lock.
            dataStore.getUsersMap().put(user.getName(), user);
        }

        // Example: 5 licensed and 3 listed gives 2 free. A negative licensed count gives -1, which
        // registerNewUser never decrements or rejects.
        int freeCount =
            namedCount>=0?
                    namedCount - namedUsers.length
                    :-1;

        // count all configured named users, not only those within the license limit
        int configuredNamedSlotsCount = getUserAssignments(usersFile, userLicense, false, Integer.MAX_VALUE, false).length;
        // The configured count may exceed the licensed count, because it counts all listed names
        // while freeCount uses only those loaded.
        NamedLicenseStatistics namedLicenseSlot = new NamedLicenseStatistics(userLicense, configuredNamedSlotsCount, freeCount);
        dataStore.getNamedLicenseStatisticsMap().put(userLicense, namedLicenseSlot);
    }

    /**
     * Picks the license given to unlisted users. Any license with a negative count wins, and if
     * several do, the last one in enum order is kept. Otherwise the license with the largest
     * positive count is chosen.
     */
    private void calculateDefaultConcurrentUserLicense(@NotNull ProductLicense license, @NotNull UsersFile usersFile) {
        defaultConcurrentUserLicense = null;
        UserLicenseEnum limitedDefaultConcurrentUserLicense = null;
        int limitedDefaultConcurrentUserLicenseCount = 0;
        // Example: counts 5, 10 and 10 pick the second license, because only a strictly larger
        // count replaces the current choice.
        for (UserLicenseEnum userLicense : UserLicenseEnum.values()) {
            int concurrentCount = license.getConcurrentUsersForLicense(userLicense);
            if (concurrentCount < 0) {
                defaultConcurrentUserLicense = userLicense;
            } else if (concurrentCount > limitedDefaultConcurrentUserLicenseCount) {
                limitedDefaultConcurrentUserLicense = userLicense;
                limitedDefaultConcurrentUserLicenseCount = concurrentCount;
            }
        }

        // If every count is 0 and none is negative, no default is chosen and unlisted users get no
        // license.
        if (defaultConcurrentUserLicense == null) {
            defaultConcurrentUserLicense = limitedDefaultConcurrentUserLicense;
        }

        // An explicit defaultUserLicense property overrides whatever the counts selected.
        String defaultConcurrentUserLicenseStr = usersFile.getPropertyValue(KEY_DEFAULT_USER_LICENSE);
        if (defaultConcurrentUserLicenseStr != null) {
            UserLicenseEnum userLicense = UserLicenseEnum.fromStringOrNull(defaultConcurrentUserLicenseStr);
            // Unknown ids throw instead of falling back, so a typo in the users file fails the
            // constructor or reload.
            if (userLicense == null) {
                throw new IllegalArgumentException("Unknown license ID: " + defaultConcurrentUserLicenseStr);
            } else {
                defaultConcurrentUserLicense = userLicense;
            }
        }
    }

    /**
     * Group names are found by the license's concurrent group prefix in the users file.
     */
    private @NotNull List<String> getGroupsForUserLicense(@NotNull UsersFile usersFile, @NotNull UserLicenseEnum userLicense) {
        String concurrentLicensePrefix = userLicense.nameBuilder().getConcurrentLicenseGroupPrefix();
        return usersFile.getGroupsForLicense(concurrentLicensePrefix);
    }

    /**
     * Reads user names for one license from the users file; count limits how many are returned.
     */
    private @NotNull String[] getUserAssignments(@NotNull UsersFile usersFile, @NotNull LicenseType userLicense, boolean concurrent, int count, boolean logInfo) {
        String propName = getUsersFilePropertyName(userLicense, concurrent);
        // The property name depends on whether the concurrent or the named list is wanted.
        String[] userNames = usersFile.getAssignmentPropertyValues(propName, count);
        if (!testPool && logInfo && log.isInfoEnabled()) {
            log.info(userNames.length + " " + propName + " assignments (out of " + count + ") loaded: " + Arrays.asList(userNames));
        }
        return userNames;
    }

    /**
     * Returns the users-file key for the concurrent or named list of this license.
     */
    public String getUsersFilePropertyName(LicenseType license, boolean concurrent) {
        return concurrent 
                ? license.nameBuilder().getConcurrentUserKey()
                : license.nameBuilder().getNamedUserKey();
    }

    /**
     * Unlike getStoredUser, this creates and stores a concurrent user with the default license on
     * first lookup, so callers may add users just by asking.
     */
    User getUser(String userName) {
        // Fast path under a read lock; most lookups end here.
        User user = getStoredUser(userName);
        if (user != null) {
            return user;
        }

        // Looks again under the write lock because another thread may have created the user since
        // the read.
        dataStore.writeLock();
        try {
            user = dataStore.getUsersMap().get(userName);
            // No default license means the unknown user stays absent and null is returned.
            if (user == null && defaultConcurrentUserLicense != null) {
                user = new User(userName, defaultConcurrentUserLicense, true);
                user = addonUsersPool.initUser(user);
                dataStore.getUsersMap().put(userName, user);
            }
        } finally {
            dataStore.writeUnlock();
        }
        return user;
    }

    /**
     * Returns null when no pool exists for that license, for example for named licenses.
     */
    public @Nullable ConcurrentPool getConcurrentPool(LicenseType userLicense) {
        dataStore.readLock();
        try {
            return dataStore.getPoolsMap().get(userLicense);
        } finally {
            dataStore.readUnlock();
        }
    }

    /**
     * Named users have no pool here, so callers treat null as no capacity limit.
     */
    private @Nullable ConcurrentPool getUserConcurrentPool(User user) {
        if (user.isConcurrent()) {
            return getConcurrentPool(user.getUserLicense());
        }
        return null;
    }

    /**
     * Collects the base license pool, for concurrent users only, plus one pool per concurrent
     * addon; the set removes duplicates.
     */
    private @NotNull Set<ConcurrentPool> getConcurrentPools(User user) {
        Set<ConcurrentPool> pools = new HashSet<ConcurrentPool>();
        if (user.isConcurrent()) {
            pools.add(getConcurrentPool(user.getUserLicense()));
        }
        Set<AddonLicense> addons = user.getConcurrentAddonLicenses();
        for (AddonLicense addon : addons) {
            pools.add(getConcurrentPool(addon));
        }
        return pools;
    }

    /**
     * Read-only version of the check in registerNewUser. A negative pool capacity or free count is
     * non-zero and therefore allows registration.
     */
    public boolean canRegisterNewUser(@NotNull LicenseType userLicense, boolean concurrent) {
        if (concurrent) {
            ConcurrentPool pool = getConcurrentPool(userLicense);
            return pool != null
                    ? pool.getCapacity() != 0
                    : false;
        } else {
            // Named registration is allowed while free slots are non-zero, so the -1 unlimited
            // marker always passes.
            try {
                dataStore.readLock();
                return dataStore.getNamedLicenseStatisticsMap().get(userLicense).getFreeSlots() != 0;
            } finally {
                dataStore.readUnlock();
            }
        }
    }

    /**
     * May be -1, which stands for the unlimited case set up in initNamedUsers.
     */
    public int getFreeNamedSlotsCount(@NotNull LicenseType userLicense) {
        dataStore.readLock();
        try {
            return dataStore.getNamedLicenseStatisticsMap().get(userLicense).getFreeSlots();
        } finally {
            dataStore.readUnlock();
        }
    }

    /**
     * Adds a user under one license at runtime. The whole check-and-add runs under one write lock,
     * so two callers cannot both take the last named slot.
     */
    public @NotNull RegistrationResult registerNewUser(@NotNull String userName, @NotNull LicenseType userLicense, boolean concurrent) {
        dataStore.writeLock();
        try {
            // An existing user is never changed: the same license and type give OK_EXISTS, any
            // mismatch gives ERROR_DIFFERENT_LICENSE.
            if (dataStore.getUsersMap().containsKey(userName)) {
                User user = dataStore.getUsersMap().get(userName);
                if (user.isConcurrent() != concurrent ||
                        !ObjectUtils.equalsWithNull(user.getUserLicense(), userLicense)) {
                    return RegistrationResult.ERROR_DIFFERENT_LICENSE;
                }
                return RegistrationResult.OK_EXISTS;
            }

            // A concurrent user needs only a non-empty pool; no slot is taken until the user logs
            // in.
            if (concurrent) {
                ConcurrentPool pool = getConcurrentPool(userLicense);
                boolean allowed =
                    pool != null
                    ? pool.getCapacity() != 0
                    : false;
                if (allowed) {
                    User user = new User(userName, userLicense, concurrent);
                    user = addonUsersPool.initUser(user);
                    dataStore.getUsersMap().put(userName, user);
                }
                return allowed ?
                        RegistrationResult.OK_REGISTERED_NEW :
                        RegistrationResult.ERROR_NO_FREE_SLOTS;
            } else {
                // A named registration takes a slot right away: a positive free count is lowered
                // by one, 0 is rejected and -1 is left as is.
                NamedLicenseStatistics namedStatistics = dataStore.getNamedLicenseStatisticsMap().get(userLicense);
                int free = namedStatistics.getFreeSlots();
                if (free == 0) {
                    return RegistrationResult.ERROR_NO_FREE_SLOTS;
                } else if (free > 0) {
                    dataStore.getNamedLicenseStatisticsMap().put(userLicense, namedStatistics.newFreeSlots(free - 1));
                }
                User user = new User(userName, userLicense, concurrent);
                user = addonUsersPool.initUser(user);
                dataStore.getUsersMap().put(userName, user);
                return RegistrationResult.OK_REGISTERED_NEW;
            }
        } finally {
            dataStore.writeUnlock();
        }
    }

    /**
     * Removing an unknown user still clears its cache entries.
     */
    public void removeUser(String userName) {
        dataStore.writeLock();
        try {
            User user = dataStore.getUsersMap().remove(userName);
            // The cache is cleared as well, or the next license lookup would return the removed
            // user's license.
            removeUserFromCache(userName);
            if (user == null) {
                return;
            }
            // A concurrent user gives back a pool slot only if it currently holds one; a named
            // user always gives back one named slot.
            if (user.isConcurrent()) {
                ConcurrentPool pool = getConcurrentPool(user.getUserLicense());
                if (pool != null) {
                    pool = pool.newRemoveAllocatedUser(user.getName());
                    dataStore.getPoolsMap().put(user.getUserLicense(), pool);
                }
            } else {
                NamedLicenseStatistics namedSlot = dataStore.getNamedLicenseStatisticsMap().get(user.getUserLicense());
                dataStore.getNamedLicenseStatisticsMap().put(user.getUserLicense(), namedSlot.newIncreaseFreeSlots());
            }
        } finally {
            dataStore.writeUnlock();
        }
    }

    /**
     * Returns null when the user may log in, otherwise a localized reason.
     */
    public @Nullable String checkIfUserSlotIsFree(@NotNull String userName) {
        // Timed-out allocations are released first so that they do not count against capacity.
        releaseFreeUserSlots();
        // May create the user with the default license as a side effect.
        User user = getUser(userName);
        if (user == null) {
            return getNoLicenseAssignedMessage();
        }
        ConcurrentPool pool = getUserConcurrentPool(user);
        // Only concurrent users can be refused for capacity; named users have no pool and always
        // pass.
        if (pool != null && !pool.canAddUser(user)) {
            return Localization.getString("login.concurrentPoolCapacityReached", new String[] {String.valueOf(pool.getCapacity()), user.getUserLicense().getName()});
        }
        return null;
    }

    protected String getNoLicenseAssignedMessage() {
        return Localization.getString("login.noLicenseAssigned");
    }

    /**
     * Occupies a slot for one login and returns the same messages as checkIfUserSlotIsFree on
     * failure. Each call raises the user's per-node counter, and only the first one takes addon
     * slots.
     */
    public @Nullable String allocateUserSlot(@NotNull String userName) {
        // Holding the write lock across the check and the allocation stops two logins from both
        // taking the last slot.
        dataStore.writeLock();
        try {
            String error = checkIfUserSlotIsFree(userName);
            if (error != null) {
                return error;
            }

            User user = getUser(userName);
            // The counter is kept per node, so a crashed node's counts can later be removed by
            // freeUserSlotsImmediately.
            user = user.newIncreaseAllocationCounter(dataStore.getNodeId());
            dataStore.getUsersMap().put(userName, user);

            if (log.isDebugEnabled()) {
                log.debug("Allocated: " + user);
            }

            ConcurrentPool pool = getUserConcurrentPool(user);
            if (pool != null) {
                pool = pool.newAddAllocatedUser(user.getName());
                // The pool peak is the highest allocated size ever seen. For example, a peak of 4
                // with 5 now allocated becomes 5.
                pool = pool.newSizePeak(Math.max(pool.getSizePeak(),
                        pool.allocatedUsersSize()));
                dataStore.getPoolsMap().put(user.getUserLicense(), pool);
                // The updated pool must be stored before this call, because the group sum is read
                // from the store.
                concurrentPoolsManager.updatePeakForPool(pool);
                logPoolStatistics(pool);
            }
            // Addon slots are taken once per user; later parallel logins reuse them.
            if (user.getAllocationCounter() == 1) {
                addonUsersPool.allocateAddonSlot(user);
            }
        } finally {
            dataStore.writeUnlock();
        }
        return null;
    }

    /**
     * Lowers the login counter and records the free time. The user stays in the pool until
     * releaseFreeUserSlots sees it is no longer allocated.
     */
    public void freeUserSlot(String userName) {
        dataStore.writeLock();
        try {
            User user = getUser(userName);
            if (user == null) {
                return;
            }
            // The counter is never taken below 0, but a user already at 0 still has its addon
            // cache dropped below.
            if (user.getAllocationCounter() > 0) {
                user = user.newDecreaseAllocationCounter(dataStore.getNodeId());
                user = user.newTimeOfLastFreeCall(System.currentTimeMillis());
                dataStore.getUsersMap().put(userName, user);
            }
            // Once no login remains, cached addon data is discarded so it is recomputed on the
            // next allocation.
            if (user.getAllocationCounter() == 0) {
                addonUsersPool.removeUserFromAddonCache(userName);
            }
            if (log.isDebugEnabled()) {
                log.debug("Freed: " + user);
            }
        } finally {
            dataStore.writeUnlock();
        }
    }

    /**
     * Static so it can run before a pool exists, as the constructor does; it works on every user
     * in the store.
     */
    public static void freeUserSlotsImmediately(@NotNull UsersPoolDataStore dataStore, @Nullable ClusterNodeId nodeId) {
        dataStore.writeLock();
        try {
            log.info("Removing allocations by " + nodeId);

            SimpleMap<String, User> usersMap = dataStore.getUsersMap();
            for (User user : usersMap.values()) {
                // A null result leaves the stored user untouched.
                User newUser = user.removeAllocationsByNode(nodeId);
                if (newUser != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Removing allocations by "  + nodeId + ": " + newUser);
                    }
                    usersMap.put(newUser.getName(), newUser);
                }
            }
        } finally {
            dataStore.writeUnlock();
        }
    }

    /**
     * For every pool, drops users for which isAllocated(slotReleaseTimeout) is false. Only pools
     * that changed are written back.
     */
    private void releaseFreeUserSlots() {
        dataStore.writeLock();
        try {
            for (Entry<LicenseType, ConcurrentPool> entry : dataStore.getPoolsMap().entrySet()) {
                boolean poolChanged = false;
                Set<String> allocatedUsers = entry.getValue().getAllocatedUsers();
                // Iterates over a copy of the allocated set, so the stored pool is not changed
                // while it is scanned.
                Set<String> newSet = new HashSet<String>(allocatedUsers);
                for (Iterator<String> iterator = newSet.iterator(); iterator.hasNext();) {
                    String userName = iterator.next();
                    User user = getUser(userName);
                    // Uses getUser, so a pool entry for an unknown name would create a default
                    // user or be null.
                    if (!user.isAllocated(slotReleaseTimeout)) {
                        iterator.remove();
                        poolChanged = true;
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Cannot release: " + user);
                        }
                    }
                }
                // Unchanged pools are not rewritten, which avoids needless store writes.
                if (poolChanged) {
                    logPoolStatistics(entry.getValue());
                    ConcurrentPool pool = entry.getValue();
                    pool = pool.newSetAllocatedUsers(newSet);
                    dataStore.getPoolsMap().put(entry.getKey(), pool);
                }
            }
        } finally {
            dataStore.writeUnlock();
        }
    }

    /**
     * Group licenses are reduced to their base UserLicenseEnum; any other license type gives null.
     */
    public UserLicenseEnum getAssignedUserLicense(@NotNull String userName) {
        return convertToUserLicenseTypeEnum(getAssignedUserLicenseImpl(userName));
    }

    /**
     * Returns the license including its group, without conversion.
     */
    public @Nullable LicenseType getAssignedUserLicenseWithGroup(@NotNull String userName) {
        return getAssignedUserLicenseImpl(userName);
    }

    /**
     * Returns the cached license, or looks it up and caches it. Missing users are never cached, so
     * a later assignment is still seen.
     */
    public @Nullable LicenseType getAssignedUserLicenseImpl(@NotNull String userName) {
        // The dataStore lock is taken while the usersCache monitor is held. Code holding the store
        // lock must not wait on usersCache, or the two could deadlock.
        synchronized (usersCache) {
            LicenseType cachedLicense = usersCache.get(userName);
            if (cachedLicense != null) {
                return cachedLicense;
            }
            User user = getUser(userName);
            if (user != null) {
                LicenseType userLicense = user.getUserLicense();
                usersCache.put(userName, userLicense);
                return userLicense;
            }
            return null;
        }
    }

    /**
     * A group license maps to its base license and an enum maps to itself; every other type, such
     * as an addon, gives null.
     */
    private @Nullable UserLicenseEnum convertToUserLicenseTypeEnum(@Nullable LicenseType userLicense) {
        if (userLicense == null) {
            return null;
        }
        if (userLicense.isGroupLicense()) {
            return ((GroupLicense)userLicense).getUserLicense();
        }
        if (userLicense instanceof UserLicenseEnum) {
            return (UserLicenseEnum)userLicense;
        }
        return null;
    }

    /**
     * May create the user with the default license, which is then concurrent.
     */
    public boolean isAssignedUserConcurrent(@NotNull String userName) {
        User user = getUser(userName);
        return user != null ? user.isConcurrent() : false;
    }

    /**
     * Logs one line in the form STATS:name,current:n,peak:p,limit:c; at debug level the allocated
     * names are appended as well.
     */
    static void logPoolStatistics(@NotNull ConcurrentPool pool) {
        StringBuilder buf = new StringBuilder();
        buf.append("STATS:");
        buf.append(pool.getName());
        buf.append(",current:").append(pool.allocatedUsersSize());
        buf.append(",peak:").append(pool.getSizePeak());
        buf.append(",limit:").append(pool.getCapacity());
        if (log.isDebugEnabled()) {
            buf.append("\ncurrent: " + pool.getAllocatedUsers());
        }
        log.info(buf);
    }

    /**
     * May be null when the product has no concurrent licenses and the users file names none.
     */
    public @Nullable LicenseType getDefaultConcurrentUserLicense() {
        return defaultConcurrentUserLicense;
    }

    /**
     * Shrinks each overallocated pool to its capacity. Idle users go first, and only then users
     * with active logins, whose counters are reset. The mustKeep user is never removed, and idle
     * users never appear in the removed list.
     */
    private void fixOverallocatedPools(@NotNull Map<LicenseType, ConcurrentPool> overallocatedPools,
            @Nullable String mustKeepUserName,
            @NotNull Collection<String> removed) {
        dataStore.writeLock();
        try {
            // remove free allocations from overallocated pools
            for (Entry<LicenseType, ConcurrentPool> entry : overallocatedPools.entrySet()) {

                LicenseType license = entry.getKey();
                ConcurrentPool pool = entry.getValue();
                Set<String> newAllocatedUsers = new HashSet<String>(pool.getAllocatedUsers());
                log.info("-- New concurrent pool size: " + newAllocatedUsers.size() + " (" + license + ")");

                // Example: capacity 2 with {a,b,c,d}, where a and b have counter 0, removes a and
                // then b and stops at 2. Which users go first depends on HashSet order.
                for (Iterator<String> iter = newAllocatedUsers.iterator(); iter.hasNext();) {
                    String userName = iter.next();
                    User user = getUser(userName);
                    // Users that are still logged in are kept in this pass; only the active logins
                    // pass below may drop them.
                    if (user.getName().equals(mustKeepUserName) || user.getAllocationCounter() != 0) {
                        continue;
                    }
                    iter.remove();

                    // The size is checked only after a removal, so the pass stops exactly at
                    // capacity.
                    if (newAllocatedUsers.size() == pool.getCapacity()) {
                        break;
                    }
                }

                // remove further allocations from overallocated pools
                if (newAllocatedUsers.size() > pool.getCapacity()) {
                    log.info("-- Resizing concurrent pool, size: " + newAllocatedUsers.size());

                    for (Iterator<String> iter = newAllocatedUsers.iterator(); iter.hasNext();) {
                        String userName = iter.next();
                        User user = getUser(userName);
                        // The mustKeep user is skipped, so if it alone exceeds capacity the pool
                        // stays over by one.
                        if (!user.getName().equals(mustKeepUserName)) {
                            user = user.newResetAllocationCounter();
                            dataStore.getUsersMap().put(user.getName(), user);
                            iter.remove();

                            // Only base license evictions go into the list returned by reload;
                            // addon evictions are not reported.
                            if (!license.isAddon()) {
                                removed.add(user.getName());
                            }

                            if (newAllocatedUsers.size() == pool.getCapacity()) {
                                break;
                            }
                        }
                    }
                }

                pool = pool.newSetAllocatedUsers(newAllocatedUsers);
                dataStore.getPoolsMap().put(license, pool);
            }
        } finally {
            dataStore.writeUnlock();
        }
    }

    /**
     * Returns only users holding a license now: concurrent users in their pool, and named users
     * with a login counter above 0.
     */
    @Override
    public Collection<IUsersPool.IUser> getUsers() {
        // Timed-out slots are released first, which needs the write lock, so it must happen before
        // the read lock is taken.
        releaseFreeUserSlots();
        dataStore.readLock();
        try {
            Collection<IUser> result = new LinkedList<IUser>();
            for (User user : dataStore.getUsersMap().values()) {
                // A concurrent user whose license has no pool would make getUserConcurrentPool
                // return null here.
                boolean isUsingLicense =
                    (user.isConcurrent() && getUserConcurrentPool(user).contains(user.getName())) ||
                    (!user.isConcurrent() && user.getAllocationCounter() > 0);
                if (isUsingLicense) {
                    result.add(user);
                }
            }
            return result;
        } finally {
            dataStore.readUnlock();
        }
    }

    /**
     * Rebuilds the pool from a new license and users file. It returns the names that lost their
     * license or slot, or null when mustKeepUser would end up without a license.
     */
    public Collection<String> reload(@NotNull ProductLicense license, @NotNull UsersFile usersFile, @NotNull ReloadConfiguration reloadConfiguration) {
        String mustKeepUserName = reloadConfiguration.mustKeepUser;
        long lockDuration = getLockDuration();
        // A positive remaining lock time blocks the reload with a message showing when the lock
        // ends.
        if (lockDuration > 0) {
            // The end time is now plus the remaining duration, formatted as yyyy-MM-dd HH:mm.
            Date lockedUntilDate = new Date(new Date().getTime() + lockDuration);
            throw new UserFriendlyRuntimeException(Localization.getString("core.message.licenseConfigurationLocked", new String[] {new SimpleDateFormat("yyyy-MM-dd HH:mm").format(lockedUntilDate)}));
        }

        // test if user license is set correctly
        UsersPool testPool = new UsersPool(new LocalUsersPoolDataStore(), license, usersFile, 0, 0, true);
        // The new configuration is first tried on a separate in-memory store, so a mustKeep user
        // left without a license is found before the real store is cleared.
        if (mustKeepUserName != null && testPool.getAssignedUserLicense(mustKeepUserName) == null) {
            return null;
        }

        return reloadInternal(license, usersFile, reloadConfiguration);
    }

    /**
     * Replaces all users and pools under one write lock, then puts old allocations back so active
     * sessions survive the reload.
     */
    private Collection<String> reloadInternal(@NotNull ProductLicense license, @NotNull UsersFile usersFile, @NotNull ReloadConfiguration reloadConfiguration) {
        log.info("Trying to acquire lock");
        dataStore.writeLock();
        log.info("Trying to acquire lock - acquired");
        try {
            MeasureTime mt = new MeasureTime();
            log.info("Reloading users file");
            Collection<String> removed = new HashSet<String>();

            // copies of the old values
            Map<String, User> oldUsers = new HashMap<String, User>(dataStore.getUsersMap().getMap());
            // Copies are needed because the store maps are cleared just below.
            Map<LicenseType, ConcurrentPool> oldPools = new HashMap<LicenseType, ConcurrentPool>(dataStore.getPoolsMap().getMap());

            log.info("Clearing old data");
            // Named statistics, group peaks and configured slot counts are not cleared; init
            // overwrites them key by key.
            dataStore.getPoolsMap().clear();
            dataStore.getUsersMap().clear();
            // Clearing the flag is needed, or init would return at once and leave the store empty.
            dataStore.setInitialized(false);
            clearUserCache();
            log.info("Clearing old data - done");

            log.info("Filling new data");
            // Statistics logging is off here because they are logged once after the overallocation
            // fix.
            init(license, usersFile, false);

            // Pool peaks are copied from old pools with the same license, so peaks are kept across
            // reloads.
            updatePoolPeaks(oldPools);

            // Runs after init because it looks up users and pools in the new data.
            Map<LicenseType, ConcurrentPool> overallocatedPools = checkUsersAndPools(removed, oldUsers);
            log.info("Filling new data - done");

            // fix overallocated pools
            log.info("Verifying new data");
            // Overallocation is fixed only after all old allocations have been put back, so every
            // user is weighed against the final pool contents.
            fixOverallocatedPools(overallocatedPools, reloadConfiguration.mustKeepUser, removed);
            logPoolStatistics();
            log.info("Verifying new data - done");

            log.info("Reloading users file" + " ... took "  + mt);
            return removed;
        } finally {
            // Runs even when the reload fails, so the lock time is still updated.
            checkActivation(reloadConfiguration);
            dataStore.writeUnlock();
        }
    }

    /**
     * Moves old allocations into the new pools and collects pools over capacity. Users that
     * getUser cannot find, even with the default license, go into removed.
     */
    private @NotNull Map<LicenseType, ConcurrentPool> checkUsersAndPools(@NotNull Collection<String> removed, @NotNull Map<String, User> oldUsers) {
        Map<LicenseType, ConcurrentPool> overallocatedPools = new HashMap<LicenseType, ConcurrentPool>();
        for (Entry<String, User> oldUsersEntry : oldUsers.entrySet()) {
            String userName = oldUsersEntry.getKey();
            User oldUser = oldUsersEntry.getValue();

            // getUser creates unlisted users with the default license, so a user is only removed
            // when there is no default.
            User user = getUser(userName);
            if (user == null) {
                removed.add(userName);
            } else {
                // Users still allocated are added back to every pool they now belong to, including
                // addon pools.
                if (oldUser.isAllocated(slotReleaseTimeout)) {
                    for (ConcurrentPool pool: getConcurrentPools(user)) {
                        pool = pool.newAddAllocatedUser(user.getName());
                        dataStore.getPoolsMap().put(pool.getLicense(), pool);
                        // check if pool is overallocated
                        if (pool.getCapacity() >= 0 && pool.allocatedUsersSize() > pool.getCapacity()) {
                            // Pools with negative capacity are never flagged, so they are never
                            // trimmed.
                            overallocatedPools .put(pool.getLicense(), pool);
                        }
                    }
                }
                // keep the old allocation data
                user = user.newAllocationMap(oldUser.getAllocationMap());
                // The allocation map and last free time are copied, so login counters and release
                // timing survive the reload.
                user = user.newTimeOfLastFreeCall(oldUser.getTimeOfLastFreeCall());
                dataStore.getUsersMap().put(user.getName(), user);
            }
        }
        return overallocatedPools;
    }

    /**
     * Only licenses present both before and after the reload keep their old peak.
     */
    private void updatePoolPeaks(@NotNull Map<LicenseType, ConcurrentPool> oldPools) {
        for (Entry<LicenseType, ConcurrentPool> oldEntry : oldPools.entrySet()) {
            ConcurrentPool oldPool = oldEntry.getValue();
            LicenseType userLicense = oldEntry.getKey();
            ConcurrentPool pool = dataStore.getPoolsMap().get(userLicense);
            if (pool != null) {
                pool = pool.newSizePeak(oldPool.getSizePeak());
                dataStore.getPoolsMap().put(userLicense, pool);
            }
        }
    }

    /**
     * An activation reload leaves lockTimeout unchanged; any other reload locks further reloads
     * for lockDuration from the time the store reports.
     */
    private void checkActivation(@NotNull ReloadConfiguration reloadConfiguration) {
        if (reloadConfiguration.activation) {
            dataStore.dataReloaded(true);
        } else {
            lockTimeout = dataStore.dataReloaded(false) + lockDuration;
        }
    }

    /**
     * Null values are skipped before logging.
     */
    private void logPoolStatistics() {
        for (ConcurrentPool pool : dataStore.getPoolsMap().values()) {
            if (pool != null) {
                logPoolStatistics(pool);
            }
        }
    }

    /**
     * Positive while reloads are locked. Example: a lockTimeout 60000 ms ahead of now returns
     * 60000, which makes reload throw.
     */
    @Override
    public long getLockDuration() {
        // The result becomes negative once the lock has expired.
        return lockTimeout - new Date().getTime();
    }

    /**
     * Returns a sorted snapshot list, so callers can use it after the lock is released.
     */
    public Collection<ILicenseStatistics> getNamedUserStatistics() {
        dataStore.readLock();
        try {
            ArrayList<ILicenseStatistics> licenses = new ArrayList<ILicenseStatistics>(dataStore.getNamedLicenseStatisticsMap().values());
            // Sorted by StatisticsComparator: base licenses first, by descending ordinal, then
            // addons by id.
            Collections.sort(licenses, new StatisticsComparator());
            return licenses;
        } finally {
            dataStore.readUnlock();
        }
    }

    /**
     * Builds a statistics entry for each pool, paired with the number of names configured for that
     * license.
     */
    public Collection<IConcurrentLicenseStatistics> getConcurrentUserStatistics() {
        dataStore.readLock();
        try {
            List<IConcurrentLicenseStatistics> result = new ArrayList<IConcurrentLicenseStatistics>(dataStore.getPoolsMap().size());
            for (Entry<LicenseType, ConcurrentPool> pool : dataStore.getPoolsMap().entrySet()) {
                // The configured count comes from initUsers.
                result.add(new ConcurrentLicenseStatistics(pool.getKey(),
                        dataStore.getConfiguredConcurrentSlots().get(pool.getKey()),
                        pool.getValue()));
            }
            Collections.sort(result, new StatisticsComparator());
            return result;
        } finally {
            dataStore.readUnlock();
        }
    }

    /**
     * The addon cache is cleared too, so addon lookups cannot outlive the user.
     */
    private void removeUserFromCache(String userName) {
        synchronized (usersCache) {
            usersCache.remove(userName);
        }
        addonUsersPool.removeUserFromAddonCache(userName);
    }

    /**
     * Clears both caches; called on reloads and on reload notices from the data store.
     */
    private void clearUserCache() {
        synchronized (usersCache) {
            usersCache.clear();
        }
        addonUsersPool.clearUserAddonCache();
    }

    /**
     * Addon licenses count only while the user is still allocated within slotReleaseTimeout; an
     * idle user gets false.
     */
    public boolean hasAddonLicense(@NotNull String userName, @NotNull String addonId) {
        User user = getUser(userName);
        if (user != null && user.isAllocated(slotReleaseTimeout)) {
            return addonUsersPool.hasLicense(user, addonId);
        } else {
            return false;
        }
    }

    /**
     * getUser may return null here, and that null is passed on to the addon pool.
     */
    public @NotNull List<AddonLicense> getAddonLicenses(@NotNull String userName) {
        return addonUsersPool.getUserAddonLicenses(getUser(userName));
    }

    /**
     * Delegates to the addon pool.
     */
    public @NotNull Set<AddonLicense> getAllConfiguredAddons() {
        return addonUsersPool.getAllConfiguredAddons();
    }

    /**
     * Gives the highest total allocation of the license's pool group; licenses never allocated
     * give 0.
     */
    public int getConcurrentLicensePeak(@NotNull String licenseId) {
        return concurrentPoolsManager.getPoolPeakForLicenceId(licenseId);
    }

    /**
     * Called by the data store after it reloads. A non-activation ticker carries the reload time
     * used to extend lockTimeout.
     */
    public static interface DataReloadedListener {
        void dataReloaded(@Nullable ReloadTicker ticker);
    }
}
