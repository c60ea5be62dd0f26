/*
 * Loads the server configuration once and then answers every setting from the system properties at
 * call time. The first getInstance call runs load, which copies the file's entries into system
 * properties and creates the single instance. Each getter then reads com.cydevia.<name> through
 * getString, getRequired, getInt, getBoolean or getFile, so a property changed later is seen on
 * the next call. Bad or missing required values raise ConfigurationException when the getter is
 * called, not at load. The section objects PLATFORM, SECURITY, DATABASE and REPOSITORY are static
 * and shared; userManagement is per instance because it needs getDataDir.
 */
package com.cydevia.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server's configuration from {@code <home>/configuration/cydevia.properties} (home: the system property
 * {@code com.cydevia.home}, else the working folder), keys {@code com.cydevia.<section>.<name>}.
 */
public final class Configuration implements IConfiguration
{
    private static final String PREFIX = "com.cydevia.";

    /**
     * Read without a lock in getInstance and written only inside the synchronized load, so
     * volatile is what makes the written value visible to other threads.
     */
    @Nullable
    private static volatile Configuration instance;

    @NotNull
    private final File homeDir;

    private Configuration(@NotNull File homeDir)
    {
        this.homeDir = homeDir;
    }

    /**
     * Loads the configuration file on the first call.
     *
     * @throws ConfigurationException if the file exists but cannot be read
     */
    @NotNull
    public static Configuration getInstance()
    {
        // Reads the volatile field once; after the first load every call returns here without
        // taking the lock.
        Configuration current = instance;
        return current != null ? current : load();
    }

    @NotNull
    private static synchronized Configuration load()
    {
        // Checked again under the lock: two threads that both saw null in getInstance enter one
        // after the other, and the second finds the instance already set, so the file is read only
        // once.
        if (instance == null)
        {
            // The file's entries become system properties (a -D option wins) and values are read
            // from there; without the file every value has its default.
            File home = new File(System.getProperty(PREFIX + "home", "."));
            // With no com.cydevia.home the path is relative, e.g.
            // ./configuration/cydevia.properties in the working folder.
            File file = new File(new File(home, "configuration"), "cydevia.properties");
            // A missing file, or a folder of that name, is not an error: every value then has its
            // default or comes from a -D option.
            if (file.isFile())
            {
                Properties properties = new Properties();
                try (InputStream in = Files.newInputStream(file.toPath()))
                {
                    properties.load(in);
                }
                catch (IOException e)
                {
                    // The instance stays null here, so the next getInstance call tries to read the
                    // file again.
                    throw new ConfigurationException("Cannot read " + file, e);
                }
                // The casts hold because Properties.load only stores String keys and values.
                for (Map.Entry<Object, Object> entry : properties.entrySet())
                {
                    // A -D option set to an empty value still counts as set, so the file's value
                    // is skipped and getString later falls back to the default.
                    if (System.getProperty((String) entry.getKey()) == null)
                    {
                        System.setProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                }
            }
            // Set only after the system properties, so a thread that sees the instance through the
            // volatile field also sees those properties.
            instance = new Configuration(home);
        }
        return instance;
    }

    @NotNull
    public File getHomeDir()
    {
        return homeDir;
    }

    /**
     * @return the data folder (the property {@code com.cydevia.data}, default {@code <home>/data})
     */
    @NotNull
    public File getDataDir()
    {
        // Read on each call; with home /opt/c and no com.cydevia.data this gives /opt/c/data.
        return getFile("data", new File(homeDir, "data"));
    }

    @Override
    @NotNull
    public File getLicenseDir()
    {
        return getFile("licenseDir", new File(homeDir, "license"));
    }

    @Override
    @NotNull
    public File getWorkspaceDir()
    {
        // The default follows the data folder: com.cydevia.data=/srv/d gives /srv/d/workspace.
        return getFile("workspaceDir", new File(getDataDir(), "workspace"));
    }

    @Override
    @NotNull
    public URL getBaseURL()
    {
        // A malformed value throws on every call, since the URL is built anew each time.
        String url = getString("baseURL", "http://localhost");
        try
        {
            return new URL(url);
        }
        catch (MalformedURLException e)
        {
            throw new ConfigurationException("Invalid " + PREFIX + "baseURL: " + url, e);
        }
    }

    @Override
    @NotNull
    public ServerType getServerType()
    {
        String type = getString("serverType", ServerType.STANDALONE.name());
        try
        {
            // Matched ignoring case, so "standalone" gives STANDALONE; any name that is not a
            // constant of ServerType throws.
            return ServerType.valueOf(type.toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            throw new ConfigurationException("Invalid " + PREFIX + "serverType: " + type, e);
        }
    }

    @Override
    public boolean isWindows()
    {
        // A missing os.name gives "", which counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    @Override
    @NotNull
    public String repo()
    {
        // Throws when com.cydevia.repo is missing or blank.
        return getRequired("repo");
    }

    @NotNull
    public IPlatformConfiguration platform()
    {
        return PLATFORM;
    }

    @NotNull
    public ISecurityConfiguration security()
    {
        return SECURITY;
    }

    @NotNull
    public IDatabaseConfiguration database()
    {
        return DATABASE;
    }

    @NotNull
    public IRepositoryConfiguration repository()
    {
        return REPOSITORY;
    }

    @Override
    @NotNull
    public IUserManagementConfiguration userManagement()
    {
        // Unlike the static sections, this object belongs to the instance, since its default vault
        // folder comes from getDataDir.
        return userManagement;
    }

    // values

    /**
     * @return the trimmed value of {@code com.cydevia.<name>}, the default when it is missing or blank
     */
    private static String getString(@NotNull String name, @Nullable String defaultValue)
    {
        // Example: "  8 " gives "8"; a value of only spaces counts as missing and gives the
        // default.
        String value = System.getProperty(PREFIX + name);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    @NotNull
    private static String getRequired(@NotNull String name)
    {
        String value = getString(name, null);
        if (value == null)
        {
            throw new ConfigurationException(PREFIX + name + " is not configured");
        }
        return value;
    }

    private static int getInt(@NotNull String name, int defaultValue)
    {
        String value = getString(name, null);
        try
        {
            // A non-numeric value such as "4x" throws ConfigurationException naming the key,
            // rather than falling back to the default.
            return value == null ? defaultValue : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            throw new ConfigurationException("Invalid number in " + PREFIX + name + ": " + value, e);
        }
    }

    private static boolean getBoolean(@NotNull String name, boolean defaultValue)
    {
        String value = getString(name, null);
        // Anything but "true" in any case is false, so "yes" gives false even where the default is
        // true.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    @NotNull
    private static File getFile(@NotNull String name, @NotNull File defaultValue)
    {
        String value = getString(name, null);
        // A relative value is resolved against the working folder, not against the home folder.
        return value == null ? defaultValue : new File(value);
    }

    // sections

    private static final String DEFAULT_AUTH_METHOD = "password";

    /**
     * Its getters read the properties on each call; only the processor count is fixed, taken once
     * when the class initialises.
     */
    private static final IPlatformConfiguration PLATFORM = new IPlatformConfiguration()
    {
        // startup phases default to one worker per processor
        private final int processors = Runtime.getRuntime().availableProcessors();

        @Override
        public int numOfWorkersContextInit()
        {
            // On a machine with 8 processors this gives 8 workers unless the property is set.
            return getInt("platform.numOfWorkersContextInit", processors);
        }

        @Override
        public int numOfWorkersObjectIndexing()
        {
            return getInt("platform.numOfWorkersObjectIndexing", processors);
        }

        @Override
        public int numOfWorkersAttachmentIndexer()
        {
            return getInt("platform.numOfWorkersAttachmentIndexer", processors);
        }

        @Override
        public int numOfWorkersDbHistory()
        {
            return getInt("platform.numOfWorkersDbHistory", processors);
        }

        @Override
        public int numOfWorkersPullingJob()
        {
            // 1: notifications run one after another on the pulling thread
            return getInt("platform.numOfWorkersPullingJob", 1);
        }

        @Override
        public boolean txLoggingOfFieldPermissionsEnabled()
        {
            return getBoolean("platform.txLoggingOfFieldPermissionsEnabled", false);
        }

        @Override
        public boolean idgenDoNotSkipHoles()
        {
            return getBoolean("platform.idgenDoNotSkipHoles", false);
        }

        @Override
        public boolean liveDocs2010Enabled()
        {
            // on: temporary ids of documents never reach the index
            return getBoolean("platform.liveDocs2010Enabled", true);
        }

        @Override
        public int subterraURITableCacheSize()
        {
            return getInt("platform.subterraURITableCacheSize", 10000);
        }

        @Override
        public int svnRetryLimit()
        {
            // 3 retries, 1 s apart
            return getInt("platform.svnRetryLimit", 3);
        }

        @Override
        public int svnRetryDelay()
        {
            return getInt("platform.svnRetryDelay", 1000);
        }

        @Override
        public int svnIterateChangesChunkSize()
        {
            return getInt("platform.svnIterateChangesChunkSize", 1000);
        }

        @Override
        public boolean svnOptimizeGetChangesForSpeed()
        {
            return getBoolean("platform.svnOptimizeGetChangesForSpeed", true);
        }

        @Override
        public boolean svnUseCommitLock()
        {
            return getBoolean("platform.svnUseCommitLock", true);
        }

        @Override
        public int svnCommitRestartLimit()
        {
            return getInt("platform.svnCommitRestartLimit", 3);
        }
    };

    private static final ISecurityConfiguration SECURITY = new ISecurityConfiguration()
    {
        // The required lookup runs only when the service URL is asked for, so a missing key fails
        // then, not at startup.
        private final ITcssoConfiguration tcsso = () -> getRequired("security.tcsso.serviceUrl");

        private final ILdapConfiguration ldap = new ILdapConfiguration()
        {
            @Override
            @NotNull
            public String url()
            {
                return getRequired("security.ldap.url");
            }

            @Override
            @NotNull
            public String searchBase()
            {
                return getRequired("security.ldap.searchBase");
            }

            @Override
            @NotNull
            public String searchFilter()
            {
                // A blank or missing value gives the default filter "(uid={0})".
                return getString("security.ldap.searchFilter", "(uid={0})");
            }

            @Override
            @Nullable
            public String bindDn()
            {
                return getString("security.ldap.bindDn", null);
            }

            @Override
            @Nullable
            public String bindPassword()
            {
                return getString("security.ldap.bindPassword", null);
            }

            @Override
            public boolean autocreate()
            {
                return getBoolean("security.ldap.autocreate", false);
            }
        };

        @Override
        @NotNull
        public String authMethod()
        {
            return getString("security.authMethod", DEFAULT_AUTH_METHOD);
        }

        @Override
        public boolean isDefaultAuthMethod()
        {
            // Compared ignoring case, so "Password" also counts as the default method.
            return DEFAULT_AUTH_METHOD.equalsIgnoreCase(authMethod());
        }

        @Override
        @Nullable
        public String appId()
        {
            return getString("security.appId", null);
        }

        @Override
        @NotNull
        public ITcssoConfiguration tcsso()
        {
            return tcsso;
        }

        @Override
        @NotNull
        public ILdapConfiguration ldap()
        {
            return ldap;
        }

        @Override
        public boolean canRunExecuteCommandJob()
        {
            // off unless enabled: the job runs operating system commands
            return getBoolean("security.canRunExecuteCommandJob", false);
        }

        @Override
        @NotNull
        public String svnServePasswdFile()
        {
            return getRequired("security.svnServePasswdFile");
        }

        @Override
        @NotNull
        public String htpasswdFile()
        {
            return getRequired("security.htpasswdFile");
        }

        @Override
        @NotNull
        public String svnHttpPasswdFile()
        {
            return getRequired("security.svnHttpPasswdFile");
        }
    };

    private static final IDatabaseConfiguration DATABASE = new IDatabaseConfiguration()
    {
        @Override
        @Nullable
        public String internalPG()
        {
            // the key that PgConnection's messages name
            return getString("platform.internalPG", null);
        }

        @Override
        @Nullable
        public String internalHeadDBUrl()
        {
            return getString("database.internalHeadDBUrl", null);
        }

        @Override
        @Nullable
        public String internalHistoricalDBUrl()
        {
            return getString("database.internalHistoricalDBUrl", null);
        }

        @Override
        @Nullable
        public String adminUserPassword()
        {
            return getString("database.adminUserPassword", null);
        }

        @Override
        @Nullable
        public String roUserPassword()
        {
            return getString("database.roUserPassword", null);
        }

        @Override
        @Nullable
        public String externalUserPassword()
        {
            return getString("database.externalUserPassword", null);
        }

        @Override
        public boolean h2CompatibilityMode()
        {
            return getBoolean("database.h2CompatibilityMode", false);
        }

        @Override
        public boolean mvStore()
        {
            return getBoolean("database.mvStore", true);
        }

        @Override
        public boolean useBothDBs()
        {
            // the key that SqlModule.USE_BOTH_DBS names
            return getBoolean("platform.sql.useH2AndPostgres", false);
        }

        @Override
        public boolean useStringPKs()
        {
            return getBoolean("database.useStringPKs", false);
        }

        @Override
        public int numOfBitsForRevision()
        {
            return getInt("database.numOfBitsForRevision", 24);
        }

        @Override
        @Nullable
        public String tcpPort()
        {
            return getString("database.tcpPort", null);
        }

        @Override
        @Nullable
        public String pgPort()
        {
            return getString("database.pgPort", null);
        }
    };

    private static final IRepositoryConfiguration REPOSITORY = new IRepositoryConfiguration()
    {
        @Override
        @NotNull
        public String passwdFileEncoding()
        {
            return getString("repository.passwdFileEncoding", "UTF-8");
        }

        @Override
        @NotNull
        public String accessFileEncoding()
        {
            return getString("repository.accessFileEncoding", "UTF-8");
        }
    };

    /**
     * An anonymous inner class of the instance, so its methods can call the instance's getDataDir.
     */
    @NotNull
    private final IUserManagementConfiguration userManagement = new IUserManagementConfiguration()
    {
        @Override
        @NotNull
        public String adminUser()
        {
            return getString("userManagement.adminUser", "admin");
        }

        @Override
        @NotNull
        public String systemUser()
        {
            return getRequired("userManagement.systemUser");
        }

        @Override
        @NotNull
        public String systemUserPassword()
        {
            return getRequired("userManagement.systemUserPassword");
        }

        @Override
        @NotNull
        public File userAccountVault()
        {
            // The default follows the data folder: with data /srv/d it is
            // /srv/d/user-account-vault.
            return getFile("userManagement.userAccountVault", new File(getDataDir(), "user-account-vault"));
        }
    };
}
