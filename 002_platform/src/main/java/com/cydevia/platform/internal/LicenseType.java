/*
 * Describes a license kind: its id, name and group, its add-on and group flags, and its key-name
 * builder.
 */
package com.cydevia.platform.internal;

import org.jetbrains.annotations.NotNull;

public interface LicenseType
{
    @NotNull
    String getId();

    @NotNull
    String getName();
    
    @NotNull
    LicenseNameBuilder nameBuilder();
    
    boolean isAddon();
    
    @NotNull
    String getGroup();
    
    boolean isGroupLicense();
}
