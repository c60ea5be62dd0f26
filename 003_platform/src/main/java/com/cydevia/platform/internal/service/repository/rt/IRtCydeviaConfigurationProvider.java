package com.cydevia.platform.internal.service.repository.rt;

import com.cydevia.platform.repository.external.internal.rt.RtCydeviaProjectConfiguration;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Revisions are decimal strings; a project whose cached revision equals the given one comes back
 * as an empty configuration rather than full data.
 */
public interface IRtCydeviaConfigurationProvider {

	/**
     * The method returns RT project configurations in from of plain objects.
     *
     * @param projectsWithRevisions a map of project id and revisions. It
     * indicates that the client already has some configurations up to the
     * revision.
     * @param fetchAll - always send all configs
     * @return the list of configurations for the request
     */
    @NotNull
    List<RtCydeviaProjectConfiguration> getConfigurations(@Nullable Map<String, String> projectsWithRevisions, boolean fetchAll);
}
