/*
 * Records one decision to grant or deny a permission. It is either built for a real IPermission
 * with an optional custom set, or it is a reason-only constant that has no permission and whose
 * text explains a fixed outcome. The full name is built once in the constructor by splicing the
 * custom set into the permission name, and toString prints it after GRANT or DENY. Equality and
 * hashing use the custom set and the permission. For the reason-only constants, whose permission
 * is null, they fall back to the full name.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.platform.security.IPermission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Grant or deny of a permission, optionally restricted to a custom set.
 * Note: This class does not detect nor handle DUMMY system user in any way.
 */
public class PermissionAssignment {

    /**
     * The reason-only constants have a null permission and a null custom set, and fullName holds
     * only the reason text.
     */
    @NotNull
    static final PermissionAssignment GRANTED_ADMIN_USER = new PermissionAssignment("because admin user can do everything", true);
    @NotNull
    static final PermissionAssignment GRANTED_ADMIN_ROLE = new PermissionAssignment("because of admin role", true);
    @NotNull
    static final PermissionAssignment GRANTED_SYSTEM_USER = new PermissionAssignment("because system user can do everything", true);
    @NotNull
    static final PermissionAssignment GRANTED_TIMEPOINTS = new PermissionAssignment("because everyone is able to read Time Points", true);
    @NotNull
    static final PermissionAssignment GRANTED_NESTED_CHECKING = new PermissionAssignment("because of nested checking", true);

    @NotNull
    static final PermissionAssignment DENIED_NO_SUITABLE_ASSIGNMENT = new PermissionAssignment("because of no suitable permission assignment was found", false);
    @NotNull
    static final PermissionAssignment DENIED_SYSTEM_USER_NOT_ALLOWED_TO_LOG_IN = new PermissionAssignment("because system user is not allowed to log in", false);
    @NotNull
    static final PermissionAssignment DENIED_NON_EXISTENT_CONTEXT = new PermissionAssignment("because context does not exist", false);
    @NotNull
    static final PermissionAssignment DENIED_NULL_USER = new PermissionAssignment("because of null user", false);

    private final IPermission permission;
    private final boolean grant; // grant or deny?
    private final String customSet;
    @NotNull
    private final String fullName;

    public PermissionAssignment(@NotNull IPermission permission, boolean grant) {
        this(permission, null, grant);
    }

    public PermissionAssignment(@NotNull IPermission permission, @Nullable String customSet, boolean grant) {
        this.permission = permission;
        this.grant = grant;
        this.customSet = customSet;
        fullName = createFullName();
    }

    private PermissionAssignment(@NotNull String fullName, boolean grant) {
        this.permission = null;
        this.grant = grant;
        this.customSet = null;
        this.fullName = fullName;
    }

    /**
     * For a non-persistence name such as "a.b.read" with custom set "S", index is lastIndexOf(".")
     * = 3, so the result is "a.b" + "S" + ".read" = "a.bS.read".
     */
    private String createFullName() {
        if (customSet == null) {
            return permission.getName();
        } else {
            String permName = permission.getName();
            int index = -1;
            if (PersistencePermissionHelper.isPersistencePermission(permName)) {
                String proto = PersistencePermissionHelper.extractPrototypeFromName(permName);
                if (proto != null) {
                    // For a persistence permission whose prototype can be extracted, the set goes
                    // right after the first occurrence of that prototype in the name.
                    index = permName.indexOf(proto) + proto.length();
                }
            }
            if (index == -1) {
                index = permName.lastIndexOf("."); // lets hope the context does not contain '.'
            }
            StringBuilder name = new StringBuilder(permName.substring(0, index));
            name.append(customSet);
            name.append(permName.substring(index));
            return name.toString();
        }
    }

    @NotNull
    public IPermission getPermission() {
        return permission;
    }

    /**
     * Grant or deny?
     * @return true if permission should be granted
     */
    public boolean isGranted() {
        return grant;
    }

    public boolean isDenied() {
        return !grant;
    }

    @Nullable
    public String getCustomSet() {
        return customSet;
    }

    @Override
    public String toString() {
        return (grant ? "GRANT " : "DENY ") + fullName;
    }

    public String getFullName() {
        return fullName;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PermissionAssignment)) {
            return false;
        }
        PermissionAssignment other = (PermissionAssignment) o;
        // Equality compares grant, custom set and permission; fullName only tells the reason-only
        // constants apart.
        if (grant != other.grant) {
            return false;
        }
        if (customSet == null) {
            if (other.customSet != null) {
                return false;
            }
        } else {
            if (!customSet.equals(other.customSet)) {
                return false;
            }
        }
        // Two reason-only constants with the same grant flag compare by their text, and a real
        // permission never equals a reason-only constant.
        return permission != null ? permission.equals(other.permission) : other.permission == null && fullName.equals(other.fullName);
    }

    @Override
    public int hashCode() {
        // The grant flag is left out of the hash, so a grant and a deny of the same permission
        // share a hash code but are still unequal. The value 13 is used when there is no custom
        // set.
        return ((customSet == null ? 13 : customSet.hashCode()) + (permission != null ? permission.hashCode() : fullName.hashCode())) * 3;
    }
}
