package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the listings of folders at past revisions, which never change, so that a reindex of history
 * lists each folder at each revision once. The listings are saved to "locations-history.cache" in
 * the work directory (system property "workDir") and read back when the file storage is set.
 */
public final class LocationsHistoryCache
{
    private static final Logger log = Logger.getLogger(LocationsHistoryCache.class);

    private static final String FILE_NAME = "locations-history.cache";

    private static final LocationsHistoryCache INSTANCE = new LocationsHistoryCache();

    @NotNull
    private final Map<ILocation, List<ILocation>> listings = new HashMap<>();

    @Nullable
    private IFileStorage fileStorage;

    private LocationsHistoryCache()
    {
    }

    @NotNull
    public static LocationsHistoryCache getInstance()
    {
        return INSTANCE;
    }

    /**
     * Sets the storage the listings are read from and loads the saved listings.
     */
    public synchronized void setFileStorage(@NotNull IFileStorage fileStorage)
    {
        this.fileStorage = fileStorage;
        load();
    }

    /**
     * @param location a folder with a revision
     * @return the direct sub-locations of the folder at that revision, or null when the location has
     *         no revision or cannot be listed
     */
    @Nullable
    public Collection<ILocation> getSubLocations(@NotNull ILocation location)
    {
        if (!location.hasRevision())
        {
            return null;
        }
        IFileStorage storage;
        synchronized (this)
        {
            List<ILocation> cached = listings.get(location);
            if (cached != null)
            {
                return Collections.unmodifiableList(cached);
            }
            storage = fileStorage;
        }
        if (storage == null)
        {
            return null;
        }
        try
        {
            List<ILocation> listing = new ArrayList<>();
            for (Object sub : storage.getSubLocations(location, false, false))
            {
                listing.add((ILocation) sub);
            }
            synchronized (this)
            {
                listings.put(location, listing);
            }
            return Collections.unmodifiableList(listing);
        }
        catch (PersistenceException e)
        {
            log.debug("Cannot list " + location, e);
            return null;
        }
    }

    /**
     * Writes the listings to the work directory: one line per folder, the folder first, then its
     * sub-locations, tab separated.
     */
    public synchronized void save()
    {
        File file = getFile();
        file.getParentFile().mkdirs();
        try (BufferedWriter out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
        {
            for (Map.Entry<ILocation, List<ILocation>> e : listings.entrySet())
            {
                out.write(e.getKey().serialize());
                for (ILocation sub : e.getValue())
                {
                    out.write('\t');
                    out.write(sub.serialize());
                }
                out.newLine();
            }
        }
        catch (IOException e)
        {
            log.error("Cannot save the locations history cache to " + file, e);
        }
    }

    private void load()
    {
        File file = getFile();
        if (!file.isFile())
        {
            return;
        }
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                String[] parts = line.split("\t");
                List<ILocation> listing = new ArrayList<>(parts.length - 1);
                for (int i = 1; i < parts.length; i++)
                {
                    listing.add(Location.deserializeLocation(parts[i]));
                }
                listings.put(Location.deserializeLocation(parts[0]), listing);
            }
        }
        catch (Exception e)
        {
            log.warn("Cannot read the locations history cache " + file + ", it is built again", e);
            listings.clear();
        }
    }

    @NotNull
    private static File getFile()
    {
        return new File(System.getProperty("workDir", "."), FILE_NAME);
    }
}
