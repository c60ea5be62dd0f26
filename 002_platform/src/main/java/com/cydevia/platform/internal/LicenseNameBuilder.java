/*
 * Builds the property key strings for one license id by joining fixed words with the id, a prefix
 * and an optional group id.
 */
package com.cydevia.platform.internal;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LicenseNameBuilder implements Serializable {

    public static final String GROUP = "Group";
    private static final String CONCURRENT = "concurrent";
    public static final @NotNull String CONCURRENT_USERS = "ConcurrentUsers";
    public static final @NotNull String NAMED_USERS = "NamedUsers";
    public static final String SIZE = "Size";
    private static final long serialVersionUID = 1L;
    
    private final @NotNull String prefixId;
    private final @NotNull String id;
    
    private @Nullable String groupId;
    
    public LicenseNameBuilder(@NotNull String id, @NotNull String prefixId) {
        this(id, prefixId, null);
    }

    public LicenseNameBuilder(@NotNull String id, @NotNull String prefixId, @Nullable  String groupId) {
        this.id = id;
        this.prefixId = prefixId;
        this.groupId = groupId;
    }
    
    /**
     * With prefix p this gives pNamedUsers; the concurrent attribute below gives pConcurrentUsers.
     */
    public @NotNull String getNamedUsersAttribute()
    {
        return prefixId + NAMED_USERS;
    }
    
    public @NotNull String getConcurrentUsersAttribute()
    {
        return prefixId + CONCURRENT_USERS;
    }
    
    /**
     * For id X this gives namedXUser; the prefix is not used.
     */
    public @NotNull String getNamedUserKey()
    {
        return "named" + id + "User";
    }
    
    /**
     * For id X this gives concurrentXUser without a group, and concurrentXGroupgUser with group g,
     * reusing the group prefix.
     */
    public @NotNull String getConcurrentUserKey()
    {
        return (groupId != null ? getConcurrentLicenseGroupPrefix() + groupId :
            CONCURRENT + id) + "User";
    }
    
    public @NotNull String getConcurrentLicenseGroupPrefix()
    {
        return CONCURRENT + id + GROUP;
    }
    
    /**
     * For id X and group g this gives concurrentXGroupgSize.
     */
    public @NotNull String getConcurrentGroupSizeKey()
    {
        return getConcurrentLicenseGroupPrefix() + groupId + SIZE;
    }
    
    /**
     * Only the id is returned, without prefix or group.
     */
    @Override
    public String toString() {
        return id;
    }
    
}
