/*
 * Keeps the changeable title shared by the result data types and joins it with the subclass's
 * content in toString. Subclasses supply only getResultContent and, for numbers,
 * INumericResultData.
 */
package com.cydevia.platform.monitoring.internal.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Result data with its title; numeric data implement {@link INumericResultData}.
 */
abstract class AbstractResultData implements IResultData
{
    private static final long serialVersionUID = 1L;

    @NotNull
    private String title;

    AbstractResultData(@NotNull String title)
    {
        this.title = title;
    }

    @Override
    @NotNull
    public String getResultTitle()
    {
        return title;
    }

    @Override
    public void setResultTitle(@NotNull String title)
    {
        this.title = title;
    }

    @Override
    @Nullable
    public INumericResultData asNumericResultData()
    {
        // Decided by the runtime type: e.g. ByteData returns itself, StringData returns null.
        return this instanceof INumericResultData ? (INumericResultData) this : null;
    }

    @Override
    public String toString()
    {
        return title + ": " + getResultContent();
    }
}
