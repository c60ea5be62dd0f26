package com.cydevia.platform.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user licenses of the product, in the order of the FeatureEnum columns. The id names the license in
 * the users file ("namedALMUser1"), the prefix id in the license file ("almNamedUsers") and in the
 * "license.&lt;prefix&gt;" label.
 */
public enum UserLicenseEnum implements LicenseType
{
    REVIEWER("Reviewer", "reviewer"),
    PRO("Pro", "pro"),
    REQUIREMENTS("Requirements", "requirements"),
    QA("QA", "qa"),
    ALM("ALM", "alm");

    @NotNull
    private final String id;
    @NotNull
    private final String prefixId;
    @NotNull
    private final LicenseNameBuilder builder;

    UserLicenseEnum(@NotNull String id, @NotNull String prefixId)
    {
        this.id = id;
        this.prefixId = prefixId;
        this.builder = new LicenseNameBuilder(id, prefixId);
    }

    @Override
    @NotNull
    public String getId()
    {
        return id;
    }

    @NotNull
    public String getPrefixId()
    {
        return prefixId;
    }

    @Override
    @NotNull
    public String getName()
    {
        // As in GroupLicense: before the platform runs there is no Localization to ask.
        if (!PlatformContext.isInitialized())
        {
            return id + " license";
        }
        return Localization.getString("license." + prefixId);
    }

    @Override
    @NotNull
    public LicenseNameBuilder nameBuilder()
    {
        return builder;
    }

    @Override
    public boolean isAddon()
    {
        return false;
    }

    /**
     * A user license itself belongs to no group; only its GroupLicense has one.
     */
    @Override
    @NotNull
    public String getGroup()
    {
        throw new IllegalStateException(id + " is not a group license");
    }

    @Override
    public boolean isGroupLicense()
    {
        return false;
    }

    @NotNull
    public GroupLicense createGroupLicense(@NotNull String groupId)
    {
        return new GroupLicense(groupId, this);
    }

    /**
     * Finds the license by id or prefix id, ignoring case (users-file keys, license-file fields and the
     * "defaultUserLicense" value all reach here); anything else, e.g. an add-on id, gives null.
     */
    @Nullable
    public static UserLicenseEnum fromStringOrNull(@Nullable String license)
    {
        for (UserLicenseEnum userLicense : values())
        {
            if (userLicense.id.equalsIgnoreCase(license) || userLicense.prefixId.equalsIgnoreCase(license))
            {
                return userLicense;
            }
        }
        return null;
    }
}
