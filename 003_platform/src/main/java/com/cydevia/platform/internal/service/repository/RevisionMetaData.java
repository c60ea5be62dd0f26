package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.service.repository.IRevisionMetaData;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Meta data of one repository revision, equal by revision name and ordered by revision number. Its
 * static methods are the front of the shared {@link RevisionMetadataCache}.
 */
public class RevisionMetaData implements IRevisionMetaData, Serializable, Comparable<RevisionMetaData>
{
    private static final long serialVersionUID = 1L;

    private static final RevisionMetadataCache cache = new RevisionMetadataCache();

    private final String name;
    private final String author;
    private final String description;
    private final Date date;

    public RevisionMetaData(String name, String author, String description, Date date)
    {
        this.name = name;
        this.author = author;
        this.description = description;
        this.date = date;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getAuthor()
    {
        return author;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public Date getDate()
    {
        return date;
    }

    /**
     * Compares the revision names as numbers, so "9" comes before "10".
     */
    @Override
    public int compareTo(RevisionMetaData other)
    {
        return Long.compare(Long.parseLong(name), Long.parseLong(other.name));
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof RevisionMetaData && Objects.equals(name, ((RevisionMetaData) o).name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }

    @Override
    public String toString()
    {
        return "revision " + name + " (" + author + ", " + date + ")";
    }

    /**
     * Caches the meta data of one revision. Its location changes stay unknown, so range queries
     * do not answer from it until the changes are put too.
     */
    public static void putToCache(String repositoryName, IRevisionMetaData revMeta)
    {
        if (revMeta != null)
        {
            cache.putChanges(repositoryName, Collections.singletonMap(toPlain(revMeta), null));
        }
    }

    /**
     * Caches the revisions of a driver's meta data list. Extended entries may describe only some
     * of a revision's changes, so only their revision part is cached.
     */
    public static void putToCache(String repositoryName, List revMetas)
    {
        final Map changes = new LinkedHashMap();
        for (Iterator i = revMetas.iterator(); i.hasNext();)
        {
            changes.put(toPlain((IRevisionMetaData) i.next()), null);
        }
        cache.putChanges(repositoryName, changes);
    }

    /**
     * Caches complete changes: each revision meta data mapped to the collection of its location
     * changes.
     */
    public static void putToCache(String repositoryName, Map changes)
    {
        cache.putChanges(repositoryName, changes);
    }

    /**
     * @return the cached meta data of the revision, or null if it is not cached.
     */
    public static IRevisionMetaData getFromCache(String repositoryName, String revision)
    {
        return cache.getMetadata(repositoryName, revision);
    }

    /**
     * @return the cached changes between the two states under the given locations, or null unless
     *         every revision of the range is cached with its location changes.
     */
    public static Map getChangesFromCache(String repositoryName, Collection locations, String startRepState, String endRepState)
    {
        return cache.getChanges(repositoryName, locations, startRepState, endRepState);
    }

    private static RevisionMetaData toPlain(IRevisionMetaData revMeta)
    {
        if (revMeta instanceof RevisionMetaData)
        {
            return (RevisionMetaData) revMeta;
        }
        return new RevisionMetaData(revMeta.getName(), revMeta.getAuthor(), revMeta.getDescription(), revMeta.getDate());
    }
}
