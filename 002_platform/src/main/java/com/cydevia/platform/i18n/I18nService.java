/*
 * Collects language resources contributed through the platform extension registry and merges them
 * into one cached table that maps each locale to its key-to-text map. getContributors walks the
 * extension point and turns each resolvable language resource into a LanguageContributor.
 * getAllLocalizations builds the table from those contributors once, under the class lock, and
 * then hands the same map to every later caller. Entries for non-English locales are backed by the
 * English entries, so a key missing from a translation falls back to its English text when one
 * exists.
 */
package com.cydevia.platform.i18n;

import com.cydevia.platform.internal.i18n.LanguageContributor;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class I18nService {
    private static final Logger log = Logger.getLogger(I18nService.class);
    /**
     * Filled on the first getAllLocalizations call and never rebuilt, so contributions registered
     * after that call are not picked up.
     */
    private static Map<Locale, Map<String, String>> result = null;

    private I18nService() {
    }

    public static synchronized Map<Locale, Map<String, String>> getAllLocalizations() {
        if (result == null) {
            result = new HashMap();
            List<LanguageContributor> contributors = getContributors();
            // First pass: contributors that share a locale are merged into one map. When two of
            // them define the same key, the one that getContributors returned later wins, because
            // putAll overwrites.
            for (LanguageContributor contrib : contributors) {
                Locale loc = contrib.getLocale();
                Map<String, String> localizationMap = result
                        .get(loc);
                if (localizationMap == null) {
                    result.put(loc,
                            localizationMap = new HashMap());
                }
                localizationMap.putAll(contrib.getLocalizationMap());
            }
            // Second pass: each non-English locale's map is replaced by a fresh copy of the
            // English map overlaid with that locale's own entries. A locale with several
            // contributors is processed once per contributor, and each repeat of the merge gives
            // the same result.
            for (LanguageContributor contribution : contributors) {
                if (!isDefaultLocale(contribution)) {
                    Map<String, String> defaultLocalizationMap = new HashMap();
                    Map<String, String> englishMap = result.get(getDefaultLocale());
                    // Without any English contribution the copy starts empty, and the locale keeps
                    // only its own keys.
                    if (englishMap != null) {
                        defaultLocalizationMap.putAll(englishMap);
                    }
                    defaultLocalizationMap.putAll(result.get(contribution
                            .getLocale()));
                    result.put(contribution.getLocale(),
                            defaultLocalizationMap);
                }
            }
        }
        return result;
    }

    private static boolean isDefaultLocale(LanguageContributor contribution) {
        // Compared with Locale.equals against a bare "en" locale, so only a contributor whose
        // locale equals exactly that is treated as the base language.
        return getDefaultLocale().equals(contribution.getLocale());
    }

    private static Locale getDefaultLocale() {
        return new Locale("en");
    }

    /**
     * Returns an empty list when the extension point is absent. Only configuration elements named
     * "language" are read, and each one's resource file is looked up under META-INF/ in the bundle
     * of the extension that declared it.
     */
    private static List<LanguageContributor> getContributors() {
        IExtensionPoint point = Platform.getExtensionRegistry()
                .getExtensionPoint("com.cydevia.platform", "i18n_languages");
        List<LanguageContributor> contribs = new ArrayList();
        if (point != null) {
            for (IExtension currentExtension : point.getExtensions())
                for (IConfigurationElement config : currentExtension
                        .getConfigurationElements())
                    if ("language".equals(config.getName())) {
                        String prefix = config.getAttribute("prefix");
                        String resourceFile = "META-INF/"
                                + config.getAttribute("resourceFile");
                        URL resource = Platform.getBundle(currentExtension.getContributor().getName())
                                .getResource(resourceFile);
                        // A missing resource is logged and skipped, so one bad contribution does
                        // not stop the others from loading.
                        if (resource == null)
                            log.error("Cannot load "
                                    + resourceFile
                                    + " from bundle "
                                    + currentExtension.getContributor().getName());
                        else {
                            contribs.add(new LanguageContributor(prefix,
                                    resource));
                        }
                    }
        } else {
            return contribs;
        }

        return contribs;
    }
}
