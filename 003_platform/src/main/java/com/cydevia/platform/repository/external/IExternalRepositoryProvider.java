package com.cydevia.platform.repository.external;

import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IExternalRepositoryProvider {

    /**
     * URL template placeholders. None is a substring of another, so "$location$" never matches
     * inside "$locationEscaped$", and "$revision$" never matches inside "$headRevision$";
     * substitution order therefore does not matter. Unmatched placeholders stay in the URL as
     * literal text.
     */
    static String REVISION_CONSTANT = "$revision$";
    static String HEAD_REVISION_CONSTANT = "$headRevision$";
    static String ACTION_CONSTANT = "$action$";
    static String LOCATION_CONSTANT = "$location$";
    static String LOCATION_ESCAPED_CONSTANT = "$locationEscaped$";
    static String POSITION = "$position$";
    static String BRANCH = "$branch$";

    /**
     * @return id of external repository
     */
    String getProviderId();

    /**
     * Gives a configuration with no user settings, whose getProviderId must match this provider's
     * id.
     */
    IExternalRepositoryConfiguration createEmptyConfiguration();

    /**
     * Create IExternalRepository.
     * 
     * @param contextId the context where this repository belongs 
     * @param configuration the repository configuration to be used
     * @param callback the callback to be used
     * @return an instance of IExternalRepository
     */
    IExternalRepository getRepository(IContextId contextId, IExternalRepositoryConfiguration configuration, IExternalRepositoryCallback callback);
    
    /**
     * A single configured repository bound to the context it was created for; the URL getters
     * build links to its own web views.
     */
    public interface IExternalRepository {

        /**
         * @return returns the context ID given when creating an instance of external repository using this factory
         */
        IContextId getContextId();
        
        /**
         * Get URL for showing revision in an external repository
         * 
         * @param revision the id for the revision <code>String</code>
         * @return an union <code>String</code>
         */
        String getRevisionViewURL(String revision);

        /**
         * Get URL for showing differences between location in current and previous revision inan external repository
         * 
         * @return an union <code>String</code>
         */
        String getViewLocationDiffURL(ILocationChangeMetaData metaData);

        /**
         * Get URL for showing location in the specified revision of an external repository
         * 
         * @return an union <code>String</code>
         */
        String getViewLocationURL(ILocationChangeMetaData metaData);

        /**
         * Get a list of all revisions containing changes in the specified revision. This call must not contact an external repository.
         * 
         * @param revisionId Id of the specified revision
         * @return locations that are changed by the specified revision
         */
        List<ILocationChangeMetaData> getChangedLocations(String revisionId);

        /**
         * Triggers processing commits on unprocessed external repository revisions. This external repository is supposed to trigger 
         * all necessary operations to finish processing commits on unprocessed external repository revisions.
         * It may do so either synchronously or asynchronously
         * 
         * @param pollMode CONTINUE "Continue where user left off and don't load too much". fromCurrent "Process everything beginning with the current revision." fromFirst "Process everything starting from the very first revision ever."
         */
        void poll(PollMode pollMode);
        
        /**
         * @return Whether auto-polling is allowed for this repository.
         */
        boolean allowsAutoPolling();

        /**
         * Starts automatic polling for this external repository. 
         * It will continuously check the external repository for new revisions. Auto polling is allowed only if the configuration is valid
         */
        void startAutoPolling();

        /**
         * Stop automatic polling
         */
        void stopAutoPolling();

        /**
         * Retrieves revision meta data for a specific external repository revision
         * 
         * @param revisionId Id of the revision <code>String</code>
         * @return Revision meta data
         */
        IRevisionMetaData getRevisionMetaData(String revisionId);

        /**
         * @return configuration for the factory used to create this external repository
         */
        IExternalRepositoryConfiguration getConfiguration();

        /**
         * Reconfigures an external repository. As long as some existing repository passes the validateConfiguration,
         * you can always call reconfigure on it and it will be fully reconfigured as in the configuration.
         */
        void reconfigure(IExternalRepositoryConfiguration configuration);
        
        /**
         * Poll mode of an external repository
         */
        public enum PollMode {
            /**
             * CONTINUE resumes where processing left off; FROM_CURRENT starts at the current
             * revision; FROM_FIRST reprocesses from the very first revision.
             */
            CONTINUE,
            FROM_CURRENT,
            FROM_FIRST
        }
        
    }
    
    /**
     * Supplied by the platform to each repository. Remembered state lasts only for a single run,
     * so polling must cope with it being absent after a restart.
     */
    public interface IExternalRepositoryCallback {

        /**
         * Get external repository remembered state that is user internally for polling logic
         * 
         * @param externalRepository - a repository whose state will be returned. Can't be null
         * @return - remembered state
         */
        public String getRememberedState(IExternalRepository externalRepository);

        /**
         * Sets remembered state for an external repository. May be used by external repositories
         * that uses Cydevia as a storage for their data. Remembered state may be associated
         * with particular external repository and will be preserved during a single cydevia run
         * 
         * @param externalRepository - a repository whose state will be set. Can't be null
         * @param state - state that will be saved. Can't be null
         */
        public void setRememberedState(IExternalRepository externalRepository, String state);
        
        /**
         * Tells the platform that the repository has found a revision with the given id.
         */
        public void revisionAdded(IExternalRepository externalRepository, String revisionId);
    }
    
    /**
     * User settings for one repository. The id must never be null; name has no such rule.
     */
    public interface IExternalRepositoryConfiguration {

    	/**
    	 * @return id of external repository
    	 */
    	@NotNull
    	String getProviderId();
    	
        /**
         * @return id of the external repository configuration
         */
    	@NotNull
        String getId();

        /**
         * @param id of the external repository configuration
         */
        public void setId(@NotNull String id);

        /**
         * @return the name of the external repository
         */
        public String getName();

        /**
         * @param name of the external repository
         */
        public void setName(String name);

    }
    
}
