/*
 * Loads one localization properties file into a message map for the locale named by its prefix.
 * getLocalizationMap reads the file anew on each call through a Properties object from
 * createProperties. Depending on two flags, that object rewrites each value as load stores it,
 * inserting zero-width spaces so long words can break and wrapping values in marker characters.
 */
package com.cydevia.platform.internal.i18n;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.i18n.Localization;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LanguageContributor {

    private static final Logger log = Logger.getLogger(LanguageContributor.class);
    private static final @NotNull String SEPARATOR = "com.cydevia.platform.i18n.separator";
    private final @NotNull String prefix;
    private final @NotNull URL resourceFile;

    public LanguageContributor(@NotNull String prefix, @NotNull URL resourceFile) {
        this.prefix = prefix;
        this.resourceFile = resourceFile;
    }

    public @NotNull Locale getLocale() {
        // The prefix is used as the language code, e.g. de gives the German locale.
        return new Locale(prefix);
    }

    public synchronized @NotNull Map<String, String> getLocalizationMap() {
        var localizationMap = new HashMap<String, String>();
        var properties = createProperties();
        InputStream is = null;
        try {
            is = resourceFile.openStream();
            // On a read error the map holds only the entries stored before the failure, possibly
            // none.
            properties.load(is);
        } catch (IOException e) {
            log.error("Can't parse localization file: " + resourceFile.getFile(), e);
        } finally {
            StreamUtils.safeClose(is);
        }
        var count = 0;
        for (Object element : properties.entrySet()) {
            Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) element;
            localizationMap.put((String) entry.getKey(), (String) entry.getValue());
            count++;
        }
        log.info("Localization file " + resourceFile.getFile() + " read successfully (" + count + " messages)");
        return localizationMap;
    }

    private @NotNull Properties createProperties() {
        var forceWrapable = Boolean.getBoolean("com.cydevia.platform.i18n.forceWrapable");
        var showExternalized = Localization.isShowExternalized();
        // With neither flag on, values are stored unchanged.
        if (!showExternalized && !forceWrapable) {
            return new Properties();
        } else {
            return new Properties() {
                // Set once the separator key is read; load stores entries in file order, so only
                // entries after it get the other marker.
                private boolean inNew;

                @Override
                public Object put(Object key, Object value) {
                    if (forceWrapable && value instanceof String) {
                        // Wrapping runs first, so the markers below enclose the already wrapped
                        // text.
                        value = forceWrapable((String) value);
                    }
                    if (showExternalized) {
                        String prefix;
                        // The separator entry itself is never stored.
                        if (SEPARATOR.equals(key)) {
                            inNew = true;
                            return null;
                        } else {
                            prefix = "";
                            // Non-empty values are enclosed, e.g. Save becomes _Save_ before the
                            // separator and -Save- after it; an empty value stays empty.
                            if (!"".equals(value)) {
                                prefix = inNew ? "-" : "_";
                            }
                            value = prefix+value+prefix;
                        }
                    }
                    return super.put(key, value);
                }
            };
        }
    }

    private @NotNull String forceWrapable(@NotNull String value) {
        // Only the trimmed text is checked, so ' OK ' is still wrapped while 'Save file' is
        // returned as is.
        if (value.trim().contains(" ")) {
            return value; // already wrapable
        }
        // put ZWSP (zero-width space) after each character
        final char zwsp = '\u200B'; // Unicode zero width space character
        // For example OK becomes O, ZWSP, K, ZWSP, hence the doubled capacity.
        var builder = new StringBuilder(value.length() * 2);
        for (int i = 0; i < value.length(); i++) {
            builder.append(value.charAt(i)).append(zwsp);
        }
        return builder.toString();
    }

}
