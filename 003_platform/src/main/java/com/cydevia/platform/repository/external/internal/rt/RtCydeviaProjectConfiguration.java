/*
 * Bundles a project's parsed resource-traceability configuration with its repository
 * configurations and the revision they belong to. The repository configurations are kept as
 * objects but are handed out only as encrypted strings. Each one is serialized and encrypted by a
 * per-instance RtRepositoryConfigurationEncryptor. An instance from emptyConfiguration has neither
 * part set, has revision -1 and reports isEmpty as true.
 */
package com.cydevia.platform.repository.external.internal.rt;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtCydeviaProjectConfiguration {
    @NotNull
    private final String projectId;
    @Nullable
    private RtCydeviaConfiguration configuration;
    @Nullable
    private List<IResourceTraceabilityRepositoryConfiguration> repositoryConfigurations;
    private final long lastRevision;
    @NotNull
    private RtRepositoryConfigurationEncryptor encryptor = new RtRepositoryConfigurationEncryptor();

    public static RtCydeviaProjectConfiguration emptyConfiguration(@NotNull String projectId) {
        return new RtCydeviaProjectConfiguration(projectId);
    }

    private RtCydeviaProjectConfiguration(@NotNull String projectId) {
        this.projectId = projectId;
        this.lastRevision = -1;
    }

    public RtCydeviaProjectConfiguration(@NotNull String projectId,
                                          @NotNull RtCydeviaConfiguration configuration,
                                          @NotNull List<IResourceTraceabilityRepositoryConfiguration> repositoryConfigurations,
                                          long lastRevision) {
        this.projectId = projectId;
        this.configuration = configuration;
        this.repositoryConfigurations = repositoryConfigurations;
        this.lastRevision = lastRevision;
    }

    public @NotNull String getProjectId() {
        return projectId;
    }

    public @Nullable RtCydeviaConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Encrypts every entry on each call, so each call builds a new list and repeats the
     * serialization work. Returns null when no list is held, as in an empty configuration.
     */
    public @Nullable List<String> getRepositoryConfigurations() {
        return repositoryConfigurations == null ? null : ObjectUtils.notNull(repositoryConfigurations)
                .stream()
                .map((repositoryConfiguration) -> encryptor.encrypt(repositoryConfiguration))
                .collect(Collectors.toList());
    }

    public long getLastRevision() {
        return lastRevision;
    }

    public boolean isEmpty() {
        return configuration == null && repositoryConfigurations == null;
    }
}
