package com.cydevia.platform.persistence;

import org.jetbrains.annotations.NotNull;

/**
 * Once an enumeration is configurable a configuration can be chained to it
 * by action methods. Every enumeration should be retrieved at least once with
 * {@link IDataService#getEnumerationForKey(String, String, IContextId)} or
 * using this methods.
 */
public interface IConfigurableEnumeration<T extends IEnumOption> extends IEnumeration<T>
{
    /**
     * The id of the enumeration
     * @return the enumeration id like "com/mycompany/mymodule/myenum"
     */
    @NotNull
    public String getConfigurationId();
}
