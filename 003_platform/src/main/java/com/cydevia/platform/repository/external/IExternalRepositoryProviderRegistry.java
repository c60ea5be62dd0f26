package com.cydevia.platform.repository.external;

import com.cydevia.core.util.IDisposable;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider.IExternalRepository;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider.IExternalRepositoryCallback;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider.IExternalRepositoryConfiguration;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

/**
 * Service responsible for tracking all registered external repository providers and all registered external repositories. Repositories can also be configured, managed,
 * etc. through it. An instance of this service can be obtained from <code>ServiceManager</code>
 */
public interface IExternalRepositoryProviderRegistry extends IDisposable {

    /**
     * Delimiter character declared for repository names; the unique id from getRepositoryUniqueId
     * joins the project id, left out for global repositories, with the repository name.
     */
    public static final char REPO_NAME_DELIM = ':';

    /**
     * The callback given here is what repositories need to keep remembered state and report new
     * revisions, so initialize should run before any repository is created.
     */
    public void initialize(IExternalRepositoryCallback callback);

    /**
     * Get external repository provider by its id.
     * 
     * @param providerId the provider <code>String</code>
     * @return an instance of <code>IExternalRepositoryProvider</code> with the specified id
     */
    public IExternalRepositoryProvider getProvider(String providerId);

    /**
     * @return list of all registered <code>IExternalRepositoryProvider</code>
     */
    public List<IExternalRepositoryProvider> getProviders();

    /**
     * Get IExternalRepositoryConfiguration list for all external repositories. For each external repository, its configuration is returned. The list is then used by the method
     * set to re-instantiate all external repositories So this method also takes care of any credentials (decryption).
     * 
     * @param contextId the context identifier 
     * @return a list of <code>IExternalRepositoryConfiguration</code> for all external repositories
     */
    public IExternalRepositoryConfiguration[] getConfigurations(IContextId contextId);

    /**
     * Set IExternalRepositoryConfiguration list for all external repositories. This method will basically reconfigure, add and delete IExternalRepositoryFactory with respect
     * to the configurations provided.
     * 
     * @param configurations the list of <code>IExternalRepositoryConfiguration</code>
     * @param contextId the context identifier 
     */
    public void setConfigurations(IExternalRepositoryConfiguration[] configurations, IContextId contextId);

    /**
     * Iterate over all created <code>IExternalRepository</code>, through the given visitor
     * 
     * @param visitor the <code>IVisitor</code> used for the iteration
     */
    public void visitRepositories(IVisitor visitor);

    /**
     * @param name the external repository name 
     * @param contextId the context identifier 
     * @return the external repository with the given name
     */
    public IExternalRepository getRepository(String name, IContextId contextId);

    /**
     * @param contextId the context identifier
     * @return list of <code>IExternalRepository</code>> from the given context 
     */
    public List<IExternalRepository> getRepositories(IContextId contextId);

    /**
     * Get external repository with specified id
     * 
     * @param id <code>String</code>
     * @return an instance of <code>IExternalRepository</code> with the specified id
     */
    public IExternalRepository getRepositoryByUniqueId(String id);

    /**
     * Get unique name of an external repository composed out of project id (if not global) and repository name;
     * 
     * @param externalRepository related external repository
     * @return an instance of <code>String</code> comprising these identifiers for the specified external repository
     */
    public String getRepositoryUniqueId(IExternalRepository externalRepository);

    /**
     * visit is called once for each repository created, across all contexts.
     */
    public interface IVisitor {
        public void visit(IExternalRepository externalRepository);
    }
    
}
