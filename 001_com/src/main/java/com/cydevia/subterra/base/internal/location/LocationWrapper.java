package com.cydevia.subterra.base.internal.location;

import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;

/**
 * One entry of a folder listing: the child location, whether it is a folder, and its last changed
 * revision.
 */
public final class LocationWrapper
{
    @NotNull
    public final ILocation loc;

    public final boolean isFolder;

    public final long revision;

    public LocationWrapper(@NotNull ILocation loc, boolean isFolder, long revision)
    {
        this.loc = loc;
        this.isFolder = isFolder;
        this.revision = revision;
    }

    @Override
    public String toString()
    {
        return (isFolder ? "folder " : "file ") + loc + " r" + revision;
    }
}
