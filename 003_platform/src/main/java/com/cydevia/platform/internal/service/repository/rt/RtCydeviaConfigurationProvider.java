/*
 * Answers client requests for project resource traceability configurations from the registry. The
 * registry is looked up from the platform once, at construction, so that service must already be
 * available then. Clients send the revision they hold for each project. A project whose cached
 * revision equals that revision comes back as an empty configuration instead of the full one.
 */
package com.cydevia.platform.internal.service.repository.rt;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.external.internal.rt.RtCydeviaProjectConfiguration;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtCydeviaConfigurationProvider implements IRtCydeviaConfigurationProvider {
    @NotNull
    private IRtConfigurationRegistry rtConfigurationRegistry;

    public RtCydeviaConfigurationProvider() {
        rtConfigurationRegistry = PlatformContext.getPlatform().lookupService(IRtConfigurationRegistry.class);
    }

    @Override
    @NotNull
    public List<RtCydeviaProjectConfiguration> getConfigurations(
            @Nullable Map<String, String> projectsWithRevisions, boolean fetchAll) {
        // A null or empty map, or fetchAll, returns every project; otherwise only the projects
        // named in the map are returned.
        if (projectsWithRevisions == null || projectsWithRevisions.isEmpty() || fetchAll) {
            return getAllConfigurations(projectsWithRevisions,fetchAll);
        }
        // return configurations for the requested projects only
        return getConfigurationsByProject(projectsWithRevisions);
    }
    
    @NotNull
    private List<RtCydeviaProjectConfiguration> getAllConfigurations(
            @Nullable Map<String, String> projectsWithRevisions, boolean fetchAll) {
        return rtConfigurationRegistry.getAllConfigurations()
                .stream()
                .map(configuration -> {
                    // Revisions are compared only when fetchAll comes with a map. A project absent
                    // from the map gets a null revision and comes back in full.
                    if (projectsWithRevisions != null && fetchAll) {
                        String incomingRevision = projectsWithRevisions.get(configuration.getProjectId());
                        return clearConfigurationIfNotUpdated(incomingRevision, configuration);
                    }
                    return configuration;
                })
                .collect(Collectors.toList());
    }
    
    @NotNull
    private List<RtCydeviaProjectConfiguration> getConfigurationsByProject(@NotNull Map<String, String> projectsWithRevisions) {
        return projectsWithRevisions
                .entrySet()
                .stream()
                .map(entry -> {
                    // Unknown project ids give null and are filtered out, so the result can be
                    // shorter than the request.
                    RtCydeviaProjectConfiguration configuration = rtConfigurationRegistry.getConfiguration(entry.getKey());
                    if (configuration != null) {
                        configuration = this.clearConfigurationIfNotUpdated(entry.getValue(), configuration);    
                    }
                    return configuration;
                })
                .filter(configuration -> configuration != null)
                .collect(Collectors.toList());
    }
    
    @NotNull
    private RtCydeviaProjectConfiguration clearConfigurationIfNotUpdated(@Nullable String incomingRevision, 
            @NotNull RtCydeviaProjectConfiguration configuration) {
        if (incomingRevision == null) {
            // no info about revision. return an existing configuration as it is
            return configuration;
        }
        // An unparseable revision stays -1, the same value the registry reports when no revision
        // is cached. For example, if the client sends "15" and the cached revision is 15, the
        // project comes back empty, while "14" returns the full configuration.
        long longRevision = -1L;
        try {
            longRevision = Long.parseLong(incomingRevision);
        } catch (NumberFormatException ignored) {
            // nothing to do. Keep revision -1 and go on with the process 
        }
        if (longRevision == configuration.getLastRevision()) {
            configuration = RtCydeviaProjectConfiguration.emptyConfiguration(configuration.getProjectId());
        }
        return configuration;
    }


}
