/*
 * Checks the location cache reached through the static LocationCacheContext methods. Without an
 * open context every read goes to the repository callback; while a context is open, repeated reads
 * are answered from the cache. A counting fake repository shows each callback hit, so every
 * expected count is the number of reads that missed the cache. The tests cover a folder listing
 * answering for its children, invalidation after a changed file or a deleted folder with notices
 * to registered listeners, and a cache kept in a caller's holder array that carries over between
 * contexts until it is invalidated.
 */
package com.cydevia.subterra.base.internal.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class LocationCacheContextTest
{
    private static final ILocation FOLDER = Location.getLocationWithRepository("default", "/a");
    private static final ILocation FILE = FOLDER.append("f.txt");

    /**
     * A repository holding folder /a with file /a/f.txt, counting the reads.
     */
    private static class Repository implements ILocationCacheCallback
    {
        /**
         * This counts every callback call, whatever the answer.
         */
        int reads;

        @Override
        public boolean exists(ILocation loc)
        {
            reads++;
            return loc.equals(FOLDER) || loc.equals(FILE);
        }

        @Override
        public boolean isFile(ILocation loc)
        {
            reads++;
            return loc.equals(FILE);
        }

        @Override
        public boolean isFolder(ILocation loc)
        {
            reads++;
            return loc.equals(FOLDER);
        }

        @Override
        public Collection<LocationWrapper> getSubLocations(ILocation loc)
        {
            reads++;
            return loc.equals(FOLDER) ? Collections.singletonList(new LocationWrapper(FILE, false, 1)) : null;
        }

        @Override
        public byte[] getContent(ILocation loc)
        {
            reads++;
            return loc.equals(FILE) ? new byte[] { 1 } : null;
        }

        @Override
        public long getLatestRevision(ILocation loc)
        {
            reads++;
            return 1;
        }
    }

    @Test
    void readsAreCachedOnlyWhileAContextIsOpen() throws Exception
    {
        Repository repo = new Repository();
        // No context is open, so both calls reach the repository and reads becomes 2.
        LocationCacheContext.exists(FILE, repo);
        LocationCacheContext.exists(FILE, repo);
        assertEquals(2, repo.reads);

        try (LocationCacheContext context = new LocationCacheContext(null, false))
        {
            assertTrue(LocationCacheContext.isInUse());
            LocationCacheContext.getContent(FILE, repo);
            LocationCacheContext.getContent(FILE, repo);
            // The second getContent is served from the cache: the 2 earlier reads plus one gives
            // 3.
            assertEquals(3, repo.reads);
        }
        assertFalse(LocationCacheContext.isInUse());
        // Once the context is closed its cache no longer answers, so this read counts again,
        // giving 4.
        LocationCacheContext.getContent(FILE, repo);
        assertEquals(4, repo.reads);
    }

    @Test
    void aListingAnswersForTheChildren() throws Exception
    {
        Repository repo = new Repository();
        try (LocationCacheContext context = new LocationCacheContext(null, false))
        {
            // The single listing read answers for the listed file and for a missing sibling, so
            // reads stays at 1 through the isFile and exists calls below.
            LocationCacheContext.getSubLocations(FOLDER, repo);
            assertTrue(LocationCacheContext.isKnownFile(FILE));
            assertTrue(LocationCacheContext.isKnownNotExisting(FOLDER.append("missing")));
            assertTrue(LocationCacheContext.isFile(FILE, repo));
            assertFalse(LocationCacheContext.exists(FOLDER.append("missing"), repo));
            assertEquals(1, repo.reads);
        }
    }

    @Test
    void invalidationDropsWhatTheChangeMakesStale() throws Exception
    {
        Repository repo = new Repository();
        List<ILocation> told = new ArrayList<>();
        LocationCacheContext.registerInvalidationListener((loc, modifiedOnly) -> told.add(loc));
        try (LocationCacheContext context = new LocationCacheContext(null, false))
        {
            LocationCacheContext.isFolder(FOLDER, repo);
            LocationCacheContext.getContent(FILE, repo);
            LocationCacheContext.getSubLocations(FOLDER, repo);
            assertEquals(3, repo.reads);

            // A content change drops the content and the parent's listing, not the folder's kind.
            LocationCacheContext.requestInvalidation(FILE, true);
            // This isFolder call is still a hit, so reads stays 3; the next content and listing
            // reads miss and add one each, giving 5.
            LocationCacheContext.isFolder(FOLDER, repo);
            assertEquals(3, repo.reads);
            LocationCacheContext.getContent(FILE, repo);
            LocationCacheContext.getSubLocations(FOLDER, repo);
            assertEquals(5, repo.reads);

            // Deleting the folder drops everything at and below it.
            LocationCacheContext.requestInvalidation(FOLDER, false);
            // Both the folder's kind and the file's content are read again: 5 plus 2 gives 7.
            LocationCacheContext.isFolder(FOLDER, repo);
            LocationCacheContext.getContent(FILE, repo);
            assertEquals(7, repo.reads);
        }
        // The comparison is by identity and ignores any other locations passed to the listener;
        // each of the two requested locations is reported once.
        assertEquals(2, told.stream().filter(l -> l == FILE || l == FOLDER).count());
    }

    @Test
    void aCacheInTheHolderOutlivesTheContextUntilInvalidated() throws Exception
    {
        Repository repo = new Repository();
        // The context stores its cache in holder[0] in place of the marker, which the cast below
        // relies on.
        Object[] holder = new Object[] { "marker" };
        try (LocationCacheContext context = new LocationCacheContext(holder, false))
        {
            LocationCacheContext.exists(FILE, repo);
        }
        try (LocationCacheContext context = new LocationCacheContext(holder, false))
        {
            LocationCacheContext.exists(FILE, repo);
            // The second context reuses the cache left in the holder, so the count stays at 1.
            assertEquals(1, repo.reads);
        }
        ((LocationCache) holder[0]).invalidate(null, false);
        try (LocationCacheContext context = new LocationCacheContext(holder, false))
        {
            LocationCacheContext.exists(FILE, repo);
            assertEquals(2, repo.reads);
        }
    }
}
