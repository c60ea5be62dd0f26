/*
 * Decorator that brackets each call on an enumeration with TxLogger.began and TxLogger.ended under
 * one area name, forwarding arguments and results unchanged. Because ended sits in a finally
 * block, every began is matched even when the delegate throws. Option wrapping is logged as
 * "wrapOption" and available-option queries as "available". getAllOptions and getDefaultOption are
 * both logged as "all", and getControlKey is forwarded without logging.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LoggingEnumeration
        implements IEnumeration
{
    /**
     * Held privately; the subclass keeps its own typed reference to the same object.
     */
    @NotNull
    private final IEnumeration delegate;
    /**
     * Protected so LoggingObjectEnumeration logs under the same area; built as "ObjectEnum " plus
     * the factory name, for example "ObjectEnum priority".
     */
    @NotNull
    protected final String areaName;

    public LoggingEnumeration(@NotNull IEnumeration delegate, @NotNull String factoryName)
    {
        this.delegate = delegate;
        this.areaName = new StringBuilder("ObjectEnum ").append(factoryName).toString();
    }

    public IEnumOption wrapOption(String optionId)
    {
        try
        {
            // began is called inside the try, so ended still runs if began itself throws.
            TxLogger.began(this.areaName, "wrapOption");
            return this.delegate.wrapOption(optionId);
        }
        finally
        {
            TxLogger.ended(this.areaName, "wrapOption");
        }
    }

    public IEnumOption wrapOption(String optionId, Object controlValue)
    {
        try
        {
            TxLogger.began(this.areaName, "wrapOption");
            return this.delegate.wrapOption(optionId, controlValue);
        }
        finally
        {
            TxLogger.ended(this.areaName, "wrapOption");
        }
    }

    public IEnumOption wrapOption(String optionId, IPObject pobject)
    {
        try
        {
            TxLogger.began(this.areaName, "wrapOption");
            return this.delegate.wrapOption(optionId, pobject);
        }
        finally
        {
            TxLogger.ended(this.areaName, "wrapOption");
        }
    }

    public List getAvailableOptions(Object controlValue)
    {
        try
        {
            TxLogger.began(this.areaName, "available");
            return this.delegate.getAvailableOptions(controlValue);
        }
        finally
        {
            TxLogger.ended(this.areaName, "available");
        }
    }

    public List getAvailableOptions(Object controlValue, IEnumOption currentValue)
    {
        try
        {
            TxLogger.began(this.areaName, "available");
            return this.delegate.getAvailableOptions(controlValue, currentValue);
        }
        finally
        {
            TxLogger.ended(this.areaName, "available");
        }
    }

    public String getControlKey()
    {
        return this.delegate.getControlKey();
    }

    public List getAllOptions()
    {
        try
        {
            TxLogger.began(this.areaName, "all");
            return this.delegate.getAllOptions();
        }
        finally
        {
            TxLogger.ended(this.areaName, "all");
        }
    }

    /**
     * Timed under the same "all" label as getAllOptions, so log entries for the two calls share
     * one name.
     */
    public IEnumOption getDefaultOption(Object controlValue)
    {
        try
        {
            TxLogger.began(this.areaName, "all");
            return this.delegate.getDefaultOption(controlValue);
        }
        finally
        {
            TxLogger.ended(this.areaName, "all");
        }
    }
}
