/*
 * Creates collection model objects. A fluent properties builder assembles project, repository,
 * branch and location into RtFileProperties. file then pairs those properties with a supplier that
 * yields the content stream.
 */
package com.siemens.cydevia.rt.collectors.api;

import com.cydevia.subterra.base.location.ILocation;
import com.siemens.cydevia.rt.collectors.api.model.RtFile;
import com.siemens.cydevia.rt.collectors.api.model.RtFileProperties;

import java.io.InputStream;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public interface RtCollectionModelFactory
{
    /**
     * Content is passed as a Supplier of InputStream, not as an already opened stream.
     */
    @NotNull
    RtFile file(@NotNull RtFileProperties rtFileProperties, @NotNull Supplier<InputStream> contentSupplier);

    @NotNull
    RtFilePropertiesBuilder fileProperties();

    interface RtFilePropertiesBuilder
    {
        @NotNull
        RtFilePropertiesBuilder projectId(@NotNull String projectId);

        @NotNull
        RtFilePropertiesBuilder repositoryId(@NotNull String repositoryId);

        @NotNull
        RtFilePropertiesBuilder branch(@NotNull String branch);

        @NotNull
        RtFilePropertiesBuilder location(@NotNull ILocation location);

        /**
         * May throw IllegalArgumentException. The resulting RtFileProperties exposes all four
         * values set above as non-null.
         */
        @NotNull
        RtFileProperties build() throws IllegalArgumentException;
    }
}
