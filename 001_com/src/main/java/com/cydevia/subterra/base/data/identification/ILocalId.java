package com.cydevia.subterra.base.data.identification;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies an object inside a context: prototype name, object name, an optional revision and an
 * optional container (the local id of the object that holds this one).
 */
public interface ILocalId extends Serializable
{
    @NotNull
    String getPrototypeName();

    @NotNull
    String getObjectName();

    @Nullable
    String getRevision();

    @Nullable
    ILocalId getContainerId();

    /**
     * True for the provisional id of an object that is not stored yet: its object name starts
     * with {@link LocalId#TEMPORARY_PREFIX}.
     */
    boolean isTemporary();

    /**
     * Returns an id that differs only by having no revision.
     */
    @NotNull
    ILocalId removeRevision();

    /**
     * Returns an id that differs only by the given revision.
     */
    @NotNull
    ILocalId setRevision(@Nullable String revision);
}
