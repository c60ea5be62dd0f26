/*
 * Adds a variant of each change callback that also takes the revision of the change, which may be
 * null, alongside the inherited callbacks that take only the ids.
 */
package com.cydevia.subterra.persistence;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A listener that is also told the revision of each change.
 */
public interface IObjectPersistenceListenerEx extends IObjectPersistenceListener
{
    void objectsCreated(@NotNull Collection ids, @Nullable String revision);

    void objectsModified(@NotNull Collection ids, @Nullable String revision);

    void objectsRemoved(@NotNull Collection ids, @Nullable String revision);

    void objectsNotAccessible(@NotNull Collection ids, @Nullable String revision);
}
