/*
 * Answers localized text lookups from the table that I18nService builds, choosing the locale from
 * a system property on each call. Plain lookups return the stored text, and parameterised lookups
 * replace the numbered placeholders {1}, {2} and so on with the supplied values. A missing key
 * yields a "MESSAGE NOT FOUND" string rather than null or an exception. When the test flag in
 * CydeviaProperties is set, lookups skip the table and return the key joined with its parameters.
 */
package com.cydevia.platform.i18n;

import com.cydevia.core.boot.CydeviaProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Localization {
    private static String PROPERTY_KEY = "com.cydevia.locale";

    public static Locale getLocale() {
        // Read afresh on every call, so changing the property switches the language of later
        // lookups without rebuilding the cached table. The default is "en".
        return new Locale(System.getProperty(PROPERTY_KEY, "en"));
    }

    public static boolean isShowExternalized() {
        // Boolean.getBoolean is true only when the system property holds "true", ignoring case.
        // When it is set, each substituted parameter is shown in parentheses.
        return Boolean.getBoolean("com.cydevia.platform.i18n.showExternalized");
    }

    private static String getMessage(@org.jetbrains.annotations.NotNull String key) {
        Map<String, String> data = getLocalizedData();
        String result = data.get(key);

        // A key absent from the current locale's table, or a locale with no table at all, yields
        // the not-found text instead of null.
        if (result == null) {
            result = getNotFoundMessage(key, null);
        }

        return result;
    }

    private static String getNotFoundMessage(@org.jetbrains.annotations.NotNull String key, @Nullable List<String> params) {
        if (params != null) {
            StringBuilder builder = new StringBuilder();
            for (String string : params) {
                // Each parameter is followed by a space, so key "k" with ["a","b"] gives "MESSAGE
                // NOT FOUND: k PARAMETERS: a b ", with a trailing space.
                builder.append(string).append(' ');
            }
            return "MESSAGE NOT FOUND: " + key + " PARAMETERS: " + builder.toString();
        } else {
            return "MESSAGE NOT FOUND: " + key;
        }
    }

    private static String getFakeMessage(@org.jetbrains.annotations.NotNull String key, @Nullable List params) {
        // Returns the key followed by each parameter after a semicolon: key "k" with ["a","b"]
        // gives "k;a;b". With null params only the key is returned.
        StringBuilder builder = new StringBuilder(key);

        if (params != null) {
            for (Object param : params) {
                builder.append(";");
                String string = (String) param;
                builder.append(string);
            }
        }

        return builder.toString();
    }

    public static boolean keyExists(@org.jetbrains.annotations.NotNull String key) {
        // Under tests every key is reported as present.
        if (CydeviaProperties.RUNNING_FROM_TESTS)
            return true;
        return getLocalizedData().containsKey(key);
    }

    private static Map<String, String> getLocalizedData() {
        Map<String, String> data = I18nService.getAllLocalizations().get(getLocale());
        // An unknown locale yields an empty map, so lookups fall through to the not-found text.
        return data != null ? data : Collections.emptyMap();
    }

    private static String getMessage(@org.jetbrains.annotations.NotNull String key, @org.jetbrains.annotations.NotNull List params) {
        if (CydeviaProperties.RUNNING_FROM_TESTS)
            return getFakeMessage(key, params);

        if (!keyExists(key)) {
            return getNotFoundMessage(key, params);
        }

        String message = getMessage(key);
        // Placeholders are 1-based, and each replace covers all occurrences. For example, "{1} of
        // {2}" with ["3","5"] gives "3 of 5", or "(3) of (5)" when externalized display is on.
        // Null parameters become empty text, and placeholders with no matching parameter stay as
        // written.
        for (int i = 0; i < params.size(); i++) {
            String param = (String) params.get(i);
            if (param == null)
                param = "";
            if (isShowExternalized()) {
                param = "(" + param + ")";
            }
            String paramKey = "{" + (i + 1) + "}";
            message = message.replace(paramKey, param);
        }

        return message;
    }

    public static String getString(@org.jetbrains.annotations.NotNull String key) {
        if (CydeviaProperties.RUNNING_FROM_TESTS)
            return getFakeMessage(key, null);

        return getMessage(key);
    }

    public String getValue(@org.jetbrains.annotations.NotNull String key) {
        return getString(key);
    }

    public static String getString(@org.jetbrains.annotations.NotNull String key, @org.jetbrains.annotations.NotNull Object... params) {
        List<String> parameters = new ArrayList();
        // Nulls become empty strings and other objects become their toString value before
        // substitution.
        Arrays.asList(params).forEach(o -> parameters.add(o == null ? "" : o.toString()));
        return getMessage(key, parameters);
    }

    public static String getString(@org.jetbrains.annotations.NotNull String key, @org.jetbrains.annotations.NotNull String... params) {
        // Arrays.asList yields a List, so this call resolves to the List overload and goes
        // straight to getMessage rather than back into the Object varargs version.
        return getString(key, Arrays.asList(params));
    }

    public String getValue(@org.jetbrains.annotations.NotNull String key, @org.jetbrains.annotations.NotNull String... params) {
        return getMessage(key, Arrays.asList(params));
    }

    public static String getString(@org.jetbrains.annotations.NotNull String key, @org.jetbrains.annotations.NotNull List params) {
        return getMessage(key, params);
    }

    public String getValue(@org.jetbrains.annotations.NotNull String key, @org.jetbrains.annotations.NotNull List<String> params) {
        return getMessage(key, params);
    }

    public String getValue(@org.jetbrains.annotations.NotNull String key, @Nullable String param1) {
        // The single argument is wrapped in an array so that the String varargs overload is
        // chosen. A null param1 is substituted as empty text.
        return getString(key, new String[]{param1});
    }

    @Deprecated
    public static String getStringWithSpace(@org.jetbrains.annotations.NotNull String key) {
        // Prepends one space to whatever text comes back, including the not-found text.
        return " " + getString(key);
    }

    @Deprecated
    public static String getStringWighSpace(@org.jetbrains.annotations.NotNull String key, @Nullable String param1) {
        return " " + getString(key, new String[]{param1});
    }
}
