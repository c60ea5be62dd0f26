package com.cydevia.platform.internal;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.IConfiguration;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;

import java.io.IOException;
import java.security.PublicKey;

import org.apache.hivemind.ServiceImplementationFactory;
import org.apache.hivemind.ServiceImplementationFactoryParameters;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server's license manager: holds the local license store, the product activator and, once a license
 * is activated, the users pool, and answers the feature checks from them.
 * <p>
 * No key ships with this build: the manager holds no public key ({@link #getPublicKey()} gives null), so
 * no license file verifies, every license is refused, and the product stays not activated. Trial
 * ({@link EvaluationLicenseManager}) and online activation refuse as well.
 */
public class LicenseSecurityManager implements ILicenseSecurityManager
{
    @NotNull
    public static final Logger log = Logger.getLogger(LicenseSecurityManager.class);

    /**
     * A freed concurrent slot stays taken this long, so a slot cannot be passed on by logging out and in.
     */
    private static final long SLOT_RELEASE_TIMEOUT = 10 * 60 * 1000L;
    /**
     * After a users-file reload the license configuration stays locked this long.
     */
    private static final long LOCK_DURATION = 60 * 60 * 1000L;

    @Nullable
    private static LicenseSecurityManager instance;

    @NotNull
    private final LocalLicenseStore licenseStore;
    @NotNull
    private final ProductActivator activator;
    @Nullable
    private volatile UsersPool usersPool;

    /**
     * Reads the licenses in the license directory and activates the one that is valid, if any.
     */
    LicenseSecurityManager(@NotNull IConfiguration config)
    {
        licenseStore = new LocalLicenseStore(config);
        licenseStore.init(getPublicKey());
        activator = new ProductActivator(this, config);
        try
        {
            activator.reactivate();
        }
        catch (ActivationException e)
        {
            log.error("Activation failed: " + e.getMessage());
            log.info("\n*******************************************************************\n" + " CYDEVIA IS NOT ACTIVATED\n"
                    + "*******************************************************************");
        }
    }

    /**
     * The manager of this server, made on first use from the server's configuration.
     */
    @NotNull
    public static synchronized LicenseSecurityManager getLicenseManager()
    {
        if (instance == null)
        {
            instance = new LicenseSecurityManager(Configuration.getInstance());
        }
        return instance;
    }

    /**
     * Makes the service that the HiveMind registry serves as the license manager: the manager of this
     * server, {@link #getLicenseManager()}.
     */
    public static final class Factory implements ServiceImplementationFactory
    {
        @Override
        public Object createCoreServiceImplementation(ServiceImplementationFactoryParameters parameters)
        {
            return getLicenseManager();
        }
    }

    /**
     * Logs the fields of a license file that was just read (its signature is not a field).
     */
    public static void logLicenseFields(@NotNull LicenseFile licenseFile)
    {
        if (log.isInfoEnabled())
        {
            StringBuilder buf = new StringBuilder("License fields:");
            for (String field : licenseFile.getFieldNames())
            {
                buf.append("\n  ").append(field).append(": ").append(licenseFile.getFieldValue(field));
            }
            log.info(buf);
        }
    }

    /**
     * Null: no key ships, so nothing verifies a license (LicenseFile.isValid fails on it).
     */
    @Override
    @Nullable
    public PublicKey getPublicKey()
    {
        return null;
    }

    @Override
    public boolean isActivated()
    {
        return activator.isActivated();
    }

    @Override
    @NotNull
    public ProductActivator getActivator()
    {
        return activator;
    }

    @Override
    @NotNull
    public LicenseStore getLicenseStore()
    {
        return licenseStore;
    }

    /**
     * @throws IllegalStateException when no license is activated, so there is no pool
     */
    @Override
    @NotNull
    public IUsersPool getUsersPool()
    {
        IUsersPool pool = usersPool;
        if (pool == null)
        {
            throw new IllegalStateException("The product is not activated");
        }
        return pool;
    }

    @Override
    @Nullable
    public IUsersPool getUsersPoolOrNull()
    {
        return usersPool;
    }

    /**
     * Builds the pool from the license and the users file and makes it this manager's pool.
     */
    @Override
    @NotNull
    public synchronized UsersPool createUsersPool(@NotNull ProductLicense licenseToUse)
    {
        UsersFile usersFile;
        try
        {
            usersFile = licenseStore.loadUsersFile();
        }
        catch (IOException e)
        {
            throw new RuntimeException("Unable to read the users file " + licenseStore.getUsersFileLocation(), e);
        }
        UsersPool pool = new UsersPool(new LocalUsersPoolDataStore(), licenseToUse, usersFile, SLOT_RELEASE_TIMEOUT, LOCK_DURATION);
        usersPool = pool;
        return pool;
    }

    /**
     * Reloads the pool for a newly activated license. The pool drops its cached user licenses on every
     * reload, so clearCaches asks for nothing more here. False when there is no pool to reload.
     */
    @Override
    public boolean reloadUsersPool(@NotNull ProductLicense licenseToUse, @NotNull UsersFile existingLicFile, boolean clearCaches)
    {
        UsersPool pool = usersPool;
        if (pool == null)
        {
            return false;
        }
        return pool.reload(licenseToUse, existingLicFile, new IUsersPool.ReloadConfiguration().setActivation(true)) != null;
    }

    @Override
    public boolean isFeatureAvailableForCurrentUser(FeatureEnum feature)
    {
        String userId = PlatformContext.getPlatform().lookupService(ISecurityService.class).getCurrentUser();
        return userId != null && isFeatureAvailableForUser(feature, userId);
    }

    /**
     * True only when a license is activated and the license assigned to the user allows the feature.
     */
    @Override
    public boolean isFeatureAvailableForUser(FeatureEnum feature, String userId)
    {
        ProductLicense license = activator.getActivatedLicense();
        IUsersPool pool = usersPool;
        if (license == null || pool == null)
        {
            return false;
        }
        UserLicenseEnum userLicense = pool.getAssignedUserLicense(userId);
        if (userLicense == null)
        {
            return false;
        }
        boolean hasAlmLicense = license.getNamedUsersForLicense(UserLicenseEnum.ALM) != 0
                || license.getConcurrentUsersForLicense(UserLicenseEnum.ALM) != 0;
        return feature.isAvailableForUserLicense(userLicense, hasAlmLicense);
    }

    /**
     * Gives the user's license slot back; without an activated license no slot is held.
     */
    public void removeUser(@NotNull String userName)
    {
        IUsersPool pool = usersPool;
        if (pool != null)
        {
            pool.removeUser(userName);
        }
    }

    /**
     * False without a user or without an activated license.
     */
    public boolean hasAddonLicense(@Nullable String userName, @NotNull String addonId)
    {
        IUsersPool pool = usersPool;
        return userName != null && pool != null && pool.hasAddonLicense(userName, addonId);
    }
}
