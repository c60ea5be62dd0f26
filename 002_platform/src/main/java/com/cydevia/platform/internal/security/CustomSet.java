package com.cydevia.platform.internal.security;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Permission set for users.
 * 
 */
public class CustomSet {
    /**
     * PREFIX and SUFFIX wrap a query. An enriched set looks like "(.assoc:(query))".
     */
    @NotNull
    public static final String PREFIX = "(";
    @NotNull
    public static final String SUFFIX = ")";

    @NotNull
    public static final String MARK = "@";
    @NotNull
    private static final String ENRICH_PREFIX = ".";
    @NotNull
    private static final String ENRICH_SUFFIX = ":";

    /** Permission set xml node name */
    @NotNull
    public static final String CUSTOM_SET = "customset";

    /** Invalid chars for custom set id */
    @NotNull
    private final static String invalidCharsString = "!\"#$%&\'()*+,/: ;<=>?[\\]^`{|}~.";

    @NotNull
    private final String id;
    @NotNull
    private final String title;
    @NotNull
    private final String value;
    private final String prototype;
    private final String query;

    @NotNull
    public static String generateCustomSetValue(@NotNull String prototype, @NotNull String query) {
        return PersistencePermissionHelper.constructPermissionName(null, prototype, query, null, null);
    }

    private static boolean isWrapped(@NotNull String customSet) {
        if (customSet.startsWith(PREFIX) && customSet.endsWith(SUFFIX)) {
            return true;
        }
        return false;
    }

    @NotNull
    public static String wrap(@NotNull String customSet) {
        // Idempotent: "(a)" stays "(a)". Only the first and last characters are checked, so
        // "(a)(b)" also counts as wrapped.
        return (!isWrapped(customSet)) ? new StringBuilder(PREFIX).append(customSet).append(SUFFIX).toString() : customSet;
    }

    @NotNull
    public static String unwrap(@NotNull String customSet) {
        // Strips every layer: "((a))" becomes "a".
        while (isWrapped(customSet) && isOuterPair(customSet)) {
            customSet = customSet.substring(PREFIX.length(), customSet.length() - SUFFIX.length());
        }
        return customSet;
    }

    private static boolean isOuterPair(@NotNull String customSet) {
        int depth = 0;
        for (int i = 0; i < customSet.length() - SUFFIX.length(); i++) {
            char c = customSet.charAt(i);
            if (c == PREFIX.charAt(0)) {
                depth++;
            } else if (c == SUFFIX.charAt(0)) {
                depth--;
            }
            if (depth == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if permission has custom set in it
     */
    public static boolean isContainedIn(@NotNull String permission) {
        if (PersistencePermissionHelper.extractCustomSetFromName(permission) != null) {
            return true;
        }
        return false;
    }

    /**
     * Adds assoc and query to permission
     * 
     * @param assoc
     *            association of parent object
     * @param query
     *            query of parent object
     * @return wrapped String with added data
     */
    @NotNull
    public static String enrich(@NotNull String assoc, @NotNull String query) {
        // Example: enrich("module", "q") gives "(.module:(q))".
        return wrap(ENRICH_PREFIX + assoc + ENRICH_SUFFIX + wrap(query));
    }

    /**
     * Removes assoc and parent query from permission if it was enriched by {@link #enrich(String, String)}
     * 
     * @param customSet
     *            enriched custom set with feature and query
     * @return unwrapped original customSet
     */
    @NotNull
    public static String removeEnrichment(@NotNull String customSet) {
        if (isEnriched(customSet)) {
            // Example: "(.module:(q))" loses ".module:" and unwraps to "q". Input that is not
            // enriched comes back still wrapped.
            String enrichment = customSet.substring(customSet.indexOf(ENRICH_PREFIX), customSet.indexOf(ENRICH_SUFFIX) + 1);
            return unwrap(customSet.replace(enrichment, ""));
        } else {
            return customSet;
        }
    }

    public static boolean isEnriched(@NotNull String customSet) {
        return unwrap(customSet).startsWith(ENRICH_PREFIX);
    }

    @NotNull
    public static String getFeatureNameFromEnriched(@NotNull String customSet) {
        customSet = unwrap(customSet);
        // Example: "(.module:(q))" gives "module".
        return customSet.substring(ENRICH_PREFIX.length(), customSet.indexOf(ENRICH_SUFFIX));
    }

    @NotNull
    public static String removeFeatureNameFromEnriched(@NotNull String customSet) {
        customSet = unwrap(customSet);
        // Example: "(.module:(q))" gives "(q)", keeping the inner wrapping.
        return customSet.substring(customSet.indexOf(ENRICH_SUFFIX) + ENRICH_SUFFIX.length());
    }

    /**
     * Generates id for custom set from prototype and title, replacing invalid chars with '_'
     * 
     * @param prototype
     *            String with prototype
     * @param title
     *            String with title of custom set
     * @return id for custom permission set
     */
    @NotNull
    private static String generateId(@NotNull String prototype, @NotNull String title) {

        // Example: prototype "P" and title "My set." give "P_My_set_", since the space and the dot
        // are both invalid.
        final StringBuilder newName = new StringBuilder(prototype).append('_');

        for (char currentChar : title.toCharArray()) {
            final boolean invalidChar = invalidCharsString.indexOf(currentChar) >= 0;
            newName.append(invalidChar ? '_' : currentChar);
        }

        return newName.toString();
    }

    /**
     * Constructor that generate ID using prototype and title
     * 
     * @param title
     *            String with title
     * @param value
     *            String with value (prototype and query)
     */
    public CustomSet(@NotNull String title, @NotNull String value) {
        this(null, title, value);
    }

    /**
     * Constructor
     * 
     * @param id
     *            String with ID
     * @param title
     *            String with title
     * @param value
     *            String with value (prototype and query)
     */
    public CustomSet(@Nullable String id, @NotNull String title, @NotNull String value) {
        this.title = title;
        this.value = value;

        // Prototype and query are derived from value, and the prototype must be known before an id
        // can be generated.
        prototype = PersistencePermissionHelper.extractPrototypeFromName(value);
        query = PersistencePermissionHelper.extractCustomSetFromName(value);

        if (id == null) {
            id = generateId(prototype, title);
        }
        this.id = id;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    @NotNull
    public String getValue() {
        return value;
    }

    @NotNull
    public String getPrototype() {
        return prototype;
    }

    @NotNull
    public String getQuery() {
        return query;
    }

    /**
     * @return query without leading and trailing parenthesis
     */
    @NotNull
    public String getUnwrappedQuery() {
        // Example: "(q)" gives "q".
        return unwrap(query);
    }
}
