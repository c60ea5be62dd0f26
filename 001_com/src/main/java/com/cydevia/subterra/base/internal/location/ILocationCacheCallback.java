package com.cydevia.subterra.base.internal.location;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads location facts from the repository on a cache miss of {@link LocationCacheContext}.
 */
public interface ILocationCacheCallback
{
    boolean exists(@NotNull ILocation loc) throws Exception;

    boolean isFile(@Nullable ILocation loc) throws Exception;

    boolean isFolder(@NotNull ILocation loc) throws Exception;

    /**
     * The children of a folder, or null when the folder does not exist.
     */
    @Nullable
    Collection<LocationWrapper> getSubLocations(@NotNull ILocation loc) throws Exception;

    /**
     * The content of a file, or null when the file does not exist.
     */
    @Nullable
    byte[] getContent(@NotNull ILocation loc) throws Exception;

    /**
     * The last changed revision of the location; a null location means the whole repository.
     */
    long getLatestRevision(@Nullable ILocation loc) throws Exception;
}
