/*
 * Bean describing a context configuration type, filled through setters with its id, file path,
 * data handler and inheritable and hierarchic flags. Two getters derive their values: the file
 * path falls back to the id plus ".config", and being inheritable forces hierarchic to true.
 */
package com.cydevia.platform.repository.internal.config;

import com.cydevia.platform.repository.config.IDataHandler;

/**
 * Extension point for configuration types for contexts.
 */
public class ConfigContribution implements IConfigContribution {

    /** Default extension that is used in case no filepath specified in the extension */
    public static final String CONFIG_EXTENSION = ".config";

    private String id;
    private String cfgFilePath;
    private IDataHandler dataHandler;
    private boolean inheritable;
    private boolean hierarchic;

    public ConfigContribution() {}

    public IDataHandler getDataHandler() {
        return dataHandler;
    }

    public void setDataHandler(IDataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public boolean isHierarchic() {
        // Inheritable implies hierarchic
        if (isInheritable()) {
            return true;
        }
        return hierarchic;
    }

    public void setHierarchic(boolean hierarchic) {
        this.hierarchic = hierarchic;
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
        // For example, id "x" with no path set gives "x.config"; a null id gives "null.config"
        // through string concatenation.
        if (cfgFilePath == null) {
            return id + CONFIG_EXTENSION;
        }
        return cfgFilePath;
    }

    public void setCfgFilePath(String cfgFilePath) {
        this.cfgFilePath = cfgFilePath;
    }
    
    /**
     * Always null; context types have no separate default file path.
     */
    public String getDefaultCfgFilePath() {
        return null;
    }
}
