/*
 * Listener variant that, besides the per-resource callbacks it inherits, can take a batch of
 * removed locations in one call.
 */
package com.cydevia.platform.internal.service.repository.listeners.job;

import com.cydevia.platform.service.repository.IFileChangesListener;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

public interface IInternalFileChangesListener extends IFileChangesListener {

    void resourcesRemoved(Collection<ILocation> locations);

}
