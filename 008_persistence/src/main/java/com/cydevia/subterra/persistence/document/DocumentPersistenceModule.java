/*
 * Routes object operations to the document storages it holds, picking for each URI the first
 * storage whose context matches the URI's context. Reads, creations and updates go one object at a
 * time in input order, while removals are first grouped by storage. Listeners are kept in the
 * module's own list and registered with every storage, including storages added later, so a
 * storage added after a listener still reports to it. The engine is used only by
 * internalCheckNewObjectId, to turn an object id into a URI.
 */
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps objects in the document storages of their contexts: each call goes to the storage of the
 * context the object's URI names. Listeners registered with the module hear every storage, also
 * those added later.
 */
public class DocumentPersistenceModule implements IDocumentPersistenceModule
{
    /**
     * Set by setPersistenceEngine; null until then, and internalCheckNewObjectId copes with that.
     */
    @Nullable
    private IPersistenceEngine engine;

    /**
     * Copy-on-write, so lookups and loops can run while storages are added or removed; the list
     * order decides which storage is used when two storages share a context.
     */
    @NotNull
    private final List<DocumentStorage> storages = new CopyOnWriteArrayList<>();

    /**
     * Every listener here is also registered with each storage in the storages list.
     */
    @NotNull
    private final List<IObjectPersistenceListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public IPersistenceEngine getPersistenceEngine()
    {
        return engine;
    }

    @Override
    public void setPersistenceEngine(IPersistenceEngine engine)
    {
        this.engine = engine;
    }

    @Override
    public boolean isManagingLocation(ILocation location)
    {
        // True when any storage watches a location the given one lies under.
        for (DocumentStorage storage : storages)
        {
            if (storage.isManagingLocation(location))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The storages are set up by their owner; nothing is left to do here.
     */
    @Override
    public void initModule(boolean cleanInit)
    {
    }

    /**
     * Each storage saves its object map as it changes; nothing is held only in memory.
     */
    @Override
    public void saveState()
    {
    }

    @Override
    public void dispose()
    {
        // Each storage stops listening, saves its object map and refuses further changes; the list
        // is then emptied, so afterwards the module manages no object and no location.
        for (DocumentStorage storage : storages)
        {
            storage.shutdownPermanently();
        }
        storages.clear();
    }

    @Override
    public void addDocumentStorage(@NotNull DocumentStorage storage)
    {
        // The module's listeners go onto the storage before it enters the list, so by the time
        // lookups can find it, it already reports to every module listener.
        for (IObjectPersistenceListener l : listeners)
        {
            storage.addObjectPersistenceListener(l);
        }
        storages.add(storage);
    }

    @Override
    public void removeDocumentStorage(@NotNull IDocumentStorage storage)
    {
        // Listeners are taken off only when the storage was actually held, and only a
        // DocumentStorage offers the method to remove them.
        if (storages.remove(storage) && storage instanceof DocumentStorage)
        {
            for (IObjectPersistenceListener l : listeners)
            {
                ((DocumentStorage) storage).removeObjectPersistenceListener(l);
            }
        }
    }

    @Override
    @NotNull
    public Collection<DocumentStorage> getDocumentStorages()
    {
        // A copy, so callers can loop over it while storages are added or removed.
        return new ArrayList<>(storages);
    }

    @Override
    @NotNull
    public Collection<DocumentStorage> getDocumentStorages(@NotNull IContextId contextId) throws UnknownContextException
    {
        // Several storages may serve one context, so every match is collected; an empty result
        // means the context is unknown to this module.
        List<DocumentStorage> result = new ArrayList<>();
        for (DocumentStorage storage : storages)
        {
            if (contextId.equals(storage.getContextId()))
            {
                result.add(storage);
            }
        }
        if (result.isEmpty())
        {
            throw new UnknownContextException("No document storage for the context " + contextId);
        }
        return result;
    }

    @Nullable
    private DocumentStorage findStorage(@NotNull SubterraURI uri)
    {
        // First match in list order; a storage matches by the context of the URI, whether or not
        // the object exists there.
        for (DocumentStorage storage : storages)
        {
            if (storage.isManagingObject(uri))
            {
                return storage;
            }
        }
        return null;
    }

    @NotNull
    private DocumentStorage getStorage(@NotNull SubterraURI uri) throws UnknownObjectException
    {
        DocumentStorage storage = findStorage(uri);
        if (storage == null)
        {
            throw new UnknownObjectException(uri);
        }
        return storage;
    }

    /**
     * Groups the URIs by storage, keeping their order within each storage.
     */
    @NotNull
    private Map<DocumentStorage, List<SubterraURI>> byStorage(@NotNull Collection<?> uris) throws UnknownObjectException
    {
        // The LinkedHashMap keeps storages in the order their first URI appears: URIs a1, b1, a2
        // with a1 and a2 in storage A give A with [a1, a2], then B with [b1].
        Map<DocumentStorage, List<SubterraURI>> result = new LinkedHashMap<>();
        for (Object o : uris)
        {
            SubterraURI uri = (SubterraURI) o;
            // An unknown URI fails the whole grouping, so removeObjects removes nothing when any
            // URI has no storage.
            result.computeIfAbsent(getStorage(uri), k -> new ArrayList<>()).add(uri);
        }
        return result;
    }

    @Override
    public Collection getObjects(Collection ids) throws UnknownObjectException, PersistenceException
    {
        // One storage call per URI keeps the result in input order; an unknown URI throws and no
        // partial result is returned.
        List<IDataObject> result = new ArrayList<>(ids.size());
        for (Object o : ids)
        {
            SubterraURI uri = (SubterraURI) o;
            result.addAll(getStorage(uri).getObjects(java.util.Collections.singletonList(uri)));
        }
        return result;
    }

    /**
     * New objects go to the storage of the context their (temporary) URI names.
     */
    @Override
    public Collection createObjects(Collection objs) throws UnknownObjectException, PersistenceException
    {
        List<SubterraURI> result = new ArrayList<>(objs.size());
        for (Object o : objs)
        {
            IDataObject dao = (IDataObject) o;
            // The URI is the only way to choose the storage, so it must be there even for a new
            // object.
            if (dao.getId() == null)
            {
                throw new PersistenceException("A new object needs a (temporary) URI naming its context");
            }
            // The storage returns the final URI, which takes the place of the temporary one in the
            // result.
            result.addAll(getStorage(dao.getId()).createObjects(java.util.Collections.singletonList(dao)));
        }
        return result;
    }

    @Override
    public void updateObjects(Collection objs) throws UnknownObjectException, PersistenceException
    {
        for (Object o : objs)
        {
            IDataObject dao = (IDataObject) o;
            // The storage is chosen by the object's own URI; an object whose context has no
            // storage fails with UnknownObjectException.
            getStorage(dao.getId()).updateObjects(java.util.Collections.singletonList(dao));
        }
    }

    @Override
    public void removeObjects(Collection ids) throws UnknownObjectException, PersistenceException
    {
        for (Map.Entry<DocumentStorage, List<SubterraURI>> e : byStorage(ids).entrySet())
        {
            e.getKey().removeObjects(e.getValue());
        }
    }

    @Override
    public boolean isManagingObject(SubterraURI uri)
    {
        return findStorage(uri) != null;
    }

    @Override
    public boolean isManagingObject(IDataObject obj)
    {
        // An object without id is managed by no storage.
        return obj.getId() != null && isManagingObject(obj.getId());
    }

    @Override
    public Collection getRevisionMetaObjects(SubterraURI uri) throws UnknownObjectException, PersistenceException
    {
        return getStorage(uri).getRevisionMetaObjects(uri);
    }

    /**
     * A new id is free when no storage of its context holds a document for it.
     */
    @Override
    public boolean internalCheckNewObjectId(@NotNull IObjectId id, boolean skipGaps)
    {
        // Without an engine no URI can be built, so every id counts as free.
        if (engine == null)
        {
            return true;
        }
        SubterraURI uri = engine.getObjectResolver().getSubterraURIForObjectId(id);
        DocumentStorage storage = findStorage(uri);
        if (storage == null)
        {
            // No storage serves the id's context, so no document can hold it.
            return true;
        }
        try
        {
            // A successful read means a document exists, or was written in the current
            // transaction; the id is taken.
            storage.getObjects(java.util.Collections.singletonList(uri));
            return false;
        }
        catch (UnknownObjectException e)
        {
            // The storage does not know the object, so the id is free.
            return true;
        }
        catch (PersistenceException e)
        {
            // Any other read failure counts the id as taken rather than risk handing it out twice.
            return false;
        }
    }

    @Override
    public void addObjectPersistenceListener(IObjectPersistenceListener l)
    {
        // Kept once in the module list; the storages also ignore a second add of the same
        // listener.
        if (!listeners.contains(l))
        {
            listeners.add(l);
        }
        for (DocumentStorage storage : storages)
        {
            storage.addObjectPersistenceListener(l);
        }
    }

    /**
     * The storages tell only the objects of their own context, so the URIs are not needed to pick
     * the storages; the listener hears every storage.
     */
    @Override
    public void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids)
    {
        addObjectPersistenceListener(l);
    }

    @Override
    public void removeObjectPersistenceListener(IObjectPersistenceListener l)
    {
        // Taken from the module list and from every storage, so storages added later no longer get
        // it either.
        listeners.remove(l);
        for (DocumentStorage storage : storages)
        {
            storage.removeObjectPersistenceListener(l);
        }
    }

    /**
     * Reports every object the storages know to the listener as created, in one batch at the
     * given revision.
     */
    @Override
    public void stuffObjectPersistenceListener(IObjectPersistenceListener l, String startRev)
    {
        for (DocumentStorage storage : storages)
        {
            // The known objects come from the storage's object map; each storage with objects
            // makes its own batch, all of them at startRev.
            List<SubterraURI> known = storage.getKnownObjects();
            if (!known.isEmpty())
            {
                // Locked the way the storages lock a listener when firing, so these batches never
                // interleave with a live revision's calls.
                synchronized (l)
                {
                    l.revisionStart(startRev);
                    l.objectsCreated(known);
                    l.revisionEnd(startRev);
                }
            }
        }
    }
}
