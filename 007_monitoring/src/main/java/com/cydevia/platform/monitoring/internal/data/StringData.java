/*
 * Result data whose content is a fixed text set at construction; it does not implement
 * INumericResultData, so asNumericResultData returns null for it.
 */
package com.cydevia.platform.monitoring.internal.data;

import org.jetbrains.annotations.NotNull;

/**
 * Result data given as text (e.g. the JVM version).
 */
public class StringData extends AbstractResultData
{
    private static final long serialVersionUID = 1L;

    @NotNull
    private final String content;

    public StringData(@NotNull String content, @NotNull String title)
    {
        super(title);
        this.content = content;
    }

    @Override
    @NotNull
    public String getResultContent()
    {
        return content;
    }
}
