/*
 * Central object service. It is configured through setters and forwards each object call to the
 * first module that claims the object's URI. On the way it adds derived field values to objects
 * read and strips them from objects written. Batches are split per module by byModule, each module
 * gets one call with its share, and results are put back in the caller's order. Listeners and
 * modules may be registered in either order, since each side forwards to what the other already
 * holds. The derived-field methods merge the answers of every contributor.
 */
package com.cydevia.subterra.persistence.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.IDerivedFieldsContributor;
import com.cydevia.subterra.persistence.IDerivedFieldsProvider;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IObjectPersistenceModule;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.IPersistenceModule;
import com.cydevia.subterra.persistence.ITransactionProvider;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;
import com.cydevia.subterra.persistence.reference.impl.DelegatingReferenceResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The persistence engine: holds the modules and the adapters they work with, routes each object
 * call to the module that manages the object (the document module last, as it claims every object
 * of a context that has a storage), and resolves object and prototype URIs as an
 * {@link ObjectResolver}. Objects read get the values of their derived fields, which are never
 * written back.
 */
public class PersistenceEngine extends ObjectResolver implements IPersistenceEngine, IDerivedFieldsProvider
{
    /**
     * Copy-on-write lists let routing and listener loops run while modules, listeners or
     * contributors are added; each loop sees a snapshot.
     */
    @NotNull
    private final List<IPersistenceModule> modules = new CopyOnWriteArrayList<>();
    @NotNull
    private final List<IObjectPersistenceListener> listeners = new CopyOnWriteArrayList<>();
    @NotNull
    private final List<IDerivedFieldsContributor> derivedFieldsContributors = new CopyOnWriteArrayList<>();

    /**
     * Adapters set by the setters below and returned unchanged by the getters; nothing here checks
     * that they were set.
     */
    private IFileStorage fileStorage;
    private IContextManager contextManager;
    private ITransactionProvider transactionProvider;
    private IDataPrototypeProvider dataPrototypeProvider;
    private ICustomFieldsProvider customFieldsProvider;
    /**
     * Stays null until set or first requested; getReferenceResolver then fills in a default.
     */
    @Nullable
    private IReferenceResolver referenceResolver;

    public void setFileStorage(IFileStorage fileStorage)
    {
        this.fileStorage = fileStorage;
    }

    public void setContextManager(IContextManager contextManager)
    {
        this.contextManager = contextManager;
    }

    public void setTransactionProvider(ITransactionProvider transactionProvider)
    {
        this.transactionProvider = transactionProvider;
    }

    public void setDataPrototypeProvider(IDataPrototypeProvider dataPrototypeProvider)
    {
        this.dataPrototypeProvider = dataPrototypeProvider;
    }

    public void setCustomFieldsProvider(ICustomFieldsProvider customFieldsProvider)
    {
        this.customFieldsProvider = customFieldsProvider;
    }

    /**
     * Sets the resolver of references in documents; without one, references are stored relative to
     * the context of the object that holds them.
     */
    public void setReferenceResolver(IReferenceResolver referenceResolver)
    {
        this.referenceResolver = referenceResolver;
    }

    /**
     * Adds the modules; each gets this engine and the listeners registered so far.
     */
    public void setPersistenceModules(List<? extends IPersistenceModule> newModules)
    {
        // A listener added before its module is forwarded here; one added later reaches the module
        // through addObjectPersistenceListener. Both orders therefore end with the same
        // registrations. Modules are appended, so a second call adds to the first list.
        for (IPersistenceModule module : newModules)
        {
            module.setPersistenceEngine(this);
            if (module instanceof IObjectPersistenceModule)
            {
                for (IObjectPersistenceListener l : listeners)
                {
                    ((IObjectPersistenceModule) module).addObjectPersistenceListener(l);
                }
            }
            modules.add(module);
        }
    }

    /**
     * Appended after earlier contributors. Their order decides which value wins when two supply
     * the same derived field; see getDerivedFields.
     */
    public void setDerivedFieldsContributors(List<? extends IDerivedFieldsContributor> contributors)
    {
        derivedFieldsContributors.addAll(contributors);
    }

    /**
     * A read-only view over the live list, so it also shows modules added later.
     */
    @Override
    public Collection<IPersistenceModule> getPersistenceModules()
    {
        return Collections.unmodifiableList(modules);
    }

    @Override
    public IContextManager getContextManager()
    {
        return contextManager;
    }

    @Override
    public IObjectResolver getObjectResolver()
    {
        return this;
    }

    @Override
    public IDataPrototypeProvider getDataPrototypeProvider()
    {
        return dataPrototypeProvider;
    }

    @Override
    public ICustomFieldsProvider getCustomFieldsProvider()
    {
        return customFieldsProvider;
    }

    @Override
    public IDerivedFieldsProvider getDerivedFieldsProvider()
    {
        return this;
    }

    @Override
    public IFileStorage getFileStorage()
    {
        return fileStorage;
    }

    @Override
    public ITransactionProvider getTransactionProvider()
    {
        return transactionProvider;
    }

    @Override
    public synchronized IReferenceResolver getReferenceResolver()
    {
        // Built once under the lock, with this engine and an empty map, so concurrent first calls
        // share one instance.
        if (referenceResolver == null)
        {
            referenceResolver = new DelegatingReferenceResolver(this, Collections.<String, IReferenceResolver>emptyMap());
        }
        return referenceResolver;
    }

    @Override
    public void initModule(boolean cleanInit) throws PersistenceException
    {
        // Modules are initialised in registration order. The first exception stops the loop and
        // leaves later modules uninitialised.
        for (IPersistenceModule module : modules)
        {
            module.initModule(cleanInit);
        }
    }

    // ------------------------------------------------------------------ routing

    /**
     * The object modules, the document modules last.
     */
    @NotNull
    private List<IObjectPersistenceModule> getObjectModules()
    {
        // Rebuilt from the live list on every call; within each group, modules keep registration
        // order. A module that is a document module goes to the last group even if it is also an
        // object module.
        List<IObjectPersistenceModule> result = new ArrayList<>();
        List<IObjectPersistenceModule> documentModules = new ArrayList<>();
        for (IPersistenceModule module : modules)
        {
            if (module instanceof IDocumentPersistenceModule)
            {
                documentModules.add((IObjectPersistenceModule) module);
            }
            else if (module instanceof IObjectPersistenceModule)
            {
                result.add((IObjectPersistenceModule) module);
            }
        }
        result.addAll(documentModules);
        return result;
    }

    @NotNull
    private IObjectPersistenceModule getModule(@NotNull SubterraURI uri) throws UnknownObjectException
    {
        // The first module that claims the URI wins. If none claims it, UnknownObjectException
        // carries the URI.
        for (IObjectPersistenceModule module : getObjectModules())
        {
            if (module.isManagingObject(uri))
            {
                return module;
            }
        }
        throw new UnknownObjectException(uri);
    }

    @NotNull
    private Map<IObjectPersistenceModule, List<Object>> byModule(@NotNull Collection<?> items, boolean daos) throws UnknownObjectException
    {
        // LinkedHashMap keeps modules in the order their first item appears, and each list keeps
        // its items' relative order. For example, items routed to A, B, A become A: first and
        // third, B: second. With daos true, an object without an id fails here, so objects passed
        // to createObjects must already carry a URI some module claims.
        Map<IObjectPersistenceModule, List<Object>> result = new LinkedHashMap<>();
        for (Object item : items)
        {
            SubterraURI uri = daos ? ((IDataObject) item).getId() : (SubterraURI) item;
            if (uri == null)
            {
                throw new UnknownObjectException(item);
            }
            result.computeIfAbsent(getModule(uri), k -> new ArrayList<>()).add(item);
        }
        return result;
    }

    /**
     * @return the objects in the order of the URIs; URIs whose module skipped them are left out
     */
    @Override
    public Collection getObjects(Collection uris) throws UnknownObjectException, PersistenceException
    {
        // Keyed by each returned object's own id, so it matches a requested URI only when the two
        // URIs are equal.
        Map<SubterraURI, IDataObject> found = new HashMap<>();
        for (Map.Entry<IObjectPersistenceModule, List<Object>> e : byModule(uris, false).entrySet())
        {
            for (Object o : e.getKey().getObjects(e.getValue()))
            {
                IDataObject dao = (IDataObject) o;
                // Derived values are filled in before the object reaches the caller.
                addDerivedFields(dao);
                found.put(dao.getId(), dao);
            }
        }
        List<IDataObject> result = new ArrayList<>(uris.size());
        // Rebuilt in request order; a URI for which no object came back is left out rather than
        // mapped to null.
        for (Object uri : uris)
        {
            IDataObject dao = found.get(uri);
            if (dao != null)
            {
                result.add(dao);
            }
        }
        return result;
    }

    private void addDerivedFields(@NotNull IDataObject dao)
    {
        // There is nothing to add without contributors or an id. An id that is not an objects URI
        // makes getObjectIdForSubterraURI throw IllegalArgumentException.
        if (derivedFieldsContributors.isEmpty() || dao.getId() == null)
        {
            return;
        }
        Map<String, Object> fields = getDerivedFields(getObjectIdForSubterraURI(dao.getId()), dao);
        for (Map.Entry<String, Object> e : fields.entrySet())
        {
            // Written into the returned object itself, over any stored value under the same key.
            dao.setValue(e.getKey(), e.getValue());
        }
    }

    /**
     * @return copies of the objects without their derived fields, which are not stored
     */
    @NotNull
    private List<Object> withoutDerivedFields(@NotNull Collection<?> daos)
    {
        List<Object> result = new ArrayList<>(daos.size());
        for (Object o : daos)
        {
            IDataObject dao = (IDataObject) o;
            // Uses the same id rule as addDerivedFields; with no contributors or no id, nothing is
            // stripped.
            Set<String> derived = dao.getId() != null && !derivedFieldsContributors.isEmpty()
                    ? getDerivedFieldIds(getObjectIdForSubterraURI(dao.getId()), dao) : Collections.<String>emptySet();
            if (derived.isEmpty())
            {
                // With no derived fields, the caller's object goes to the module as is.
                result.add(dao);
            }
            else
            {
                // Clones so the caller's object keeps its derived values. The keys are set to null
                // rather than removed, and DocumentFormat.write leaves null values out of a
                // document.
                IDataObject copy = DataObjectUtils.cloneDataObject(dao);
                for (String key : derived)
                {
                    copy.setValue(key, null);
                }
                result.add(copy);
            }
        }
        return result;
    }

    @Override
    public Collection createObjects(Collection daos) throws UnknownObjectException, PersistenceException
    {
        // Keyed by the caller's objects, not by the copies withoutDerivedFields may hand to the
        // module.
        Map<Object, SubterraURI> created = new HashMap<>();
        for (Map.Entry<IObjectPersistenceModule, List<Object>> e : byModule(daos, true).entrySet())
        {
            List<Object> stored = withoutDerivedFields(e.getValue());
            // The module must return one URI per object, in the order given: the i-th URI is
            // paired with the i-th original object. A shorter result makes get(i) throw.
            List<Object> uris = new ArrayList<Object>(e.getKey().createObjects(stored));
            for (int i = 0; i < e.getValue().size(); i++)
            {
                created.put(e.getValue().get(i), (SubterraURI) uris.get(i));
            }
        }
        // The result follows the caller's order of objects, whichever module created each one.
        List<SubterraURI> result = new ArrayList<>(daos.size());
        for (Object dao : daos)
        {
            result.add(created.get(dao));
        }
        return result;
    }

    @Override
    public void updateObjects(Collection daos) throws ObjectConflictException, UnknownObjectException, PersistenceException
    {
        // One call per module, in first-seen order; if a later module fails, earlier modules have
        // already been called.
        for (Map.Entry<IObjectPersistenceModule, List<Object>> e : byModule(daos, true).entrySet())
        {
            e.getKey().updateObjects(withoutDerivedFields(e.getValue()));
        }
    }

    @Override
    public void removeObjects(Collection uris) throws UnknownObjectException, PersistenceException
    {
        // Removal goes per module in first-seen order, with the same effect when one module fails
        // midway.
        for (Map.Entry<IObjectPersistenceModule, List<Object>> e : byModule(uris, false).entrySet())
        {
            e.getKey().removeObjects(e.getValue());
        }
    }

    @Override
    public Collection getRevisionMetaObjects(SubterraURI uri) throws UnknownObjectException, PersistenceException
    {
        // A single-object lookup; no derived fields are added to these meta objects.
        return getModule(uri).getRevisionMetaObjects(uri);
    }

    @Override
    public void addObjectPersistenceListener(IObjectPersistenceListener l)
    {
        // Null and already registered listeners are ignored, so this method forwards a listener to
        // each module at most once.
        if (l == null || listeners.contains(l))
        {
            return;
        }
        listeners.add(l);
        for (IPersistenceModule module : modules)
        {
            if (module instanceof IObjectPersistenceModule)
            {
                ((IObjectPersistenceModule) module).addObjectPersistenceListener(l);
            }
        }
    }

    @Override
    public void removeObjectPersistenceListener(IObjectPersistenceListener l)
    {
        // Removed from every object module even if this engine never registered it.
        listeners.remove(l);
        for (IPersistenceModule module : modules)
        {
            if (module instanceof IObjectPersistenceModule)
            {
                ((IObjectPersistenceModule) module).removeObjectPersistenceListener(l);
            }
        }
    }

    // ------------------------------------------------------------------ derived fields

    @Override
    public Set getObjectsToInvalidate(Collection updatedObjects)
    {
        // Union of every contributor's answer; the LinkedHashSet drops duplicates and keeps
        // first-seen order.
        Set<Object> result = new LinkedHashSet<>();
        for (IDerivedFieldsContributor contributor : derivedFieldsContributors)
        {
            result.addAll(contributor.getObjectsToInvalidate(updatedObjects));
        }
        return result;
    }

    @Override
    public Map<String, Object> getDerivedFields(IObjectId objectId, IDataObject dao)
    {
        // Contributors are asked in order, and putAll lets a later one overwrite an earlier one's
        // value for the same key; a null answer is skipped.
        Map<String, Object> result = new LinkedHashMap<>();
        for (IDerivedFieldsContributor contributor : derivedFieldsContributors)
        {
            Map<String, Object> fields = contributor.getDerivedFields(objectId, dao);
            if (fields != null)
            {
                result.putAll(fields);
            }
        }
        return result;
    }

    @Override
    public Set<String> getDerivedFieldIds(IObjectId objectId, IDataObject dao)
    {
        // Union of all contributors' ids, with null answers skipped; withoutDerivedFields clears
        // exactly these keys before storing.
        Set<String> result = new LinkedHashSet<>();
        for (IDerivedFieldsContributor contributor : derivedFieldsContributors)
        {
            Set<String> ids = contributor.getDerivedFieldIds(objectId, dao);
            if (ids != null)
            {
                result.addAll(ids);
            }
        }
        return result;
    }
}
