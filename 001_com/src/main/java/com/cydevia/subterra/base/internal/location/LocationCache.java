package com.cydevia.subterra.base.internal.location;

import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Remembered repository facts per location (existence, kind, folder listing, content, last
 * changed revision). It may be shared by threads, so every access holds its lock.
 */
public final class LocationCache
{
    enum Kind
    {
        EXISTS, IS_FILE, IS_FOLDER, SUB_LOCATIONS, CONTENT, LATEST_REVISION
    }

    /**
     * What the cached facts tell about a location without asking the repository.
     */
    enum State
    {
        FILE, FOLDER, NOT_EXISTING, UNKNOWN
    }

    /**
     * Returned by {@link #get} for a location with no entry, since null is a valid cached value.
     */
    static final Object MISSING = new Object();

    private final Map<Kind, Map<ILocation, Object>> entries = new EnumMap<>(Kind.class);

    /**
     * Raised by every invalidation. A value read from the repository is stored only if no
     * invalidation happened while it was read, so a stale read never overwrites an invalidation.
     */
    private long generation;

    public LocationCache()
    {
        for (Kind kind : Kind.values())
        {
            entries.put(kind, new HashMap<>());
        }
    }

    synchronized long getGeneration()
    {
        return generation;
    }

    @Nullable
    synchronized Object get(@NotNull Kind kind, @NotNull ILocation loc)
    {
        Map<ILocation, Object> map = entries.get(kind);
        return map.containsKey(loc) ? map.get(loc) : MISSING;
    }

    synchronized void put(@NotNull Kind kind, @NotNull ILocation loc, @Nullable Object value, long readGeneration)
    {
        if (readGeneration == generation)
        {
            if (value instanceof Collection)
            {
                value = Collections.unmodifiableList(new ArrayList<>((Collection<?>) value));
            }
            entries.get(kind).put(loc, value);
        }
    }

    /**
     * A missing entry, a negative existence answer or a missing content count as not existing; a
     * location without revision is also judged by its parent's cached listing.
     */
    @NotNull
    synchronized State getState(@NotNull ILocation loc)
    {
        if (Boolean.FALSE.equals(get(Kind.EXISTS, loc)) || get(Kind.CONTENT, loc) == null)
        {
            return State.NOT_EXISTING;
        }
        if (Boolean.TRUE.equals(get(Kind.IS_FILE, loc)))
        {
            return State.FILE;
        }
        if (Boolean.TRUE.equals(get(Kind.IS_FOLDER, loc)))
        {
            return State.FOLDER;
        }
        ILocation parent = loc.hasRevision() ? null : loc.getParentLocation();
        if (parent != null)
        {
            Object listing = get(Kind.SUB_LOCATIONS, parent);
            if (listing == null)
            {
                return State.NOT_EXISTING;
            }
            if (listing != MISSING)
            {
                for (Object o : (Collection<?>) listing)
                {
                    LocationWrapper child = (LocationWrapper) o;
                    if (child.loc.equals(loc))
                    {
                        return child.isFolder ? State.FOLDER : State.FILE;
                    }
                }
                return State.NOT_EXISTING;
            }
        }
        return State.UNKNOWN;
    }

    /**
     * Forgets what a change at the location makes stale. A null location clears everything. The
     * last changed revisions are always dropped. A content change (modifiedOnly) drops the content
     * and the folder listings of the location and its ancestors; any other change drops every
     * entry of the location, of everything below it and of its ancestors.
     */
    public synchronized void invalidate(@Nullable ILocation loc, boolean modifiedOnly)
    {
        generation++;
        entries.get(Kind.LATEST_REVISION).clear();
        for (Map.Entry<Kind, Map<ILocation, Object>> e : entries.entrySet())
        {
            Kind kind = e.getKey();
            if (loc == null)
            {
                e.getValue().clear();
                continue;
            }
            boolean structure = kind == Kind.EXISTS || kind == Kind.IS_FILE || kind == Kind.IS_FOLDER;
            if (modifiedOnly && structure)
            {
                continue;
            }
            for (Iterator<ILocation> i = e.getValue().keySet().iterator(); i.hasNext();)
            {
                ILocation key = i.next();
                if (loc.hasRootLocation(key) || (!modifiedOnly && key.hasRootLocation(loc)))
                {
                    i.remove();
                }
            }
        }
    }
}
