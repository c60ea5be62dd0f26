/*
 * Keeps, for each context, the external repositories that providers build from the
 * "externalRepositories" configuration, and answers lookups by walking up to parent contexts.
 * initialize needs the three services and the provider map injected first. It seeds repositories
 * from the repository service through the default provider, then subscribes a listener to every
 * subcontext of the root and refreshes each one. The listener keeps the map in step as contexts
 * are created, moved or removed and as their configuration changes. Every access to the shared map
 * synchronizes on the map object itself.
 */
package com.cydevia.platform.repository.external.internal;

import com.cydevia.core.util.IDisposable;
import com.cydevia.platform.context.IContextListener;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IConfigListener;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.platform.context.IContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ExternalRepositoryProviderRegistry implements
        IExternalRepositoryProviderRegistry {
	/**
	 * Configuration id used for reading, saving and listening to the repository configurations of
	 * a context.
	 */
	private static final String CONFIG_ID = "externalRepositories";
	/**
	 * Provider id of the root repositories, also used as the cluster name when a unique id is
	 * turned back into a context id.
	 */
	private static final String DEFAULT_PROVIDER_ID = "default";
	private IContextService contextService;
	protected IRepositoryConfigService cfgService;
	private IRepositoryService repoService;
	private Map<String, IExternalRepositoryProvider> providers;
	/**
	 * Created in initialize; every method that locks or reads it relies on initialize having run
	 * first.
	 */
	private Map<IContextId, List<IExternalRepositoryProvider.IExternalRepository>> repositoriesMap;
	/**
	 * Passed to each provider whenever a repository is created, both at startup and on refresh.
	 */
	private IExternalRepositoryProvider.IExternalRepositoryCallback externalRepoCallback;
	/**
	 * Kept only so dispose can switch the listener off.
	 */
	private Listener listener;

	public void setContextService(IContextService contextService) {
		this.contextService = contextService;
	}

	public void setCfgService(IRepositoryConfigService cfgService) {
		this.cfgService = cfgService;
	}

	public void setRepositoryService(IRepositoryService repoService) {
		this.repoService = repoService;
	}

	@Override
	public IExternalRepositoryProvider.IExternalRepository getRepositoryByUniqueId(
			String uniqueId) {
		String contextName = null;
		String repoName = uniqueId;
		// The last colon splits the id, so "a:b:r" gives context "a:b" and repository "r"; an id
		// without a colon resolves in the global context.
		int delimIdx = repoName.lastIndexOf(':');
		if (delimIdx >= 0) {
			contextName = repoName.substring(0, delimIdx);
			repoName = repoName.substring(delimIdx + 1);
		}
		IContextId cfgContextId;
		if (contextName != null) {
			cfgContextId = ContextId.getContextIdFromClusterAndContext(
					DEFAULT_PROVIDER_ID, contextName);
		} else {
			cfgContextId = ContextId.getGlobalContextId(DEFAULT_PROVIDER_ID);
		}
		IExternalRepositoryProvider.IExternalRepository repo = this
				.getRepository(repoName, cfgContextId);
		return repo;
	}

	@Override
	public void initialize(
			IExternalRepositoryProvider.IExternalRepositoryCallback externalRepoCallback) {
		this.externalRepoCallback = externalRepoCallback;
		// Create repository map (context containing all the repositories of
		// this context)
		this.repositoriesMap = new HashMap<IContextId, List<IExternalRepositoryProvider.IExternalRepository>>();

		// Retrieve Root path
		final IContextId rootContextId = this.contextService.getRootContextId();

		// Retrieve Default Provider
		IExternalRepositoryProvider defaultProvider = this
				.getProvider(DEFAULT_PROVIDER_ID);

		// 1] Iterate over the repositories of the repository service
		Iterator<?> iter = this.repoService.getRepositories().iterator();
		while (iter.hasNext()) {

			IRepositoryInfo repoInfo = (IRepositoryInfo) iter.next();
			String repoName = repoInfo.getRepositoryName();
			// Each repository of the repository service gets a fresh default-provider
			// configuration whose id is that repository's name.
			IExternalRepositoryProvider.IExternalRepositoryConfiguration configuration = defaultProvider
					.createEmptyConfiguration();
			configuration.setId(repoName);

			// 2] Default provider MR is mapped to the root
			IExternalRepositoryProvider.IExternalRepository repository = defaultProvider
					.getRepository(rootContextId, configuration,
							externalRepoCallback);
			// The list is keyed by the context id the created repository reports, not by
			// rootContextId directly.
			synchronized (this.repositoriesMap) {// register repo
				List<IExternalRepositoryProvider.IExternalRepository> repos = this.repositoriesMap
						.get(repository.getContextId());
				if (repos == null) {
					repos = new java.util.ArrayList<IExternalRepositoryProvider.IExternalRepository>();
					this.repositoriesMap.put(repository.getContextId(), repos);
				}
				repos.add(repository);
			}
		}// end while

		// 3] Add configuration listener to retrieve external repositories
		// attached to other context (sub context of the root)
		Listener listener = new Listener();
		this.listener = listener;
		this.contextService.addContextListener(listener);
		List<IContextId> contextIds = this.contextService
				.getAllSubcontextIds(rootContextId);
		for (IContextId contextId : contextIds) {
			this.cfgService.addConfigurationListener(CONFIG_ID, null,
					contextId, listener);
			// Passing false means repositories created during startup are not asked to start auto
			// polling.
			this.refreshContext(contextId, false);
		}

	}

	@Override
	public void dispose() {
		if (this.listener != null) {
			// Once inactive, every listener callback returns at once; the listener is not
			// unregistered from either service.
			this.listener.active = false;
		}
		// visitRepositories copies each list under the lock, so disposal runs without holding it.
		this.visitRepositories(new IExternalRepositoryProviderRegistry.IVisitor() {
			@Override
			public void visit(
					IExternalRepositoryProvider.IExternalRepository repo) {
				ExternalRepositoryProviderRegistry.this.disposeRepository(repo);
			}
		});
	}

	/**
	 * Polling is stopped before the repository is disposed, and disposal happens only for
	 * IDisposable implementations.
	 */
	protected void disposeRepository(
			IExternalRepositoryProvider.IExternalRepository repo) {
		if (repo.allowsAutoPolling()) {
			repo.stopAutoPolling();
		}
		if (repo instanceof IDisposable) {
			((IDisposable) repo).dispose();
		}
	}

	/**
	 * Rebuilds the repositories of the given context from its configuration
	 * and disposes repositories that are no longer configured.
	 *
	 * @param contextId
	 * @param startRepo
	 *            whether newly created repositories supporting auto polling
	 *            should start polling
	 */
	protected void refreshContext(IContextId contextId, boolean startRepo) {
		// Create an new map of working repository of the current context
		Map<String, IExternalRepositoryProvider.IExternalRepository> oldRepos = new HashMap<String, IExternalRepositoryProvider.IExternalRepository>();
		// Snapshot of the current repositories keyed by configuration id; whatever is left in it
		// at the end gets disposed.
		synchronized (this.repositoriesMap) {
			List<IExternalRepositoryProvider.IExternalRepository> repos = this.repositoriesMap
					.get(contextId);
			if (repos != null) {
				for (IExternalRepositoryProvider.IExternalRepository repo : repos) {
					// Register repo id and repo object
					oldRepos.put(repo.getConfiguration().getId(), repo);
				}
			}
		}

		// LinkedHashMap keeps the repositories in configuration order. Example: old {a on p1, b on
		// p1}, configuration [a on p1, b on p2, c on p1] gives a reconfigured, b recreated with
		// the old b disposed, and c created.
		Map<String, IExternalRepositoryProvider.IExternalRepository> newRepos = new LinkedHashMap<String, IExternalRepositoryProvider.IExternalRepository>();
		IExternalRepositoryProvider.IExternalRepositoryConfiguration[] configurations = getConfigurations(contextId);
		// With no configuration data, the context ends up with an empty list and all of its old
		// repositories are disposed.
		if (configurations != null) {

			for (IExternalRepositoryProvider.IExternalRepositoryConfiguration config : configurations) {
				// retrieve provider associated with the current config
				IExternalRepositoryProvider provider = this
						.getProvider(config.getProviderId());
				// retrieve repo (from old list) having the same repo id and
				// operate new configuration on it
				IExternalRepositoryProvider.IExternalRepository repo = oldRepos
						.get(config.getId());
				// Is the repository already registered
				if (repo == null
						|| !repo.getConfiguration().getProviderId()
								.equals(config.getProviderId())) {
					// case new repository or provider change A new repository
					// is created
					repo = provider.getRepository(contextId, config,
							this.externalRepoCallback);
					// Reached when the id is new or its provider changed; in the latter case the
					// old repository stays in oldRepos and is disposed below.
					if (startRepo && repo.allowsAutoPolling()) {
						repo.startAutoPolling();
					}
				} else {
					// we are working on an existing repository. Just
					// reconfigure it
					repo.reconfigure(config);
					// Removing the entry marks the repository as kept so it escapes disposal.
					oldRepos.remove(config.getId());
				}
				newRepos.put(repo.getConfiguration().getId(), repo);
			}// end for config loop
		}
		// Set the repositories map to the list of working repositories
		synchronized (this.repositoriesMap) {
			// The whole list is replaced at once, so readers under the lock see either the old
			// list or the new one.
			this.repositoriesMap.put(contextId,
					new ArrayList<IExternalRepositoryProvider.IExternalRepository>(
							newRepos.values()));
		}
		// dispose repositories that has disappeared
		for (IExternalRepositoryProvider.IExternalRepository repo : oldRepos
				.values()) {
			// Disposal happens after the swap and outside the lock.
			disposeRepository(repo);
		}
	}

	protected void removeContext(IContextId contextId) {
		List<IExternalRepositoryProvider.IExternalRepository> repos;
		synchronized (this.repositoriesMap) {
			List<IExternalRepositoryProvider.IExternalRepository> toRemove = this.repositoriesMap
					.remove(contextId);
			if (toRemove == null) {
				// A context that was never registered has nothing to dispose.
				return;
			}
			// copy the removed repositories so they can be disposed outside the lock
			repos = new ArrayList<IExternalRepositoryProvider.IExternalRepository>(
					toRemove);
		}
		for (IExternalRepositoryProvider.IExternalRepository repo : repos) {
			disposeRepository(repo);
		}
	}

	/**
	 * Returns null for an unknown provider id, which initialize and refreshContext then
	 * dereference.
	 */
	public IExternalRepositoryProvider getProvider(String providerId) {
		return this.providers.get(providerId);
	}

	public List<IExternalRepositoryProvider> getProviders() {
		return new ArrayList<IExternalRepositoryProvider>(
				this.providers.values());
	}

	public void setProviderContributions(Map providers) {
		if (providers == null) {
			throw new IllegalArgumentException("providers is null");
		}
		this.providers = providers;
	}

	public IExternalRepositoryProvider.IExternalRepositoryConfiguration[] getConfigurations(
			IContextId contextId) {
		IConfig cfg = this.cfgService.getReadConfiguration(CONFIG_ID,
				contextId);
		// The stored data is expected to be a configuration array; null data reaches
		// refreshContext as null.
		return (IExternalRepositoryProvider.IExternalRepositoryConfiguration[]) cfg
				.getData();
	}

	@Override
	public IExternalRepositoryProvider.IExternalRepository getRepository(
			String id, IContextId contextId) {
		// The lookup is per id: a context that has repositories but not this id still falls
		// through to its parent.
		synchronized (this.repositoriesMap) {// Retrieve repository from context
			// map
			List<IExternalRepositoryProvider.IExternalRepository> repos = this.repositoriesMap
					.get(contextId);
			if (repos != null) {
				for (IExternalRepositoryProvider.IExternalRepository repo : repos) {
					if (id.equals(repo.getConfiguration().getId())) {
						return repo;
					}
				}
			}
		}

		// try to inherit repository from parent
		IContextId parentContextId = this.contextService
				.getParentContextId(contextId);
		// Recursion stops at the top of the hierarchy and yields null when no context up the chain
		// holds the id.
		return (parentContextId != null) ? getRepository(id, parentContextId)
				: null;
	}

	public void visitRepositories(
			IExternalRepositoryProviderRegistry.IVisitor visitor) {
		List<IContextId> contexts;
		// Keys are snapshotted first and each list is copied separately, so the visitor runs
		// unlocked and contexts removed in between are skipped.
		synchronized (this.repositoriesMap) {
			contexts = new ArrayList<IContextId>(this.repositoriesMap.keySet());
		}
		for (IContextId contextId : contexts) {
			List<IExternalRepositoryProvider.IExternalRepository> repos;
			synchronized (this.repositoriesMap) {
				List<IExternalRepositoryProvider.IExternalRepository> reposForCtx = this.repositoriesMap
						.get(contextId);
				repos = (reposForCtx != null) ? new ArrayList<IExternalRepositoryProvider.IExternalRepository>(
						reposForCtx) : null;
			}
			if (repos != null) {
				for (IExternalRepositoryProvider.IExternalRepository repo : repos) {
					visitor.visit(repo);
				}
			}
		}
	}

	private class Listener implements IConfigListener, IContextListener {

		/**
		 * volatile so the write made in dispose is seen by threads delivering callbacks.
		 */
		private volatile boolean active = true;

		public Listener() {
		}

		public void contextCreated(@NotNull IContextId id) {
			if (!active) {
				return;
			}
			ExternalRepositoryProviderRegistry.this.cfgService
					.addConfigurationListener(
							ExternalRepositoryProviderRegistry.CONFIG_ID, null,
							id, this);
			// Subscribes to the new context's configuration before building its repositories,
			// starting auto polling where allowed.
			ExternalRepositoryProviderRegistry.this.refreshContext(id, true);
		}

		public void contextsMoved(@NotNull List contextPairs) {
			Iterator iter = contextPairs.iterator();
			while (iter.hasNext()) {
				// Each element is a pair of contexts: the first is handled as removed and the
				// second as created, which refreshes it with polling started.
				IContext[] pair = (IContext[]) iter.next();
				contextRemoved(pair[0].getId());
				contextCreated(pair[1].getId());
			}
		}

		public void contextRemoved(@NotNull IContextId id) {
			if (!active) {
				return;
			}
			ExternalRepositoryProviderRegistry.this.cfgService
					.removeConfigurationListener(
							ExternalRepositoryProviderRegistry.CONFIG_ID, null,
							id, this);
			ExternalRepositoryProviderRegistry.this.removeContext(id);
		}

		public void configurationChanged(String configId, String prefix,
				IContextId context) {
			if (!active) {
				return;
			}
			// configId and prefix are ignored; the whole context is rebuilt.
			ExternalRepositoryProviderRegistry.this.refreshContext(context, true);
		}
	}// end Listener class
    public String getRepositoryUniqueId(IExternalRepositoryProvider.IExternalRepository repository)
    {
        IContextId contextId = repository.getContextId();
        String repoName = repository.getConfiguration().getId();
        // With context name "ctx", provider "p" and repository "r" this yields "ctx:r"; a
        // default-provider repository or a null context name yields just "r".
        String id = contextId.getContextName() != null && !"default".equals(repository.getConfiguration().getProviderId()) ? contextId.getContextName() + ':' + repoName: repoName;
        return id;
    }

    public List<IExternalRepositoryProvider.IExternalRepository> getRepositories(IContextId contextId)
    {
        List<IExternalRepositoryProvider.IExternalRepository> repositories = new ArrayList<IExternalRepositoryProvider.IExternalRepository>();
        synchronized (this.repositoriesMap)
        {// Retrieve repository from context map
            // Unlike getRepository, this stops at the nearest context with a non-empty list and
            // returns only that list, without merging in parent contexts.
            while (contextId!=null)
            {
                List<IExternalRepositoryProvider.IExternalRepository> list = this.repositoriesMap.get(contextId);
                if (list!=null&&!list.isEmpty()) {
                    repositories.addAll(list);
                    break;
                }
                else {
                    // Parent lookups happen while the map lock is held.
                    contextId = this.contextService.getParentContextId(contextId);
                }
            }
        }
        return repositories;
    }

	@Override
	public void setConfigurations(IExternalRepositoryProvider.IExternalRepositoryConfiguration[] configurations, IContextId contextId) {
		// Only the configuration is saved here; the map changes through refreshContext, for
		// example when the listener receives configurationChanged.
		cfgService.saveConfiguration(CONFIG_ID, contextId, configurations);		
	}
}
