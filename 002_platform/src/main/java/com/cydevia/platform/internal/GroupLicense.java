/*
 * Pairs one user license with one group and gives the pair a textual id: the license id, '@', then
 * the group id. That id drives ordering, display and parsing. The id and a name builder are fixed
 * in the constructor. getName localizes only once the platform context is initialized, and the
 * static getLicenseAndGroupId splits such an id back apart.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/** A user license assigned to a group. */
public class GroupLicense implements LicenseType, Serializable, Comparable<GroupLicense> {
    private static final long serialVersionUID = 1L;

    @NotNull
    private String groupId;
    @NotNull
    private LicenseNameBuilder builder;

    @NotNull
    private UserLicenseEnum license;
    @NotNull
    private String id;

    public GroupLicense(@NotNull String groupId, @NotNull UserLicenseEnum license) {
        this.groupId = groupId;
        this.license = license;
        // With a license whose id is X and group devs, the id is X@devs, the shape
        // getLicenseAndGroupId splits back.
        this.id = license.getId() + "@" + groupId;
        this.builder = new LicenseNameBuilder(license.getId(), license.getPrefixId(), groupId);
    }

    @NotNull
    public UserLicenseEnum getUserLicense() {
        return license;
    }

    @Override
    @NotNull
    public String getId() {
        return id;
    }

    @Override
    @NotNull
    public String getName() {
        // Before the platform context is up, localization is skipped and the raw id is returned,
        // for example X@devs license.
        if (!PlatformContext.isInitialized()) {
            return id + " license";
        }
        return Localization.getString("license.licenseAtGroup", new String[]{
                Localization.getString("license." + license.getPrefixId()),
                groupId});
    }

    @Override
    public String toString() {
        return getId();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same three fields that equals compares, so equal objects share a hash code.
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((license == null) ? 0 : license.hashCode());
        return result;
    }

    @Override
    @SuppressWarnings("squid:S00121")
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GroupLicense other = (GroupLicense) obj;
        if (groupId == null) {
            if (other.groupId != null)
                return false;
        } else if (!groupId.equals(other.groupId))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        // The license is compared by reference, not with equals.
        if (license != other.license)
            return false;
        return true;
    }

    @Override
    @NotNull
    public LicenseNameBuilder nameBuilder() {
        return builder;
    }

    @Override
    public boolean isAddon() {
        return false;
    }

    @Override
    public int compareTo(GroupLicense license) {
        // Orders lexicographically by the whole id string, license part first.
        return getId().compareTo(license.getId());
    }

    /**
     * The group associated with this license, as GroupID string
     */
    @Override
    @NotNull
    public String getGroup() {
        return groupId;
    }

    @Override
    public boolean isGroupLicense() {
        return true;
    }

    /** Splits "license@group" into license id and group id; the group id is null when missing or empty. */
    @NotNull
    public static String[] getLicenseAndGroupId(@NotNull String licenseId) {
        // A limit of 2 keeps any later '@' in the group part. So X@a@b yields X and a@b, and X@
        // yields X and an empty part that the next step turns to null.
        String[] split = licenseId.split("@", 2);
        if (split.length != 2) {
            return new String[]{licenseId, null};
        }
        split[1] = StringUtils.getNullIfEmpty(split[1]);
        return split;
    }

}
