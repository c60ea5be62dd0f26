/*
 * An immutable record of one DB event. Its three constructors give three shapes: a type with a
 * copied list of object URIs and an optional revision; a type with only a revision; and a type
 * with only the reindex flag. Fields that a constructor does not set are null or false.
 */
package com.cydevia.platform.persistence.internal.pe;

import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An event that occurred on DB.
 */
class Event {
    public enum EEventType {
        CREATED, MODIFIED, REMOVED, REVISION_START, REVISION_END, SET_REINDEX
    }

    public final EEventType type;
    public final List<SubterraURI> ids;
    public final String revision;
    public final boolean reindexEventsWillFollow;

    public Event(@NotNull EEventType type, @NotNull Collection<SubterraURI> ids, @Nullable String revision) {
        this.type = type;
        // Copied so that later changes to the caller's collection do not show in the event.
        this.ids = new ArrayList<SubterraURI>(ids);
        this.revision = revision;
        reindexEventsWillFollow = false;
    }
    
    public Event(@NotNull EEventType type, @Nullable String revision) {
        this.type = type;
        this.revision = revision;
        this.ids = null;
        reindexEventsWillFollow = false;
    }
    
    public Event(@NotNull EEventType type, boolean reindexEventsWillFollow) {
        this.type = type;
        this.reindexEventsWillFollow = reindexEventsWillFollow;
        this.ids = null;
        this.revision = null;
    }
}
