/*
 * Bean describing a user configuration type, filled through setters. Unlike the context variant,
 * its getters return stored values unchanged: a missing file path stays null rather than falling
 * back to the id, and a default file path can be set.
 */
package com.cydevia.platform.repository.internal.config;

import com.cydevia.platform.repository.config.IDataHandler;

/**
 * Extension point for configuration types for users.
 */
public class UserConfigContribution implements IConfigContribution {

    private String id;
    private boolean inheritable;
    private String cfgFilePath;
    private String defaultCfgFilePath;
    private IDataHandler dataHandler;

    public IDataHandler getDataHandler() {
        return dataHandler;
    }

    public void setDataHandler(IDataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    public void setInheritable(boolean inheritable) {
        this.inheritable = inheritable;
    }

    public String getCfgFilePath() {
        return cfgFilePath;
    }

    public void setCfgFilePath(String cfgFilePath) {
        this.cfgFilePath = cfgFilePath;
    }
    
    public String getDefaultCfgFilePath() {
        return defaultCfgFilePath;
    }

    /**
     * The parameter is named configId, but it is stored as the default file path.
     */
    public void setDefaultCfgFilePath(String configId) {
        this.defaultCfgFilePath = configId;
    }
    
    /**
     * Always false, even when inheritable is set, unlike ConfigContribution, where inheritable
     * implies hierarchic.
     */
    public boolean isHierarchic() {
        return false;
    }

}
