/*
 * Serves configuration from JVM system properties and from property files.
 * setPropertyConfiguration must run before initializeService, which reads each listed file and
 * merges its entries into one shared table under that contribution's prefix. getPropertyValue
 * prefers a system property and falls back to that table, while getApplicationProperties(prefix)
 * filters the table by key prefix and caches each result. A regex held in a system property
 * decides which system properties count as public.
 */
package com.cydevia.platform.internal.config;

import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.config.IConfigService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigService implements IConfigService
{

    private final static String PROP_PUBLIC_SYSTEM_PROPERTIES_REGEX="cydevia.public.sysprops.regex";

    /**
     * Elements are cast to PropertyContribution in initializeService; null means no files are
     * loaded.
     */
    private List propertyConf;

    public ConfigService()
    {

    }

    @Override
    public Properties getProperties()
    {
        // Returns the JVM's own properties object, so changes made to it change system properties
        // for the whole process.
        return System.getProperties();
    }

    @Override
    public Properties getPublicProperties()
    {
        var props  = new Properties();
        // propertyNames also lists keys that exist only in the defaults of the system properties.
        final var propertyNames = (Enumeration<String>)System.getProperties().propertyNames();

        while ( propertyNames.hasMoreElements() )
        {
         final var propertyName = propertyNames.nextElement();
         if (isPublicProperty(propertyName)) {
             props.put( propertyName,System.getProperty(propertyName));
         }
        }
        return props;
    }

    @Override
    public boolean isPublicProperty(String propertyName)
    {
        if (propertyName==null) {
            throw new IllegalArgumentException("propertyName is null");
        }

        // The regex is read on every call, so a change to it applies at once; while it is unset,
        // no name is public.
        final var propsRegex = System.getProperty(PROP_PUBLIC_SYSTEM_PROPERTIES_REGEX);
        // String.matches must match the whole name: "cydevia\\..*" accepts "cydevia.home" but
        // not "x.cydevia.home".
        if (propsRegex!=null && propertyName.matches(propsRegex)) {
            return true;
        }

        return false;

    }

    @Override
    public String getPropertyValue(String propertyName)
    {
        if (propertyName.startsWith("env_"))
        {
            // For example env_db.url is looked up as db.url, in the same two places as any other
            // name.
            propertyName = propertyName.substring("env_".length());
        }

        String value = System.getProperty(propertyName);

        if (value == null)
        {
            value = loadedProperties.getProperty(propertyName);
        }

        return value;
    }

    private Properties loadedProperties = new Properties();
    private SimpleCache prefixRequestsCache = new SimpleCache("prefixRequestsCache", 50);

    @Override
    public Properties getApplicationProperties()
    {
        // Returns the live table, so callers can change what later lookups return.
        return loadedProperties;
    }

    @Override
    public Properties getApplicationProperties(String prefix)
    {
        Properties properties = getFromCache(prefix);
        if (properties == null)
        {
            // Computed only on a cache miss; calculatePrefix then caches the result under this
            // prefix.
            properties = calculatePrefix(prefix);
        }

        return properties;
    }

    public void setPropertyConfiguration(List propertyConf)
    {
        this.propertyConf = propertyConf;
    }

    public void initializeService()
    {

        if (propertyConf != null)
        {
            Iterator iter = propertyConf.iterator();
            while (iter.hasNext())
            {
                PropertyContribution propertyContribution = (PropertyContribution)iter.next();
                String filePath = propertyContribution.getPropertyFilePath();
                File propertyFile = new File(filePath);
                Properties properties = new Properties();

                try (FileInputStream in = new FileInputStream(propertyFile))
                {
                    properties.load(in);
                }
                catch (IOException e)
                {
                    // After a read error this file's properties stay empty or partly filled, and
                    // the loop goes on with the next contribution.
                    Logger.getLogger(this).error("The property file " + propertyFile.getAbsolutePath() + " can't be loaded, ignored. Reason: " + e.getLocalizedMessage());
                }

                String prefix = propertyContribution.getPrefix();
                for (Map.Entry element : properties.entrySet())
                {
                    // For example prefix app. and key port give app.port; a key already stored
                    // from an earlier file is overwritten by this one and an error is logged.
                    Object prev = loadedProperties.put(prefix + element.getKey(), element.getValue());
                    if (prev != null)
                    {
                        Logger.getLogger(this).error("The property " + prefix + element.getKey() + " in the " + propertyFile.getAbsolutePath() + " alredy exists in some previous loaded file.");
                    }
                }
            }
        }
    }

    private Properties calculatePrefix(String prefix)
    {
        Properties resilt = new Properties();
        for (Map.Entry element : loadedProperties.entrySet())
        {
            String key = (String)element.getKey();
            // Plain startsWith matching: prefix app matches both app.port and application.name,
            // and an empty prefix copies the whole table.
            if (key.startsWith(prefix))
            {
                resilt.setProperty(key, (String)element.getValue());
            }
        }

        prefixRequestsCache.put(prefix, resilt);

        return resilt;
    }

    private Properties getFromCache(String prefix)
    {
        return (Properties)prefixRequestsCache.get(prefix);
    }

}
