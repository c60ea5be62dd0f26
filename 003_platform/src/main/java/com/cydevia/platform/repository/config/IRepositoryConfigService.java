package com.cydevia.platform.repository.config;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for service with easy to use access to
 * versioned configuration data stored in repository.
 * <p>
 * Manages configurations for <code>.cydevia/!config</code> location,
 * global and user-specific ones.
 * </p>
 * <p>
 * The service allows to get configuration data and asynchronously
 * monitor configuration for change.
 * </p>
 * <p>
 * Data cannot be updated directly. All changes must be performed in repository.
 * </p>
 * <p>
 * Fallback reading from global configuration to local configuration is
 * implemented.
 * </p>
 * <p>
 * All methods are thread safe.
 * </p>
 * 
 */
public interface IRepositoryConfigService {

    /**
     * Returns read configuration of given name and project.
     * 
     * @param name non-null - name of configuration
     * @param contextId project context
     * @return IConfig instance from configuration of project to which
     *         contextId belongs, or null if doesn't exist.
     */
    IConfig getReadConfiguration(@NotNull String name,
            @NotNull IContextId contextId);

    /**
     * Returns read configuration of given name, prefix and project.
     * 
     * @param name non-null - name of configuration
     * @param prefix optional - name of prefix in configuration
     * @param contextId project context
     * @return IConfig instance with given name and prefix from configuration of
     *         project to which contextId belongs, or null if doesn't exist.
     */
    IConfig getReadConfiguration(@NotNull String name, @Nullable String prefix,
            @NotNull IContextId contextId);

    /**
     * Returns read user configuration of given name and user login name.
     * 
     * @param name name of configuration
     * @param userName user login name
     * @return IConfig instance from user configuration of given user
     */
    IConfig getReadUserConfiguration(String name, String userName);

    
    /**
     * Adds given configuration change listener.
     * 
     * @param name name of configuration to listen to
     * @param prefix optional prefix with given configuration which to listen to
     * @param contextId project context
     * @param listener configuration listener
     */
    void addConfigurationListener(String name, String prefix, IContextId contextId,
            IConfigListener listener);

    /**
     * Adds given user configuration change listener.
     * 
     * @param name name of configuration
     * @param userId user
     * @param listener configuration listener
     */
    void addUserConfigurationListener(String name, String userId,
            IUserConfigListener listener);

    /**
     * Removes given configuration change listener.
     * 
     * @param name name of configuration to listen to
     * @param prefix optional prefix with given configuration which to listen to
     * @param contextId project context
     * @param listener configuration listener
     */
    void removeConfigurationListener(String name, String prefix, IContextId contextId,
            IConfigListener listener);

    /**
     * Removes given user configuration change listener.
     * 
     * @param name name of configuration
     * @param userId user
     * @param listener configuration listener
     */
    void removeUserConfigurationListener(String name, String userId,
            IUserConfigListener listener);

    /**
     * Returns configuration of given name and project for possible update. 
     * Does not fallback to global configuration.
     * 
     * @param name name of configuration
     * @param contextId project context
     * @return IConfig instance with prefix from configuration of project to
     *         which contextId belongs, or null if doesn't exist.
     */
    Object getConfigurationForUpdate(String name, IContextId contextId);

    /**
     * Returns configuration of giving name, prefix and project for possible update.
     * Does not fallback to global configuration. 
     * 
     * @param name name of configuration
     * @param prefix name of prefix in configuration
     * @param contextId project context
     * @return IConfig instance with given name and prefix from configuration of
     *         project to which contextId belongs, or null if doesn't exist.
     */
    Object getConfigurationForUpdate(String name, String prefix,
            IContextId contextId);

    /**
     * Returns user configuration of given name and user login name 
     * for possible update. 
     * 
     * @param name
     * @param userId
     * @return IConfig instance from user configuration of given name and user
     */
    Object getUserConfigurationForUpdate(String name, String userId);

    /**
     * Returns location of configuration of given name and project suitable
     * for upload of whole configuration directory.
     * 
     * @param name - configuration name
     * @param contextId - context id
     * @return ILocation for configuration upload
     */
    ILocation getConfigurationLocationForUpload(String name, IContextId contextId);

    /**
     * Returns location of configuration of given name, prefix and project
     * suitable for upload of whole configuration directory.
     * 
     * @param name - configuration name
     * @param prefix - name of prefix in configuration
     * @param contextId - context id
     * @return ILocation for configuration upload
     */
    ILocation getConfigurationLocationForUpload(String name, String prefix,
            IContextId contextId);

    /**
     * Returns location of user configuration of given user suitable
     * for upload of whole configuration directory.
     * 
     * @param name - configuration name
     * @param userId - user id
     * @return ILocation for configuration upload
     */
    ILocation getUserConfigurationLocationForUpload(String name, String userId);

    /**
     * Writes given configuration data to repository. Overwrites all files at
     * configuration directory.
     * 
     * @param name name of configuration to be updated
     * @param contextId project context
     * @param data configuration data
     */
    void saveConfiguration(String name, IContextId contextId, Object data);

    /**
     * Writes given prefixed configuration data to repository. Overwrites all 
     * files at prefix directory of configuration directory.
     * 
     * @param name name of configuration to be updated
     * @param prefix optional prefix with given configuration which to be updated
     * @param contextId project context
     * @param data configuration data
     */
    void saveConfiguration(String name, String prefix, IContextId contextId,
            Object data);

    /**
     * Writes given user configuration data to repository. Overwrites all files
     * at user configuration directory of given user.
     * 
     * @param name name of configuration
     * @param userName user login name
     * @param data configuration data
     */
    void saveUserConfiguration(String name, String userName, Object data);

    /**
     * Retrieves IConfig with existing prefixes of given configuration and project.
     * 
     * @param name name of configuration
     * @param contextId project context
     * @return IConfig instance with existing prefixes as data objects
     */
    IConfig getExistingPrefixes(String name, IContextId contextId);

    /**
     * Validates data for particular configuration, project and optional prefix in
     * the same way that it is done when they are read or saved.
     * <p>
     * The method returns before the data is physically written.
     * </p>
     * <p>
     * IMPORTANT: The reported problems are not thown immediatelly but are collected
     * by problem catcher returned by {@link #getConfigProblemCatcher()}.
     * The problems for the given "location" are often overwritten by another
     * validation attempt and might even get cleared on subsequent normal reading
     * or saving.
     * </p>
     * 
     * @param configName name of configuration
     * @param prefix optional prefix
     * @param contextId project context
     * @param data configuration data
     * @return error message if any
     */
    String validateConfiguration(String configName, String prefix,
            IContextId contextId, Object data);

    /**
     * Registers configuration by its name. This has to be done first for
     * each configuration before any read/write operation is requested.
     * 
     * @param name configuration name
     * @param prefixed <code>true</code> if this configuration is prefixed, else <code>false</code>
     * @param global <code>true</code> if this configuration is global for all contexts, else <code>false</code>
     * @param userDescription custom user-provided text that will be displayed in the settings UI
     * @param dataHandler data handler for reading or writing configuration data
     */
    void defineConfiguration(String name, boolean prefixed, boolean global,
            String userDescription, IDataHandler dataHandler);

    /**
     * Registers user configuration by its name. This has to be done first for
     * each user configuration before any read/write operation is requested.
     * 
     * @param name configuration name
     * @param prefixed <code>true</code> if this configuration is prefixed, else <code>false</code>
     * @param viewSettingsPageTitle string that will be displayed in the settings UI as a settings category
     * @param viewSettingsPageDescription string that will be displayed in the settings UI as a settings category
     * @param dataHandler data handler for reading or writing configuration data
     */
    void defineUserConfiguration(String name, boolean prefixed,
            String viewSettingsPageTitle,
            String viewSettingsPageDescription, IDataHandler dataHandler);

    /**
     * Checks if configuration with given name is already defined.
     * 
     * @param name name of the configuration
     * @return <code>true</code> if given configuration already defined, else <code>false</code>
     */
    boolean isConfigurationDefined(String name);

    /**
     * @return {@link IConfigProblemCatcher} for repository configuration problems
     */
    IConfigProblemCatcher getConfigProblemCatcher();
    
    /**
     * Executes given runnable instance in context in which all attempts to get
     * configuration objects from the repository within this runnable will make
     * only one round trip to the repository, with results of other identical
     * calls cached.
     * 
     * @param runnable runnable to be executed
     */
    void executeInDataHandlerResultsCachingContext(@NotNull RunnableWEx runnable);
    
    /**
     * Executes given runnable instance in context in which all attempts to get
     * configuration objects from the repository within this runnable are
     * cached according to the given array of keys.
     * 
     * @param keys array of cache keys, if one of this keys is equal to the key
     *        that will be used in another concurrently executing call to this
     *        method from another thread, given runnable instance and call
     *        corresponding to this other key will be processed in one pass and
     *        all configuration objects from such calls will be shared.
     * @param runnable runnable to be executed
     */
    void executeInDataHandlerResultsCachingContext(@NotNull Object[] keys, @NotNull RunnableWEx runnable);

    /**
     * Instructs the repository service to forget particular location
     * even though it didn't change in the repository.
     * This may be useful when clients lose synchronization for some reason.
     * 
     * @param location location to invalidate
     */
    void invalidateLocation(ILocation location);
    
    /**
     * Instructs the repository service to forget the state of all repositories
     * even though they did not change in the repository.
     * This may be useful when clients lose synchronization for some reason.
     */
    void invalidateAll();

}
