package com.cydevia.platform.jobs.spi.service;

import org.jetbrains.annotations.Nullable;

/**
 * Configuration entry of a job service ({@link AbstractJobService#setConfiguration}): the folder under
 * which the root jobs get their working folders.
 */
public class ConfigurationWorkDir
{
    @Nullable
    private String dir;

    @Nullable
    public String getDir()
    {
        return dir;
    }

    public void setDir(@Nullable String dir)
    {
        this.dir = dir;
    }
}
