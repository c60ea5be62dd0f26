package com.cydevia.platform.monitoring.internal.data;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value a monitoring action measured, as the results, their files and the alert mail show it: a title and
 * a readable content.
 */
public interface IResultData extends Serializable
{
    @NotNull
    String getResultTitle();

    /**
     * Replaces the title (e.g. to say that the measured resource runs low).
     */
    void setResultTitle(@NotNull String title);

    @NotNull
    String getResultContent();

    /**
     * @return this data if it holds a number, else null
     */
    @Nullable
    INumericResultData asNumericResultData();
}
