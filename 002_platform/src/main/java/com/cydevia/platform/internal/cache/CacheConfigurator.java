package com.cydevia.platform.internal.cache;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.plugin.Log4jPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class provides EHCache configuration.
 * It merges default configuration file with the custom one.
 * <p>
 * Default configuration is used when custom configuration file is not found.
 * Custom configuration is used when it is found (with highest priority).
 * If default configuration has cache added, that was not added in custom configuration,
 * these caches are also merged with custom configuration (custom configuration overrides default configuration).
 * <p>
 * The default configuration must be in META-INF/ehcache.xml
 * <p>
 * The custom configuration is expected in the file given by the system property com.cydevia.platform.ehcachexml,
 * or as ehcache.xml in the log4j configuration directory.
 */
public class CacheConfigurator {
    @NotNull
    private static final Logger log = Logger.getLogger(CacheConfigurator.class);

    @NotNull
    private static final String PROP_EHCACHE_XML = "com.cydevia.platform.ehcachexml";
    /**
     * Name of custom config file.
     */
    @NotNull
    private static final String CONFIG_FILENAME = "ehcache.xml";
    /**
     * Path to default config file.
     */
    @NotNull
    private static final String INTERNAL_CONFIG_PATH = "META-INF/ehcache.xml";
    @NotNull
    private static final String NAME = "name";
    /**
     * Tag of cache configuration in xml file.
     */
    @NotNull
    private static final String CACHE = "cache";
    /**
     * Tag of default cache configuration in xml file.
     */
    @NotNull
    private static final String DEFAULT_CACHE = "defaultCache";

    /**
     * Get merged config. If default and custom config file exist, always use
     * custom config as primary source, internal and external only as secondary
     * source.
     * 
     * @return InputStream to read the XML data file.
     * @throws Exception
     *             If no configuration can be created
     */
    @NotNull
    public InputStream getConfiguration() throws Exception {
        // A null result means no custom file was found, so the merge is skipped and only the
        // internal configuration is used.
        InputStream customConfig = getCustomConfig();
        if (customConfig != null) {
            InputStream internalConfig = null;
            try {
                internalConfig = getInternalConfig();
                InputStream mergedConfig = mergeConfigs(customConfig, internalConfig);
                CacheConfigurator.log.info("EHCache uses custom configuration merged with internal configuration");
                return mergedConfig;

            } catch (Exception e) {
                // A failed parse or merge is logged and not rethrown, so a malformed custom file
                // falls back to the internal configuration instead of failing startup.
                CacheConfigurator.log.error("Failed to merge custom EHCache configuration with internal one", e);
            } finally {
                StreamUtils.safeClose(customConfig);
                StreamUtils.safeClose(internalConfig);
            }
        }
        CacheConfigurator.log.info("EHCache uses internal configuration");
        // This opens a fresh internal stream, because the one handed to mergeConfigs may already
        // be partly consumed.
        return getInternalConfig();
    }

    /**
     * Returns default configuration for EHCache.
     * 
     * @return Default configuration.
     */
    @NotNull
    protected InputStream getInternalConfig() {
        return ObjectUtils.notNull(getClass().getClassLoader().getResourceAsStream(INTERNAL_CONFIG_PATH));
    }

    @Nullable
    protected InputStream getCustomConfig() throws IOException {
        // The system property wins. If it names a missing file, that only logs a warning, and the
        // lookup falls back to the log4j configuration directory.
        String fileProp = System.getProperty(PROP_EHCACHE_XML);
        // the file location as specified in property (note that it may not exist)
        File customConfigFile = fileProp != null ? new File(fileProp) : null;
        if (customConfigFile != null && !customConfigFile.exists()) {
            CacheConfigurator.log.warn("Requested EHCache config file "+ customConfigFile + " was not found");
        }
        // nothing specified by the property or the property points
        // to a non existing file, fallback to the default
        if (customConfigFile == null || !customConfigFile.exists()) {
            // look into the log4j configuration directory
            customConfigFile = new File(Log4jPlugin.getConfigurationDir(), CONFIG_FILENAME);
        }
        // Returning null here means neither location holds a custom file.
        if (!customConfigFile.exists()) {
            return null;
        } else {
            CacheConfigurator.log.info("Found custom EHCache configuration file " + customConfigFile);
            return new FileInputStream(customConfigFile);
        }
    }

    /**
     * The custom document is the base, and internal elements are appended only where the custom
     * file lacks them. For example, if custom defines cache "a" and internal defines "a" and "b",
     * the result holds custom "a" plus internal "b".
     */
    @NotNull
    private InputStream mergeConfigs(@NotNull InputStream customConfig, @NotNull InputStream internalConfig) throws Exception {
        Document customDoc;
        try {
            customDoc = DOMHelper.parseDocument(customConfig, "UTF-8");
        } catch (Exception e) {
            // Wrapped so the caller can log it and fall back to the internal configuration.
            throw new RuntimeException("Failed to parse custom EHCache configuration", e);
        }
        Element customRootElement = customDoc.getDocumentElement();
        boolean hasCustomDefaultCache = false;
        Set<String> customCaches = new HashSet<String>();
        List<Element> customElements = DOMHelper.getContainedElements(customRootElement);
        for (Element element : customElements) {
            String tag = element.getTagName();
            if (CacheConfigurator.DEFAULT_CACHE.equals(tag)) {
                hasCustomDefaultCache = true;
            } else if (CacheConfigurator.CACHE.equals(tag)) {
                // Matching is by exact value of the name attribute.
                customCaches.add(DOMHelper.getAttributeValue(element, CacheConfigurator.NAME));
            }
        }
        Document defaultDoc = DOMHelper.parseDocument(internalConfig, "UTF-8");
        List<Element> defaultElements = DOMHelper.getContainedElements(defaultDoc.getDocumentElement());
        for (Element element : defaultElements) {
            String tag = element.getTagName();
            // Internal elements other than defaultCache and cache are never copied; only the
            // custom file's own versions of them are kept.
            boolean copy = false;
            if (CacheConfigurator.DEFAULT_CACHE.equals(tag)) {
                copy = !hasCustomDefaultCache;
            } else if (CacheConfigurator.CACHE.equals(tag)) {
                String cacheName = DOMHelper.getAttributeValue(element, CacheConfigurator.NAME);
                copy = !customCaches.contains(cacheName);
            }
            if (copy) {
                // importNode is required because the element belongs to another Document;
                // appending it directly would raise a DOM wrong-document error.
                customRootElement.appendChild(customDoc.importNode(element, true));
            }
        }
        return DOMHelper.toInputStream(customDoc);
    }
}
