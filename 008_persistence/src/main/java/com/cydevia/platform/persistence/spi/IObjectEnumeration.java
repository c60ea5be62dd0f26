/*
 * Declares an enumeration that can also present a persistent object as one of its options through
 * wrapObject.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public interface IObjectEnumeration extends IEnumeration{
    @NotNull
    public IEnumOption wrapObject(@NotNull IPObject object);
}
