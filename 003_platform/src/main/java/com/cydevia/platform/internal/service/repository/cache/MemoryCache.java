/*
 * Holds the content of modified files as byte arrays in a HashMap keyed by location, and keeps
 * each location's revision in a second map. modify reads the whole stream into memory and stores
 * it under the location with its revision stripped. get and getLength serve from that copy and
 * throw a RuntimeException when the location is absent, so callers check contains first. moved
 * rekeys every entry under a moved folder to the new folder.
 */
package com.cydevia.platform.internal.service.repository.cache;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the content of the modified files in memory.
 * 
 */
public class MemoryCache implements IContentCache {
    /**
     * Content per location. modify stores keys with the revision removed.
     */
    private Map<ILocation, byte[]> theCache = new HashMap<ILocation, byte[]>();
    /**
     * Revision the location carried when it was last passed to modify. It may be null.
     * getLocationWithRevision reads it back.
     */
    private Map<ILocation, String> revisionsMap = new HashMap<ILocation, String>();

    public boolean contains(ILocation loc) {
        return theCache.containsKey(loc);
    }

    public void modify(ILocation loc, InputStream content) throws IOException {
        String revision = loc.getRevision();
        loc = loc.removeRevision();
        revisionsMap.put(loc, revision);
        // The stream is drained into one byte array here. Each get then wraps that same array in a
        // new stream, so the content can be read any number of times.
        byte[] byteContent = StreamUtils.suckStreamThenClose(content);
        theCache.put(loc, byteContent);
    }

    public void remove(ILocation loc) {
        theCache.remove(loc);
    }

    public InputStream get(ILocation loc) {
        byte content[] = theCache.get(loc);
        if (content == null) {
            throw new RuntimeException("the path is not in cache, path: " + loc);
        }
        // A fresh stream over the cached array is returned on each call, so repeated reads each
        // start at byte 0.
        return new ByteArrayInputStream(content);
    }

    @NotNull
    public ILocation getLocationWithRevision(@NotNull ILocation loc) {
        String revision = revisionsMap.get(loc);
        // With no recorded revision, the location is returned unchanged. This happens when it was
        // never modified or was modified through a location without a revision.
        if (revision != null) {
            loc = loc.setRevision(revision);
        }
        return loc;
    }

    public long getLength(ILocation loc) {
        byte content[] = theCache.get(loc);
        if (content == null) {
            throw new RuntimeException("the path is not in cache, path: " + loc);
        }
        return content.length;
    }

    public Collection getModifiedPaths() {
        // Builds a new list, so the caller may change it without affecting the cache.
        Collection modified = new ArrayList(theCache.size());
        for (Object element : theCache.entrySet()) {
            Map.Entry entry = (Map.Entry) element;
            ILocation loc = (ILocation) entry.getKey();
            modified.add(loc);
        }
        return modified;
    }

    public void moved(ILocation oldLoc, ILocation newLoc) {
        Set removed = new HashSet();
        Map moved = new HashMap();
        for (Object element : theCache.entrySet()) {
            Map.Entry e = (Map.Entry) element;
            ILocation key = (ILocation) e.getKey();
            // hasRootLocation selects the moved subtree, and the part below oldLoc is appended to
            // newLoc. For example, moving /a to /b turns key /a/x/f into /b/x/f, and keys outside
            // /a stay as they are.
            if (key.hasRootLocation(oldLoc)) {
                ILocation rel = key.getRelativeLocation(oldLoc);
                ILocation newKey = newLoc.append(rel);
                removed.add(key);
                moved.put(newKey, e.getValue());
            }
        }
        // Removals and insertions are collected during the loop and applied afterwards, because
        // changing the map while iterating its entry set would throw
        // ConcurrentModificationException. Removing first means a new key equal to an old one
        // still ends up holding the moved content.
        theCache.keySet().removeAll(removed);
        theCache.putAll(moved);
    }

}
