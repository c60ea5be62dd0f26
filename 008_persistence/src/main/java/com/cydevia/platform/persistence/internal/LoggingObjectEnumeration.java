/*
 * Adds timing of wrapObject to the logging enumeration wrapper, for delegates that also implement
 * IObjectEnumeration, using the area name the parent builds.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.IObjectEnumeration;

import org.jetbrains.annotations.NotNull;

public class LoggingObjectEnumeration extends LoggingEnumeration
        implements IObjectEnumeration
{
    /**
     * Same object as the parent's delegate, kept with its narrower type so wrapObject can be
     * forwarded without a cast.
     */
    @NotNull
    private final IObjectEnumeration delegate;

    public LoggingObjectEnumeration(@NotNull IObjectEnumeration delegate, @NotNull String factoryName)
    {
        super(delegate, factoryName);
        this.delegate = delegate;
    }

    @NotNull
    public IEnumOption wrapObject(@NotNull IPObject object)
    {
        try
        {
            TxLogger.began(this.areaName, "wrapObject");
            return this.delegate.wrapObject(object);
        }
        finally
        {
            TxLogger.ended(this.areaName, "wrapObject");
        }
    }
}
