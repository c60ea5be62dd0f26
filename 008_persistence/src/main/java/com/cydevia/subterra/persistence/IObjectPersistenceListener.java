package com.cydevia.subterra.persistence;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * Hears the changes of persisted objects. The changes of one revision come between
 * revisionStart and revisionEnd (revision null when unknown); setReindex(true) announces that the
 * events up to setReindex(false) replay existing objects rather than new changes. The collections
 * hold the SubterraURIs of the objects.
 */
public interface IObjectPersistenceListener
{
    void objectsCreated(Collection ids);

    void objectsModified(Collection ids);

    void objectsRemoved(Collection ids);

    /**
     * The objects still exist but can no longer be read (e.g. their document became unreadable).
     */
    void objectsNotAccessible(Collection ids);

    void revisionStart(@Nullable String revision);

    void revisionEnd(@Nullable String revision);

    void setReindex(boolean reindexEventsWillFollow);
}
