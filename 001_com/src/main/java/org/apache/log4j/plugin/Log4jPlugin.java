package org.apache.log4j.plugin;

import com.cydevia.core.config.Configuration;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * The program's logging plug-in: knows the folder that holds the logging and cache configuration.
 */
public final class Log4jPlugin
{
    private Log4jPlugin()
    {
    }

    /**
     * @return {@code <home>/configuration}, the folder of the configuration file
     */
    @NotNull
    public static File getConfigurationDir()
    {
        return new File(Configuration.getInstance().getHomeDir(), "configuration");
    }
}
