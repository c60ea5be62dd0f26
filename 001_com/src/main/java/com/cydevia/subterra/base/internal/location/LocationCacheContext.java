package com.cydevia.subterra.base.internal.location;

import com.cydevia.subterra.base.internal.location.LocationCache.Kind;
import com.cydevia.subterra.base.internal.location.LocationCache.State;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * While open, lets the repository reads of the current thread go through a {@link LocationCache}
 * instead of asking the repository each time. Contexts nest; closing one restores the enclosing
 * one. Without an open context every read goes straight to the callback.
 */
public final class LocationCacheContext implements AutoCloseable
{
    /**
     * Told about every invalidation request, so holders of shared caches can invalidate them.
     */
    public interface IInvalidationListener
    {
        void invalidate(@Nullable ILocation loc, boolean modifiedOnly);
    }

    private static final ThreadLocal<LocationCacheContext> current = new ThreadLocal<>();

    private static final List<IInvalidationListener> listeners = new CopyOnWriteArrayList<>();

    @Nullable
    private final LocationCacheContext enclosing;

    @NotNull
    private final LocationCache cache;

    /**
     * The cache comes from the first slot of cacheRef: a LocationCache found there is shared,
     * anything else (empty or a marker) is replaced by a new cache stored in the slot. With a null
     * cacheRef the enclosing context's cache is used, or a new private one when there is none or
     * isolated is true.
     */
    public LocationCacheContext(@Nullable Object[] cacheRef, boolean isolated)
    {
        enclosing = current.get();
        if (cacheRef != null && cacheRef.length > 0)
        {
            synchronized (cacheRef)
            {
                if (!(cacheRef[0] instanceof LocationCache))
                {
                    cacheRef[0] = new LocationCache();
                }
                cache = (LocationCache) cacheRef[0];
            }
        }
        else if (enclosing != null && !isolated)
        {
            cache = enclosing.cache;
        }
        else
        {
            cache = new LocationCache();
        }
        current.set(this);
    }

    @Override
    public void close()
    {
        if (current.get() == this)
        {
            if (enclosing == null)
            {
                current.remove();
            }
            else
            {
                current.set(enclosing);
            }
        }
    }

    public static boolean isInUse()
    {
        return current.get() != null;
    }

    public static void registerInvalidationListener(@NotNull IInvalidationListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Called after a change at the location: invalidates the caches of the contexts open on this
     * thread and tells the registered listeners.
     */
    public static void requestInvalidation(@Nullable ILocation loc, boolean modifiedOnly)
    {
        LocationCache last = null;
        for (LocationCacheContext c = current.get(); c != null; c = c.enclosing)
        {
            if (c.cache != last)
            {
                c.cache.invalidate(loc, modifiedOnly);
                last = c.cache;
            }
        }
        for (IInvalidationListener listener : listeners)
        {
            listener.invalidate(loc, modifiedOnly);
        }
    }

    public static boolean exists(@NotNull ILocation loc, @NotNull ILocationCacheCallback callback) throws Exception
    {
        State state = getState(loc);
        if (state == State.UNKNOWN)
        {
            return (Boolean) read(Kind.EXISTS, loc, () -> callback.exists(loc));
        }
        return state != State.NOT_EXISTING;
    }

    public static boolean isFile(@Nullable ILocation loc, @NotNull ILocationCacheCallback callback) throws Exception
    {
        State state = loc == null ? State.UNKNOWN : getState(loc);
        if (state == State.UNKNOWN)
        {
            return (Boolean) read(Kind.IS_FILE, loc, () -> callback.isFile(loc));
        }
        return state == State.FILE;
    }

    public static boolean isFolder(@NotNull ILocation loc, @NotNull ILocationCacheCallback callback) throws Exception
    {
        State state = getState(loc);
        if (state == State.UNKNOWN)
        {
            return (Boolean) read(Kind.IS_FOLDER, loc, () -> callback.isFolder(loc));
        }
        return state == State.FOLDER;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static Collection<LocationWrapper> getSubLocations(@NotNull ILocation loc, @NotNull ILocationCacheCallback callback) throws Exception
    {
        return (Collection<LocationWrapper>) read(Kind.SUB_LOCATIONS, loc, () -> callback.getSubLocations(loc));
    }

    @Nullable
    public static byte[] getContent(@NotNull ILocation loc, @NotNull ILocationCacheCallback callback) throws Exception
    {
        return (byte[]) read(Kind.CONTENT, loc, () -> callback.getContent(loc));
    }

    /**
     * A null location (the whole repository) is not cached, since it names no repository.
     */
    public static long getLatestRevision(@Nullable ILocation loc, @NotNull ILocationCacheCallback callback) throws Exception
    {
        return (Long) read(Kind.LATEST_REVISION, loc, () -> callback.getLatestRevision(loc));
    }

    /**
     * True when the open context already knows the location is a file.
     */
    public static boolean isKnownFile(@NotNull ILocation loc)
    {
        return getState(loc) == State.FILE;
    }

    /**
     * True when the open context already knows the location does not exist.
     */
    public static boolean isKnownNotExisting(@NotNull ILocation loc)
    {
        return getState(loc) == State.NOT_EXISTING;
    }

    @NotNull
    private static State getState(@NotNull ILocation loc)
    {
        LocationCacheContext context = current.get();
        return context == null ? State.UNKNOWN : context.cache.getState(loc);
    }

    /**
     * The cached value, or the callback's answer, which is then cached. Nothing is cached when the
     * callback throws.
     */
    @Nullable
    private static Object read(@NotNull Kind kind, @Nullable ILocation loc, @NotNull Callable<Object> reader) throws Exception
    {
        LocationCacheContext context = current.get();
        if (context == null || loc == null)
        {
            return reader.call();
        }
        LocationCache cache = context.cache;
        Object value = cache.get(kind, loc);
        if (value == LocationCache.MISSING)
        {
            long generation = cache.getGeneration();
            value = reader.call();
            cache.put(kind, loc, value, generation);
        }
        return value;
    }
}
