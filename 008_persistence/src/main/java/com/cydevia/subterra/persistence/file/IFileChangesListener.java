package com.cydevia.subterra.persistence.file;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

/**
 * Hears changes of files in the storage; the locations carry the revision of the change.
 */
public interface IFileChangesListener
{
    void resourceCreated(ILocation location);

    void resourceModified(ILocation location);

    void resourcesRemoved(Collection<ILocation> locations);

    void resourceMoved(ILocation oldLocation, ILocation newLocation);

    void resourceCopied(ILocation oldLocation, ILocation newLocation);
}
