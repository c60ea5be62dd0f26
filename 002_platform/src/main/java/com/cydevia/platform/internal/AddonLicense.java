/*
 * Identifies an add-on license, optionally scoped to a group, by a composite id built from the
 * license id and the group id. That id drives toString, hashing, ordering and the localized
 * display name. Two instances built from the same license and group pair are therefore equal and
 * act as one key in sets and maps.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddonLicense implements LicenseType, Serializable, Comparable<AddonLicense> {
    public static final String VARIANT_MANAGEMENT = "Variants";
    private static final long serialVersionUID = 1L;
    @org.jetbrains.annotations.NotNull
    private String id;
    @org.jetbrains.annotations.NotNull
    private LicenseNameBuilder builder;
    @Nullable
    private String groupId;
    @org.jetbrains.annotations.NotNull
    private String licenseId;

    public AddonLicense(@org.jetbrains.annotations.NotNull String licenseId, @Nullable String groupId) {
        // Joins the parts with "@": license "A" in group "g" gives id "A@g", and with no group the
        // id is just "A".
        this.id = licenseId + (groupId != null ? "@" + groupId : "");
        this.licenseId = licenseId;
        this.groupId = groupId;
        this.builder = new LicenseNameBuilder(licenseId, licenseId, groupId);
    }

    @org.jetbrains.annotations.NotNull
    public String getId() {
        return this.id;
    }

    @org.jetbrains.annotations.NotNull
    public String getLicenseId() {
        return this.licenseId;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        // The composite id, group suffix included, fills placeholder {1} of the label text.
        return Localization.getString("license.addOnLabel", this.id);
    }

    public String toString() {
        return this.getId();
    }

    public int hashCode() {
        int result = 1;
        // Only id is hashed. Equals also compares groupId, which still fits this hash because
        // equal objects always have equal ids.
        result = 31 * result + this.id.hashCode();
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof AddonLicense)) {
            return false;
        } else {
            AddonLicense other = (AddonLicense) obj;
            return this.id.equals(other.id) && ObjectUtils.equalsWithNull(this.groupId, other.groupId);
        }
    }

    @org.jetbrains.annotations.NotNull
    public LicenseNameBuilder nameBuilder() {
        return this.builder;
    }

    public boolean isAddon() {
        return true;
    }

    public int compareTo(AddonLicense addon) {
        // Orders by the composite id string, so license "A" without a group sorts before "A@g".
        return this.getId().compareTo(addon.getId());
    }

    @org.jetbrains.annotations.NotNull
    public String getGroup() {
        return (String) ObjectUtils.notNull(this.groupId);
    }

    public boolean isGroupLicense() {
        // True exactly when a group id was supplied at construction.
        if (this.groupId != null) {
            return true;
        } else {
            return false;
        }
    }

    @org.jetbrains.annotations.NotNull
    public AddonLicense createGroupLicense(@org.jetbrains.annotations.NotNull String groupId) {
        // Keeps the license id and only swaps the group, so the new instance gets a freshly built
        // id and name builder.
        return new AddonLicense(this.licenseId, groupId);
    }

    @org.jetbrains.annotations.NotNull
    public static AddonLicense fromAddonId(@org.jetbrains.annotations.NotNull String addonId) {
        // Splits the add-on id through GroupLicense and rebuilds the instance, taking element 0 as
        // the license id and element 1 as the group id.
        String[] licenseAndGroupId = GroupLicense.getLicenseAndGroupId(addonId);
        return new AddonLicense(licenseAndGroupId[0], licenseAndGroupId[1]);
    }
}
