package com.cydevia.platform.jobs.spi.service;

import com.cydevia.platform.jobs.IJobUnitFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Configuration entry of a job service ({@link AbstractJobService#setConfiguration}): a job unit factory
 * registered under a name.
 */
public class ConfigurationJobUnitFactory
{
    @Nullable
    private String name;

    @Nullable
    private IJobUnitFactory factory;

    @Nullable
    public String getName()
    {
        return name;
    }

    public void setName(@Nullable String name)
    {
        this.name = name;
    }

    @Nullable
    public IJobUnitFactory getFactory()
    {
        return factory;
    }

    public void setFactory(@Nullable IJobUnitFactory factory)
    {
        this.factory = factory;
    }
}
