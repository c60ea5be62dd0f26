package com.cydevia.platform.internal.service.repository.cache;

import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Cache for content of the modified files. if the file was not modified, hasn't the content in the cache.
 * 
 */
public interface IContentCache {
    /**
     * Holds content only for files that were modified; an unmodified file is not in the cache.
     */
    boolean contains(ILocation loc);

    void modify(ILocation loc, InputStream content) throws IOException;

    /**
     * Returns the location with the revision recorded when it was modified, or the location as
     * given.
     */
    @NotNull
    ILocation getLocationWithRevision(@NotNull ILocation loc);

    void remove(ILocation loc);

    InputStream get(ILocation loc);

    long getLength(ILocation loc);

    Collection<ILocation> getModifiedPaths();

    void moved(ILocation oldLoc, ILocation newLoc);
}
