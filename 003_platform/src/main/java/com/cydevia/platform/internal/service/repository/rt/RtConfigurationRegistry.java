/*
 * Keeps an in-memory cache of each context's resource traceability configuration, its external
 * repository configurations and the newer of their two revisions, and builds per-project
 * configuration objects from that cache on request. The context service, config service and
 * default repository provider must be set before initialize, which creates the maps, subscribes
 * one inner listener to context events and to both config ids of every subcontext, and loads each
 * context. Context and config events then refresh or drop the cached entry before notifying the
 * registered change listeners with the context name.
 */
package com.cydevia.platform.internal.service.repository.rt;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.locks.LockUtils;
import com.cydevia.platform.context.IContextListener;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IConfigListener;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;
import com.cydevia.platform.repository.external.internal.rt.RtCydeviaConfiguration;
import com.cydevia.platform.repository.external.internal.rt.RtCydeviaProjectConfiguration;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.platform.context.IContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtConfigurationRegistry implements IRtConfigurationRegistry {

    public static final String rtConfigId = "resourceTraceability";
    public static final String externalRepositoriesConfigId = "externalRepositories";

    private IRepositoryConfigService cfgService;
    private IContextService contextService;
    private IRtDefaultRepositoryConfigurationProvider defaultRepositoryConfigurationProvider;

    /**
     * The three maps are keyed by context id and are created by initialize. They are read or
     * written only while configMapLock is held.
     */
    private Map<IContextId, RtCydeviaConfiguration> rtConfigMap;
	private Map<IContextId, IExternalRepositoryProvider.IExternalRepositoryConfiguration[]> externalRepositoriesConfigMap;
	/**
	 * Holds, per context, the larger of the two config revisions; it is read through
	 * getCachedRevision.
	 */
	private Map<IContextId, Long> revisionsMap;

    /**
     * Guarded by listenersLock; because this is a set, adding an equal listener twice registers it
     * only once.
     */
    private Set<IRtConfigurationListener> configurationChangeListeners = new HashSet<>();

    @NotNull
    private ReentrantLock configMapLock = new ReentrantLock();
    @NotNull
    private ReentrantLock listenersLock = new ReentrantLock();


	public void setContextService(@NotNull IContextService contextService) {
        this.contextService = contextService;
    }

    public void setCfgService(@NotNull IRepositoryConfigService cfgService) {
        this.cfgService = cfgService;
    }

    @Override
    public void setDefaultRepositoryConfigurationProvider(@NotNull IRtDefaultRepositoryConfigurationProvider provider) {
        this.defaultRepositoryConfigurationProvider = provider;
    }

    @Override
    public void initialize() {
        this.rtConfigMap = new HashMap<>();
        this.externalRepositoriesConfigMap = new HashMap<>();
        this.revisionsMap = new HashMap<>();
        IContextId rootContextId = contextService.getRootContextId();
        // The same Listener instance handles context events and config events, so contextRemoved
        // unregisters exactly what is registered here.
        Listener listener = new Listener();
        contextService.addContextListener(listener);
        List<IContextId> contextIds = contextService.getAllSubcontextIds(rootContextId);
        for (IContextId contextId : contextIds) {
            cfgService.addConfigurationListener(rtConfigId, null, contextId, listener);
            cfgService.addConfigurationListener(externalRepositoriesConfigId, null, contextId, listener);
            // Loads both configs for the context; no change notification is sent for these initial
            // loads.
            refreshContext(contextId);
        }
    }

    @Override
    @NotNull
    public List<RtCydeviaProjectConfiguration> getAllConfigurations() {
        // Only contexts in the "default" cluster count as projects, and the context name becomes
        // the project id. The helper lookups run inside this lock because they read the maps
        // without taking it themselves.
        List<RtCydeviaProjectConfiguration> configurations = LockUtils.doWithLock(configMapLock, 
                () -> rtConfigMap.entrySet().stream()
                    .filter(e -> "default".equals(e.getKey().getClusterName()))
                    .map(e -> {
                        String projectId = e.getKey().getContextName();
                        RtCydeviaConfiguration rtConfig = e.getValue();
                        // An entry with no context name or a null configuration yields null, and
                        // the following filter drops it.
                        if (projectId != null && rtConfig != null) {
                            return new RtCydeviaProjectConfiguration(projectId, rtConfig, 
                                getRTRepositoryConfigurations(projectId),
                                getCachedRevision(projectId));
                        }
                        return null;
                    })
                    .filter(config -> config != null)
                    .collect(Collectors.toList()));
        return ObjectUtils.notNull(configurations);
    }

    @Override
    @Nullable
    public RtCydeviaProjectConfiguration getConfiguration(@NotNull String projectId) {
        // An unknown project returns null rather than a configuration built from defaults.
        return LockUtils.doWithLock(configMapLock, 
                () -> {
                    RtCydeviaConfiguration ectConfiguration = rtConfigMap.get(projectContextId(projectId));
                    return ectConfiguration != null ? 
                        new RtCydeviaProjectConfiguration(projectId, ectConfiguration,
                                getRTRepositoryConfigurations(projectId),
                                getCachedRevision(projectId)) : null;
                });
    }

    /**
     * Called only with configMapLock held. A missing or empty repository array yields a single
     * default configuration from the provider. Otherwise each resource traceability entry is
     * passed through provideConverted and other entries are dropped. For example, an array of
     * three with one such entry gives a one-element list, and an array with none gives an empty
     * list.
     */
    @NotNull
    private List<IResourceTraceabilityRepositoryConfiguration> getRTRepositoryConfigurations(@NotNull String projectId) {
        IExternalRepositoryProvider.IExternalRepositoryConfiguration[] configurations = externalRepositoriesConfigMap.get(projectContextId(projectId));
        if (configurations == null || configurations.length == 0) {
            return Collections.singletonList(defaultRepositoryConfigurationProvider.provide());
        }

        return Stream.of(configurations)
            .map(configuration -> {
                if (configuration instanceof IResourceTraceabilityRepositoryConfiguration) {
                    return defaultRepositoryConfigurationProvider.provideConverted((IResourceTraceabilityRepositoryConfiguration) configuration);
                }
                return null;
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    @NotNull
    private IContextId projectContextId(@NotNull String projectId) {
        // Project ids map to contexts in the "default" cluster, which matches the filter in
        // getAllConfigurations.
        return ContextId.getContextIdFromClusterAndContext("default", projectId);
    }

    @Override
    public void addConfigurationChangeListener(@NotNull IRtConfigurationListener listener) {
        LockUtils.doWithLock(listenersLock, () -> {
            configurationChangeListeners.add(listener);
            return null;
        });
    }

    @Override
    public void removeConfigurationChangeListener(@NotNull IRtConfigurationListener listener) {
        LockUtils.doWithLock(listenersLock, () -> {
            configurationChangeListeners.remove(listener);
            return null;
        });
    }

	/**
	 * Replaces all three cached entries for the context in one locked step, so readers never see a
	 * new configuration paired with an old revision. The config data is cast directly to the
	 * expected types.
	 */
	protected void refreshContext(@NotNull IContextId contextId) {
		LockUtils.doWithLock(configMapLock, () -> {
			IConfig ectIConfig = cfgService.getReadConfiguration(rtConfigId, contextId);
			RtCydeviaConfiguration ectConfiguration = (RtCydeviaConfiguration) ectIConfig.getData();
			rtConfigMap.put(contextId, ectConfiguration);

			IConfig reposIConfig = cfgService.getReadConfiguration(externalRepositoriesConfigId, contextId);
			IExternalRepositoryProvider.IExternalRepositoryConfiguration[] externalRepositoriesConfiguration = (IExternalRepositoryProvider.IExternalRepositoryConfiguration[]) reposIConfig.getData();
			externalRepositoriesConfigMap.put(contextId, externalRepositoriesConfiguration);

			// Stores the newer of the two revisions; for example, 12 and 15 give 15, so a change
			// to either config raises the project's revision.
			revisionsMap.put(contextId, compareAndGetLastRevision(ectIConfig.getRevision(), reposIConfig.getRevision()));
			return null;
		});
	}

    /**
     * Drops every cached entry for the context, so a later getConfiguration for that project
     * returns null.
     */
    protected void removeContext(@NotNull IContextId contextId) {
		LockUtils.doWithLock(configMapLock, () -> {
			rtConfigMap.remove(contextId);
			externalRepositoriesConfigMap.remove(contextId);
			revisionsMap.remove(contextId);
			return null;
		});
    }

	private long compareAndGetLastRevision(long revision1, long revision2) {
		return  revision1 > revision2 ? revision1 : revision2;
	}

    /**
     * Returns -1 when no revision is cached; callers hold configMapLock.
     */
    private long getCachedRevision(@NotNull String projectId) {
        IContextId contextId = ContextId.getContextIdFromClusterAndContext("default", projectId);
        Long revision = revisionsMap.get(contextId);
        if (revision == null) {
            return -1;
        }
        return revision;
    }

    /**
     * Calls each listener on the current thread while listenersLock is held, so concurrent add or
     * remove calls wait until every listener has returned. Only the context name is passed, not
     * its cluster.
     */
    private void projectConfigurationChaged(@NotNull String projectId) {
		LockUtils.doWithLock(listenersLock, () -> {
            configurationChangeListeners.forEach(listener -> listener.projectConfigurationChanged(projectId));
			return null;
        });
    }

    @Override
    public void clearMaps() {
		// Empties the configuration map and the repository map; revisionsMap is left as it is.
		LockUtils.doWithLock(configMapLock, () -> {
			rtConfigMap.clear();
			externalRepositoriesConfigMap.clear();
			return null;
        });
    }

    /**
     * Routes context lifecycle events and config change events to refreshContext or removeContext.
     * Each handler updates the cache before notifying, so a listener that reads the registry sees
     * the new state.
     */
    private class Listener implements IConfigListener, IContextListener {

        public Listener() {
        }

        @Override
        public void contextCreated(@NotNull IContextId id) {
            cfgService.addConfigurationListener(rtConfigId, null, id, this);
            cfgService.addConfigurationListener(externalRepositoriesConfigId, null, id, this);
            refreshContext(id);
            projectConfigurationChaged(id.getContextName());
        }

        /**
         * Each element is cast to an IContext array, with the old context first and the new one
         * second. A move is handled as a removal followed by a creation, so listeners get two
         * notifications, one for each context name.
         */
        public void contextsMoved(@NotNull List contexts) {
            Iterator iter = contexts.iterator();
            while(iter.hasNext()) {
                final  IContext[] pair = (IContext[]) iter.next();
                contextRemoved(pair[0].getId());
                contextCreated(pair[1].getId());
            }
        }

        @Override
        public void contextRemoved(@NotNull IContextId id) {
            cfgService.removeConfigurationListener(rtConfigId, null, id, this);
            cfgService.removeConfigurationListener(externalRepositoriesConfigId, null, id, this);
            removeContext(id);
            projectConfigurationChaged(id.getContextName());
        }

        @Override
        public void configurationChanged(String configId, String prefix, IContextId context) {
            refreshContext(context);
            projectConfigurationChaged(context.getContextName());
        }
    }
}
