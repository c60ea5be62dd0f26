package com.cydevia.core.boot;

import org.jetbrains.annotations.NotNull;

/**
 * The program's boot class; for now it names the product and its version.
 */
public class BootPlugin
{
    @NotNull
    public static String getCydeviaProductName()
    {
        return "Cydevia";
    }

    /**
     * @return the Implementation-Version of the manifest the program was packed with, "development"
     *         when it runs from unpacked classes
     */
    @NotNull
    public static String getCydeviaVersionName()
    {
        String version = BootPlugin.class.getPackage().getImplementationVersion();
        return version != null ? version : "development";
    }
}
