/*
 * Builds and takes apart persistence permission names made of "com.cydevia.persistence.object.",
 * then an instance block "instance.<id>.INSTANCE." or a prototype name optionally followed by a
 * custom set, then "key.<key>." and finally the action. constructPermissionName concatenates small
 * blocks made by constructBlock. The extract methods reverse this by searching for the same
 * prefixes and separators, so both sides must change together. Custom sets appear either as a
 * parenthesised query or in a plain "@name" form. The class also formats permission-denied
 * messages and expands the user placeholder in queries.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.IPermission;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helps to parse or create Platform persistence permissions
 */

public class PersistencePermissionHelper {

    /**
     * Names starting with this are treated as persistence permissions by isPersistencePermission
     * and constructPDEMessage.
     */
    @NotNull
    public static final String PERM_PERSISTENCE_PREFIX = "com.cydevia.persistence.object.";
    @NotNull
    private static final String INSTANCE_PREFIX = "instance.";
    @NotNull
    private static final String INSTANCE_SUFFIX = ".INSTANCE.";
    /**
     * Instance id for which extractObjectIdFromName returns null instead of parsing an object id;
     * constructPDEMessage looks for it anywhere in the name.
     */
    @NotNull
    public static final String NEW = "NEW";
    @NotNull
    private static final String KEY_PREFIX = "key.";

    private static final String QUERY_PREFIX = "(";
    private static final String QUERY_SUFFIX = ")";
    private static final String CUSTOM_SET_PREFIX = "@";

    @NotNull
    public static String constructPermissionName(@Nullable String instanceId, @Nullable String prototypeName, @Nullable String key,
            @NotNull String action) {
        return constructPermissionName(instanceId, prototypeName, null, key, action);
    }

    /**
     * Builds "com.cydevia.persistence.object." + instance or prototype block + "key.<key>." +
     * action. For example, (null, "WorkItem", null, "status", "modify") gives
     * "com.cydevia.persistence.object.WorkItem.key.status.modify". An instance id takes
     * precedence, and prototype and custom set are then ignored.
     */
    @NotNull
    public static String constructPermissionName(@Nullable String instanceId, @Nullable String prototypeName,
            @Nullable String customSet, @Nullable String key, @Nullable String action) {
        // Example with an instance: ("X", null, null, "status", "modify") gives
        // "com.cydevia.persistence.object.instance.X.INSTANCE.key.status.modify".
        StringBuffer buf = new StringBuffer();
        buf.append(PERM_PERSISTENCE_PREFIX);
        if (instanceId != null) {
            buf.append(constructInstanceBlock(instanceId));
        } else {
            buf.append(constructPrototypeBlock(prototypeName));
            if (customSet != null) {
                buf.deleteCharAt(buf.length() - 1); //remove "." between prototype name and custom set
                buf.append(constructCustomSetBlock(customSet));
            }
        }
        buf.append(constructKeyBlock(key));
        if (action != null) {
            buf.append(constructActionBlock(action));
        } else {
            // Without an action, the trailing "." of the last block is dropped; e.g. (null,
            // "WorkItem", null, "status", null) gives
            // "com.cydevia.persistence.object.WorkItem.key.status".
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

    /**
     * A null id gives an empty buffer, as do the custom set, prototype and key block builders.
     */
    @NotNull
    public static StringBuffer constructInstanceBlock(@Nullable String instanceId) {
        if (instanceId != null) {
            return PersistencePermissionHelper.constructBlock(INSTANCE_PREFIX, instanceId, INSTANCE_SUFFIX);
        }
        return new StringBuffer();
    }

    @NotNull
    public static StringBuffer constructCustomSetBlock(@Nullable String customSet) {
        if (customSet != null) {
            String name = CustomSet.wrap(customSet);
            // The wrapped custom set gets only a trailing "."; any enclosing form comes from
            // CustomSet.wrap.
            return PersistencePermissionHelper.constructBlock(null, name, ".");
        }
        return new StringBuffer();
    }

    @NotNull
    public static StringBuffer constructPrototypeBlock(@Nullable String prototypeName) {
        if (prototypeName != null) {
            return PersistencePermissionHelper.constructBlock(null, prototypeName, ".");
        }
        return new StringBuffer();
    }

    @NotNull
    public static StringBuffer constructKeyBlock(@Nullable String key) {
        if (key != null) {
            return PersistencePermissionHelper.constructBlock(KEY_PREFIX, key, ".");
        }
        return new StringBuffer();
    }

    /**
     * Unlike the other block builders it adds no separator, because the action ends the name.
     */
    @NotNull
    public static StringBuffer constructActionBlock(@NotNull String action) {
        return PersistencePermissionHelper.constructBlock(null, action, null);
    }

    /**
     * Joins the text with an optional prefix and suffix; a null prefix or suffix is skipped.
     */
    @NotNull
    private static StringBuffer constructBlock(String prefix, String buf, String suffix) {
        StringBuffer result = new StringBuffer();
        if (prefix != null) {
            result.append(prefix);
        }
        result.append(buf);
        if (suffix != null) {
            result.append(suffix);
        }
        return result;
    }

    /**
     * Returns the text between the first occurrence of prefix and the first suffix after it, or
     * null when either is missing. Example: prefix "key." and suffix "." on
     * "com.cydevia.persistence.object.WorkItem.key.status.modify" yield "status".
     */
    @Nullable
    private static String extractBlock(@NotNull String prefix, @NotNull String name, @NotNull String suffix) {
        int idxPrefix = name.indexOf(prefix);
        int idxSuffix = name.indexOf(suffix, idxPrefix + prefix.length());
        if (idxPrefix > -1 && idxSuffix > -1) {
            return name.substring(idxPrefix + prefix.length(), idxSuffix);
        }
        return null;
    }

    /**
     * Parses the instance block with ObjectId.getObjectIdFromString; a missing instance block or
     * one equal to NEW yields null.
     */
    @Nullable
    public static IObjectId extractObjectIdFromName(@NotNull String name) {
        IObjectId objId = null;
        String objIdStr = PersistencePermissionHelper.extractInstanceFromName(name);
        if (objIdStr != null && !NEW.equals(objIdStr)) {
            objId = ObjectId.getObjectIdFromString(objIdStr);
        }
        return objId;
    }

    @Nullable
    public static String extractKeyFromName(@NotNull String name) {
        return PersistencePermissionHelper.extractBlock(KEY_PREFIX, name, ".");
    }

    /**
     * Instance names take the prototype from their object id. Other names take the text after the
     * persistence prefix up to the first ".", or up to the first "(" when a custom set is found.
     * Example: "com.cydevia.persistence.object.WorkItem.key.status.modify" gives "WorkItem".
     */
    @Nullable
    public static String extractPrototypeFromName(@NotNull String name) {
        IObjectId objId = extractObjectIdFromName(name);
        if (objId != null) {
            return objId.getLocalId().getPrototypeName();
        }
        String sep = extractCustomSetFromName(name) != null ? QUERY_PREFIX : ".";
        return PersistencePermissionHelper.extractBlock(PERM_PERSISTENCE_PREFIX, name, sep);
    }

    @Nullable
    public static String extractCustomSetFromName(@NotNull String name) {
        int idxPrefix = name.indexOf(QUERY_PREFIX) - 1;
        int idxSuffix = name.lastIndexOf(QUERY_SUFFIX) + 1;
        if (idxPrefix > -1 && idxSuffix > 0) {
            String query = name.substring(idxPrefix + QUERY_PREFIX.length(), idxSuffix);
            return query;
        } else {
            idxPrefix = name.indexOf(CUSTOM_SET_PREFIX); // plain name format
            if (idxPrefix > -1) {
                idxSuffix = name.indexOf('.', idxPrefix);
                if (idxSuffix > -1) {
                    return name.substring(idxPrefix + 1, idxSuffix);
                } else {
                    return name.substring(idxPrefix + 1);
                }
            }
        }
        return null;
    }

    /**
     * Text after the last "."; a name without "." is returned whole.
     */
    @NotNull
    public static String extractActionFromName(@NotNull String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Removes every occurrence of the "key.<key>." block found by extractKeyFromName.
     */
    @NotNull
    public static String removeKeyFromName(@NotNull String name) {
        String key = PersistencePermissionHelper.extractKeyFromName(name);
        if (key != null) {
            return name.replace(PersistencePermissionHelper.KEY_PREFIX + key + ".", "");
        }
        return name;
    }

    /**
     * The name must contain a "."; otherwise substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    @NotNull
    public static String removeActionFromName(@NotNull String name) {
        return name.substring(0, name.lastIndexOf('.'));
    }

    /**
     * Rebuilds the name with instance id null, so an instance name becomes a prototype-level name
     * that uses the prototype from its object id.
     */
    @NotNull
    public static String insertCustomSet(@NotNull String permission, @NotNull String customSet) {
        return PersistencePermissionHelper.constructPermissionName(
                null,
                PersistencePermissionHelper.extractPrototypeFromName(permission),
                customSet,
                PersistencePermissionHelper.extractKeyFromName(permission),
                PersistencePermissionHelper.extractActionFromName(permission));
    }

    public static boolean isPersistencePermission(@NotNull String name) {
        return name.startsWith(PERM_PERSISTENCE_PREFIX);
    }

    @NotNull
    public static String removeCustomSetFromName(@NotNull String name) {
        String cs = extractCustomSetFromName(name);
        if (cs != null) {
            if (!cs.startsWith(QUERY_PREFIX)) {
                int idx = name.indexOf(CUSTOM_SET_PREFIX);
                return name.substring(0, idx) + name.substring(idx + CUSTOM_SET_PREFIX.length() + cs.length());
            }
            return name.replace(cs, "");
        }
        return name;
    }
    
    @NotNull
    public static String constructCustomSetPermissionName(@NotNull String customSetId, @Nullable String key, @NotNull String action) {
        StringBuilder set = new StringBuilder(CUSTOM_SET_PREFIX);
        set.append(customSetId);
        set.append(".");
        set.append(PersistencePermissionHelper.constructKeyBlock(key));
        set.append(PersistencePermissionHelper.constructActionBlock(action));
        return set.toString();
    }
    
    /**
     * helper method - gets everything that follows after prototype name, its prototypes and specifier. 
     */
    @NotNull
    public static String getPartsAfterPrototype(@NotNull String permissionId, @Nullable String prototype) {
        // Returns only the text after the last ")" that follows the first occurrence of the
        // prototype; e.g. "x.WorkItem(q).key.a.read" with prototype "WorkItem" gives
        // ".key.a.read". Without a prototype or a ")", it falls back to the action alone.
        if (prototype != null) {
            int indexOfProto = permissionId.indexOf(prototype);
            if (indexOfProto != -1) {
                indexOfProto += prototype.length();
                String permId = permissionId.substring(indexOfProto);
                int lastBr = permId.lastIndexOf(QUERY_SUFFIX);
                if (lastBr != -1) {
                    return permId.substring(lastBr + 1);
                }
            }
        }
        return extractActionFromName(permissionId);
    }
    
    /**
     * Actually this is more Persistence specific logic
     */
    @NotNull
    public static String constructPDEMessage(@Nullable String user, @NotNull IPermission originalPermission, @Nullable IContextId contextId,
            @Nullable IPermission reason) {
        String name = originalPermission.getName();
        String mess = Localization.getString("security.permissionDenied", name, user, contextId == null ? "" : contextId.toString());
        // The cannot-create text is prefixed only for a persistence permission whose action is
        // "create" and whose name contains NEW anywhere.
        if (isPersistencePermission(name)
            && "create".equals(extractActionFromName(name))
            && name.contains(NEW)) {
            mess = Localization.getString("security.cannotCreateConcreteObject") + " " + mess;
        }
        // The reason is appended only when it is a different object from the denied permission;
        // the check is by reference.
        if (reason != null && reason != originalPermission) {
            mess += " " + Localization.getString("security.denialReason", reason.toString());
        }
        return mess;
    }

    public static String expandUserQuery(@NotNull String query, @Nullable String userName) {
        if (userName != null) {
            // \\Q...\\E makes "$[user.id]" literal in the pattern, and quoteReplacement keeps any
            // "$" or "\" in the user name literal. A null userName leaves the placeholder in
            // place.
            query = query.replaceAll("\\Q$[user.id]\\E", Matcher.quoteReplacement(userName));
        }
        return query;
    }

    /**
     * Text between "instance." and the following ".INSTANCE.", or null when either is absent.
     */
    @Nullable
    public static String extractInstanceFromName(@NotNull String permissionName) {
        return extractBlock(INSTANCE_PREFIX, permissionName, INSTANCE_SUFFIX);
    }

}
