package com.cydevia.platform.internal.service.repository.cache;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

/**
 * Cache for custom properties of the modified files
 * 
 */
public interface IPropertyCache {
    boolean contains(ILocation loc, String propName);

    /**
     * Setting a property also cancels an earlier removal of the same property.
     */
    void modify(ILocation loc, String propName, String content, boolean isFolder);

    void remove(ILocation loc, String propName, boolean isFolder);

    void clearAllFor(ILocation loc);

    String get(ILocation loc, String propName);

    Collection getModifiedKeys();

    Collection getRemovedKeys();

    boolean isEmpty();

    boolean hasChanges(ILocation loc);

    /**
     * @return collection of changed keys ({@link String}).
     */
    Collection getModifiedKeys(ILocation loc);

    /**
     * @return collection of removed keys ({@link String}).
     */
    Collection getRemovedKeys(ILocation loc);

    /**
     * Identifies a cached property by location and property name, and records whether the location
     * is a folder.
     */
    interface ICacheKey {
        ILocation location();

        String key();

        boolean isFolder();
    }
}
