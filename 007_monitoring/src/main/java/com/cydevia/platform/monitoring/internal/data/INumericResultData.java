package com.cydevia.platform.monitoring.internal.data;

import org.jetbrains.annotations.NotNull;

/**
 * Result data that holds a number, so that a series of them can predict when a limit will be reached.
 */
public interface INumericResultData extends IResultData
{
    @NotNull
    Number getValue();
}
