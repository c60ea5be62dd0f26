/*
 * Describes one configuration type: where its file lives, which handler reads it, and its
 * inheritance and hierarchy flags.
 */
package com.cydevia.platform.repository.internal.config;

import com.cydevia.platform.repository.config.IDataHandler;

/**
 * Extension point for configuration types.
 */
public interface IConfigContribution {

    boolean isInheritable();
    boolean isHierarchic();

    String getCfgFilePath();
    String getDefaultCfgFilePath();

    IDataHandler getDataHandler();
}
