/*
 * Records which locations are known to exist, with add, query and removal.
 */
package com.cydevia.platform.internal.service.repository.cache;

import com.cydevia.subterra.base.location.ILocation;

public interface IExistCache {
    boolean contains(ILocation loc);

    void cache(ILocation loc);

    void remove(ILocation loc);
}
