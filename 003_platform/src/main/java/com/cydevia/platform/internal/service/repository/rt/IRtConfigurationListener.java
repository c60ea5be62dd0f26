package com.cydevia.platform.internal.service.repository.rt;

import org.jetbrains.annotations.NotNull;

/**
 * Notified with a project id when that project or its configuration changes.
 */
public interface IRtConfigurationListener {

    /**
     * The method is called when a configuration in a context has changed.
     *
     * @param projectId An id of the project the configuration has changed in.
     */
    void projectConfigurationChanged(@NotNull String projectId);
}
