package com.cydevia.core.util.properties;

import java.io.File;

/**
 * Answers questions about the folders named by system properties.
 */
public final class PropertiesResolver
{
    /**
     * Names the folder of the server's data.
     */
    private static final String DATA_PROPERTY = "com.cydevia.data";

    private PropertiesResolver()
    {
    }

    /**
     * True when the data folder is set, exists and holds anything, i.e. the server has run
     * before on this data.
     */
    public static boolean cydeviaDataExists()
    {
        String path = System.getProperty(DATA_PROPERTY);
        if (path == null || path.trim().isEmpty())
        {
            return false;
        }
        String[] content = new File(path.trim()).list();
        return content != null && content.length > 0;
    }
}
