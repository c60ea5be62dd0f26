/*
 * Decorates an enum object factory so that every enumeration it hands out reports timing to
 * TxLogger, while the name and optional field name pass straight through. Object enumerations are
 * wrapped in LoggingObjectEnumeration, so callers that test for IObjectEnumeration still get one.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.IEnumObjectFactory;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.spi.IObjectEnumeration;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;

public class LoggingEnumObjectFactory
        implements IEnumObjectFactory
{
    @NotNull
    private final IEnumObjectFactory delegate;

    public LoggingEnumObjectFactory(@NotNull IEnumObjectFactory delegate)
    {
        this.delegate = delegate;
    }

    public IEnumeration getEnumeration(String enumId, IContextId contextId)
    {
        String factoryName = getName();
        // A null or blank factory name falls back to the enum id, so id "priority" yields the log
        // area "ObjectEnum priority".
        if ((factoryName == null) || (factoryName.trim().isEmpty()))
        {
            factoryName = enumId;
        }
        IEnumeration enumeration = this.delegate.getEnumeration(enumId, contextId);
        if ((enumeration instanceof IObjectEnumeration))
        {
            return new LoggingObjectEnumeration((IObjectEnumeration) enumeration, factoryName);
        }
        return new LoggingEnumeration(enumeration, factoryName);
    }

    public String getName()
    {
        return this.delegate.getName();
    }

    public String getOptionalFieldName()
    {
        return this.delegate.getOptionalFieldName();
    }
}
