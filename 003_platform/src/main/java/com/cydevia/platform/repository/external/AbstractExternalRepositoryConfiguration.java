/*
 * Base for external repository configurations that holds the configuration id and display name and
 * leaves the provider id to subclasses.
 */
package com.cydevia.platform.repository.external;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider.IExternalRepositoryConfiguration;

import javax.validation.constraints.NotNull;

public abstract class AbstractExternalRepositoryConfiguration implements IExternalRepositoryConfiguration {
    
    /**
     * Starts as an empty string, so getId has a non-null value even before setId is called.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String id = "";

    /**
     * Has no default and stays null until setName is called.
     */
    private String name;

    @Override
    @org.jetbrains.annotations.NotNull
    public abstract String getProviderId();
    
    @Override
    @org.jetbrains.annotations.NotNull
    public String getId() {
        return id;
    }

    @Override
    public void setId(@org.jetbrains.annotations.NotNull String id) {
        this.id = ObjectUtils.notNull(id);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

}
