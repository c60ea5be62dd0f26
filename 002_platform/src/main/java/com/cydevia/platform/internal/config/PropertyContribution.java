package com.cydevia.platform.internal.config;

/**
 * A properties file contributed to the configuration service, with the prefix put before each of
 * its keys.
 */
public class PropertyContribution
{
    private String propertyFilePath;
    /**
     * Empty unless set, so the keys of a file contributed without a prefix stay as they are.
     */
    private String prefix = "";

    public String getPropertyFilePath()
    {
        return propertyFilePath;
    }

    public void setPropertyFilePath(String propertyFilePath)
    {
        this.propertyFilePath = propertyFilePath;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }
}
