/*
 * Implements the data service for persistent objects on top of a low-level persistence, an object
 * index, a prototype service and a factories provider, all wired in through setters before start()
 * boots the storage and begins event processing. Reads map a URI to its prototype's object
 * factory, and resolve later fills objects with data objects from the low-level persistence. Saves
 * and deletes first pass the thread's baseline check and each object's persistence-policy check,
 * then run inside a transaction, the service's own one when none is active. Searches expand their
 * query through the optional expanders and go to the low-level persistence or to the index. A
 * per-thread baseline revision, set by doInBaseline and restored afterwards, redirects reads of
 * versioned objects and searches to that revision and makes saves and deletes throw
 * ReadOnlyException.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.internal.ILicenseSecurityManager;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.service.repository.LastRevision;
import com.cydevia.platform.persistence.ICalculatedFieldsService;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumObjectFactory;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IObjectHierarchyProvider;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.ReadOnlyException;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.events.IEventManager;
import com.cydevia.platform.persistence.internal.events.EventManager;
import com.cydevia.platform.persistence.internal.events.ListenerContribution;
import com.cydevia.platform.persistence.internal.pe.RevisionsPersistenceModule;
import com.cydevia.platform.persistence.model.IAdapterFactory;
import com.cydevia.platform.persistence.model.IListFactory;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.model.ITypedList;
import com.cydevia.platform.persistence.spi.IObjectEnumeration;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data service of persistent objects. It checks each change through the persistence policy,
 * saves and deletes through the low-level persistence in a transaction (its own when none is
 * active), reads objects lazily through the prototypes' object factories and searches through the
 * object index. While a thread works in a baseline revision (see {@link #doInBaseline}) the
 * service reads the versions valid in that revision, searches in it and refuses changes.
 * <p>
 * {@link #start()} boots the low-level persistence, then the event processing and the calculated
 * fields.
 */
public class DataService implements IDataService
{
    /**
     * Used for the debug note when an object's history cannot be read and for the error logged
     * when a rollback fails.
     */
    private static final Logger log = Logger.getLogger(DataService.class);

    /**
     * Results of searches that name no limit are cut at this many objects.
     */
    public static final int DEFAULT_SEARCH_LIMIT = 1000;

    /**
     * Reads, writes, creation, deletion, history, SQL searches, head prototype searches and cache
     * handling all go through this.
     */
    private ILowLevelPersistence lowLevel;
    /**
     * Used only for baseline searches and instance counts; prototype searches in the head go to
     * the low-level persistence instead.
     */
    private IObjectIndex index;
    private IPrototypeService prototypeService;
    /**
     * Supplies the object, list, structure and adapter factories and the enumerations; getFactory
     * turns a missing object factory into an IllegalArgumentException.
     */
    private IFactoriesProvider factoriesProvider;
    /**
     * Converts between object ids and URIs, and is handed to DataObjectUtils when a new object
     * receives its temporary id.
     */
    private IObjectResolver resolver;
    private ISecurityService securityService;
    /**
     * Filled on first use by getLicenseSecurityManager when no setter call provided it.
     */
    private ILicenseSecurityManager licenseSecurityManager;
    /**
     * Created lazily by getPersistencePolicy when left unset.
     */
    private IPersistencePolicy persistencePolicy;
    /**
     * May stay null; inTransaction then runs the work with no transaction handling at all.
     */
    private ITransactionService transactionService;
    private ICustomFieldsService customFieldsService;
    private ICalculatedFieldsService calculatedFieldsService;
    private IObjectHierarchyProvider hierarchyProvider;
    private IEventManager eventManager;
    private IDiffManager diffManager;
    private IExternalRepositoryProviderRegistry externalRepositoryProviderRegistry;
    /**
     * Optional; when null, queries pass unchanged and search results keep the order the search
     * returned.
     */
    private IQueryExpandersCollector queryExpandersCollector;
    /**
     * Starts as an empty list so start() can iterate even when setListenerContributions is never
     * called.
     */
    @NotNull
    private List<?> listenerContributions = Collections.emptyList();
    /**
     * Escapes option ids in getObjectFromEnumOption and is also handed out by getQueryHelper.
     */
    @NotNull
    private final IQueryHelper queryHelper = new QueryHelper();

    /**
     * The baseline revision the current thread works in, null for the head.
     */
    @NotNull
    private final ThreadLocal<String> baseline = new ThreadLocal<>();

    /**
     * @return true if a version of the given revision is valid in the baseline, i.e. it is not
     *         newer than the baseline revision; revisions that are not numbers are not valid
     */
    public static boolean isValidRevisionInBaseline(@NotNull String revision, @NotNull String baseline)
    {
        // Both values are parsed as longs. Example: revision "41" with baseline "42" gives true,
        // "43" gives false, and equal numbers count as valid. A baseline that is not a number, or
        // either value beyond the long range, also raises NumberFormatException and yields false.
        try
        {
            return Long.parseLong(revision) <= Long.parseLong(baseline);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    // ------------------------------------------------------------------ setup

    public void setLowLevelPersistence(ILowLevelPersistence lowLevel)
    {
        // The setters only store references; nothing is checked until start() or the first call
        // that uses the collaborator.
        this.lowLevel = lowLevel;
    }

    public void setObjectIndex(IObjectIndex index)
    {
        this.index = index;
    }

    public void setPrototypeService(IPrototypeService prototypeService)
    {
        this.prototypeService = prototypeService;
    }

    public void setFactoriesProvider(IFactoriesProvider factoriesProvider)
    {
        this.factoriesProvider = factoriesProvider;
    }

    public void setObjectResolver(IObjectResolver resolver)
    {
        this.resolver = resolver;
    }

    public void setSecurityService(ISecurityService securityService)
    {
        this.securityService = securityService;
    }

    /**
     * The licence manager the persistence policy checks features against.
     */
    public void setLicenseSecurityManager(ILicenseSecurityManager licenseSecurityManager)
    {
        this.licenseSecurityManager = licenseSecurityManager;
    }

    /**
     * @return the licence manager set, or the server's licence manager when none is set
     */
    @NotNull
    public synchronized ILicenseSecurityManager getLicenseSecurityManager()
    {
        // The check and the assignment run under this object's lock, so two concurrent first calls
        // do not both fetch the server's manager.
        if (licenseSecurityManager == null)
        {
            licenseSecurityManager = LicenseSecurityManager.getLicenseManager();
        }
        return licenseSecurityManager;
    }

    /**
     * Sets the policy; without one, a {@link PersistencePolicy} over this service is made on first
     * use.
     */
    public void setPersistencePolicy(IPersistencePolicy persistencePolicy)
    {
        this.persistencePolicy = persistencePolicy;
    }

    public void setTransactionService(ITransactionService transactionService)
    {
        this.transactionService = transactionService;
    }

    public void setCustomFieldsService(ICustomFieldsService customFieldsService)
    {
        this.customFieldsService = customFieldsService;
    }

    public void setCalculatedFieldsService(ICalculatedFieldsService calculatedFieldsService)
    {
        this.calculatedFieldsService = calculatedFieldsService;
    }

    public void setObjectHierarchyProvider(IObjectHierarchyProvider hierarchyProvider)
    {
        this.hierarchyProvider = hierarchyProvider;
    }

    public void setEventManager(IEventManager eventManager)
    {
        this.eventManager = eventManager;
    }

    public void setDiffManager(IDiffManager diffManager)
    {
        this.diffManager = diffManager;
    }

    public void setExternalRepositoryProviderRegistry(IExternalRepositoryProviderRegistry registry)
    {
        this.externalRepositoryProviderRegistry = registry;
    }

    /**
     * Sets the listeners (HiveMind ListenerContribution objects) registered with the event manager at start.
     */
    public void setListenerContributions(List<?> listenerContributions)
    {
        this.listenerContributions = listenerContributions;
    }

    /**
     * Sets the expanders the queries of the searches go through; without them queries are searched as given.
     */
    public void setQueryExpandersCollector(IQueryExpandersCollector queryExpandersCollector)
    {
        this.queryExpandersCollector = queryExpandersCollector;
    }

    @Nullable
    private String expand(@NotNull String index, @Nullable String query)
    {
        // With no collector the query, null included, is returned unchanged; every caller in this
        // class passes the base prototype id as the index name.
        return queryExpandersCollector != null ? queryExpandersCollector.expandQuery(index, query) : query;
    }

    /**
     * Boots the low-level persistence (document storages, indexing), registers the contributed
     * listeners, then starts the processing of persistence events and the calculated fields.
     */
    public void start()
    {
        // The order is boot, register listeners, start event processing, start calculated fields,
        // so the listeners are in place before event processing begins.
        lowLevel.boot();
        for (Object o : listenerContributions)
        {
            // Each contribution must be a ListenerContribution; any other element makes the cast
            // throw ClassCastException, leaving start() stopped after the boot.
            ListenerContribution c = (ListenerContribution) o;
            eventManager.registerListener(c.getListener(), c.getPrototypesArray(), c.getContextId(), c.isSingleNode());
        }
        // Only the EventManager implementation has an explicit start of processing; other event
        // managers are used as they are.
        if (eventManager instanceof EventManager)
        {
            ((EventManager) eventManager).startEventProcessing();
        }
        // The calculated fields service is optional; without it start ends after the event
        // processing.
        if (calculatedFieldsService != null)
        {
            calculatedFieldsService.startup();
        }
    }

    // ------------------------------------------------------------------ plain accessors

    @Override
    public boolean isValidId(String id)
    {
        // Null or empty ids are invalid; otherwise every character is looked up in
        // ID_INVALID_CHARS, and the first character found there rejects the id.
        if (id == null || id.isEmpty())
        {
            return false;
        }
        for (int i = 0; i < id.length(); i++)
        {
            if (ID_INVALID_CHARS.indexOf(id.charAt(i)) >= 0)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public IPrototype getPrototype(String typeId)
    {
        // Returns whatever the prototype service returns, null included; createInstance turns that
        // null into an IllegalArgumentException.
        return prototypeService.getPrototype(typeId);
    }

    @Override
    public ICustomFieldsService getCustomFieldsService()
    {
        return customFieldsService;
    }

    @Override
    public ICalculatedFieldsService getCalculatedFieldsService()
    {
        return calculatedFieldsService;
    }

    @Override
    public IObjectHierarchyProvider getObjectHierarchyProvider()
    {
        return hierarchyProvider;
    }

    @Override
    public IQueryHelper getQueryHelper()
    {
        return queryHelper;
    }

    @Override
    public IEventManager getEventManager()
    {
        return eventManager;
    }

    @Override
    public IDiffManager getDiffManager()
    {
        return diffManager;
    }

    @Override
    public synchronized IPersistencePolicy getPersistencePolicy()
    {
        // Made once on the first call and then kept; it receives this service and the licence
        // manager, which may itself be fetched at this point.
        if (persistencePolicy == null)
        {
            persistencePolicy = new PersistencePolicy(this, getLicenseSecurityManager());
        }
        return persistencePolicy;
    }

    @Override
    public ISecurityService getSecurityService()
    {
        return securityService;
    }

    @Override
    public IExternalRepositoryProviderRegistry getExternalRepositoryProviderRegistry()
    {
        return externalRepositoryProviderRegistry;
    }

    @Override
    public SubterraURI getSubterraURIForObjectId(IObjectId objectId)
    {
        return resolver.getSubterraURIForObjectId(objectId);
    }

    @Override
    public IObjectId getObjectIdForSubterraURI(SubterraURI objectURI)
    {
        return resolver.getObjectIdForSubterraURI(objectURI);
    }

    /**
     * @return the prototype the URI names, or null when the URI names no object or the prototype is
     *         unknown
     */
    @Override
    public IPrototype getPrototypeFromObjectURI(SubterraURI objectURI)
    {
        // A null URI gives null without asking the resolver.
        if (objectURI == null)
        {
            return null;
        }
        // Runtime failures while turning the URI into an object id, reading its local id or
        // looking up the prototype all give null instead of propagating.
        try
        {
            return prototypeService.getPrototype(getObjectIdForSubterraURI(objectURI).getLocalId().getPrototypeName());
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    // ------------------------------------------------------------------ instances

    @NotNull
    private IPObjectFactory getFactory(@NotNull IPrototype prototype)
    {
        IPObjectFactory factory = factoriesProvider.getPObjectFactory(prototype);
        if (factory == null)
        {
            throw new IllegalArgumentException("No object factory for the prototype " + prototype.getName());
        }
        return factory;
    }

    /**
     * In a baseline an object named without revision is the version valid in the baseline.
     */
    @Override
    public IPObject getInstance(SubterraURI objectURI)
    {
        // Unlike getPrototypeFromObjectURI, an unresolvable URI or unknown prototype is an
        // IllegalArgumentException here.
        IPrototype prototype = getPrototypeFromObjectURI(objectURI);
        if (prototype == null)
        {
            throw new IllegalArgumentException("Not the URI of an object of a known prototype: " + objectURI);
        }
        // The factory receives the URI after toBaseline, so inside a baseline it may carry a
        // revision the caller never named.
        return getFactory(prototype).createObjectForURI(toBaseline(objectURI, prototype), this);
    }

    @NotNull
    private SubterraURI toBaseline(@NotNull SubterraURI uri, @NotNull IPrototype prototype)
    {
        // The URI stays unchanged in three cases: no baseline on this thread, a prototype that is
        // not versioned, or a URI that already names a revision.
        String baselineRevision = baseline.get();
        if (baselineRevision == null || !prototype.isVersioned())
        {
            return uri;
        }
        IObjectId id = getObjectIdForSubterraURI(uri);
        if (id.getLocalId().getRevision() != null)
        {
            return uri;
        }
        // The whole history is scanned and the last version valid in the baseline wins; with the
        // history listed oldest first, as getObjectHistory states, that is the newest version not
        // after the baseline. Example: versions at revisions 10, 25 and 40 with baseline 30 give
        // the version at 25.
        SubterraURI valid = null;
        try
        {
            for (Object o : lowLevel.getObjectHistory(uri))
            {
                SubterraURI version = (SubterraURI) o;
                String revision = getObjectIdForSubterraURI(version).getLocalId().getRevision();
                // Versions whose URI carries no revision are skipped.
                if (revision != null && isValidRevisionInBaseline(revision, baselineRevision))
                {
                    valid = version;
                }
            }
        }
        catch (RuntimeException e)
        {
            // A failing history read is only logged at debug level and is treated like a history
            // with no matching version.
            log.debug("No history of " + uri, e);
        }
        // Without a matching version the object id gets the baseline revision itself. Example:
        // only a version at 40 and baseline 30 give the object's URI with revision "30".
        return valid != null ? valid : getSubterraURIForObjectId(id.setLocalId(id.getLocalId().setRevision(baselineRevision)));
    }

    @Override
    public IPObject getInstance(IObjectId objectId)
    {
        // Goes through the URI so the baseline mapping of the URI overload applies.
        return getInstance(getSubterraURIForObjectId(objectId));
    }

    @Override
    @NotNull
    public IPObjectList getInstances(@NotNull List<SubterraURI> uris)
    {
        // Each URI becomes an object through this service's getInstance, which reads the baseline
        // of whichever thread performs the mapping.
        return new PObjectList(this, new Uris2PObjectsList(uris)
        {
            @Override
            public IPObject uri2pobject(SubterraURI uri)
            {
                return getInstance(uri);
            }
        });
    }

    @Override
    public IPObject createInstance(String typeId)
    {
        // An unknown type id is an IllegalArgumentException rather than a null result.
        IPrototype prototype = getPrototype(typeId);
        if (prototype == null)
        {
            throw new IllegalArgumentException("Unknown prototype: " + typeId);
        }
        // save later passes objects that are not persisted through create, which gives them their
        // stored URI.
        return getFactory(prototype).createNewObject(prototype, this);
    }

    @Override
    public void resolve(IPObject object)
    {
        // The object must be a PObject; any other IPObject implementation fails the cast.
        PObject pobject = (PObject) object;
        IDataObject dao = lowLevel.readDataObject(pobject.getUri());
        // A stored object that cannot be read is an UnresolvableObjectException, so the caller
        // never holds an object silently left without data.
        if (dao == null)
        {
            throw new UnresolvableObjectException("The object " + pobject.getUri() + " cannot be read");
        }
        pobject.setDao(dao);
    }

    /**
     * Reads the objects of the list not read yet in one go; an object that cannot be read stays
     * unresolved.
     */
    @Override
    public void resolve(IPObjectList objects)
    {
        // Nulls, objects not persisted and objects already resolved are skipped, so only stored,
        // unread objects reach the batch read.
        List<PObject> toRead = new ArrayList<>();
        List<SubterraURI> uris = new ArrayList<>();
        for (Object o : objects)
        {
            PObject pobject = (PObject) o;
            if (pobject != null && pobject.isPersisted() && !pobject.isResolved())
            {
                toRead.add(pobject);
                uris.add(pobject.getUri());
            }
        }
        // When nothing needs reading, the low-level persistence is not called.
        if (uris.isEmpty())
        {
            return;
        }
        List<?> daos = lowLevel.readDataObjects(uris);
        // Results are matched to objects by position, so the batch read must answer in request
        // order; if it returns fewer items, the remaining objects stay unresolved. Example: three
        // URIs and two results resolve only the first two.
        for (int i = 0; i < toRead.size() && i < daos.size(); i++)
        {
            IDataObject dao = (IDataObject) daos.get(i);
            // A null result leaves that object unresolved without an exception, unlike the
            // single-object resolve.
            if (dao != null)
            {
                toRead.get(i).setDao(dao);
            }
        }
    }

    // ------------------------------------------------------------------ changes

    private void checkNotInBaseline()
    {
        // save and delete call this before any policy check, so a baseline refuses changes even to
        // objects the policy would allow.
        if (baseline.get() != null)
        {
            throw new ReadOnlyException("Objects cannot be changed in the baseline " + baseline.get());
        }
    }

    /**
     * Runs the work in the current transaction, or in one of its own that it commits, or rolls back
     * when the work fails.
     */
    private void inTransaction(@NotNull Runnable work)
    {
        // own is true only when a transaction service is set and no transaction is active; inside
        // an existing transaction the work joins it and the caller's transaction decides commit or
        // rollback.
        ITransactionService tx = transactionService;
        boolean own = tx != null && !tx.txExists();
        if (own)
        {
            tx.beginTx();
        }
        // rollback stays true unless the work returns normally, so any exception or error from the
        // work ends an own transaction with rollback.
        boolean rollback = true;
        try
        {
            work.run();
            rollback = false;
        }
        finally
        {
            if (own)
            {
                try
                {
                    tx.endTx(rollback);
                }
                catch (RuntimeException e)
                {
                    // A runtime failure of endTx propagates unchanged; being thrown from the
                    // finally block, it takes the place of any exception the work threw.
                    throw e;
                }
                catch (Exception e)
                {
                    // A checked failure while committing is wrapped and thrown; while rolling back
                    // it is only logged, so the work's own exception keeps propagating.
                    if (!rollback)
                    {
                        throw new WrapperException(e);
                    }
                    log.error("Rollback failed", e);
                }
            }
        }
    }

    @Override
    public void save(IPObject object) throws ReadOnlyException
    {
        // A single object takes the same path as a batch.
        save(Collections.singletonList(object));
    }

    @Override
    public void save(IPObjectList objects) throws ReadOnlyException
    {
        // Each element is cast to IPObject; copying into a plain list lets the private save
        // iterate it twice, once for the checks and once inside the transaction.
        List<IPObject> list = new ArrayList<>();
        for (Object o : objects)
        {
            list.add((IPObject) o);
        }
        save(list);
    }

    /**
     * New objects get a temporary URI in their context (the global context of "default" when they
     * name none) and are created; the others are written.
     */
    private void save(@NotNull final List<IPObject> objects)
    {
        // Every check runs before the transaction begins, so if a check throws for one object,
        // nothing in the batch is written.
        checkNotInBaseline();
        final IPersistencePolicy policy = getPersistencePolicy();
        for (IPObject object : objects)
        {
            // Stored objects are checked for modification and new ones for creation.
            if (object.isPersisted())
            {
                policy.checkCanModifyInstance(object);
            }
            else
            {
                policy.checkCanCreateInstance(object);
            }
        }
        inTransaction(new Runnable()
        {
            @Override
            public void run()
            {
                // New objects are created one by one as the loop meets them, while changed ones
                // are gathered and written in one call afterwards; all of it happens within the
                // same transaction.
                List<IDataObject> modified = new ArrayList<>();
                for (IPObject object : objects)
                {
                    PObject pobject = (PObject) object;
                    if (pobject.isPersisted())
                    {
                        modified.add(pobject.getData());
                    }
                    else
                    {
                        create(pobject);
                    }
                }
                // An empty batch of changes makes no write call.
                if (!modified.isEmpty())
                {
                    lowLevel.writeDataObjects(modified);
                }
            }
        });
    }

    private void create(@NotNull PObject pobject)
    {
        // The data object first gets a temporary id made of the prototype name and
        // LocalId.TEMPORARY_PREFIX followed by a random UUID, in the object's context or in the
        // global context "default". The low-level persistence then creates it and returns the real
        // URI, which replaces the temporary one on the object.
        IDataObject dao = pobject.getData();
        IContextId contextId = pobject.getContextId();
        if (contextId == null)
        {
            contextId = ContextId.getGlobalContextId("default");
        }
        ILocalId temporary = LocalId.getLocalId(pobject.getPrototype().getName(), LocalId.TEMPORARY_PREFIX + UUID.randomUUID());
        SubterraURI temporaryUri = getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(contextId, temporary));
        DataObjectUtils.setDataObjectId(dao, temporaryUri, resolver, prototypeService);
        SubterraURI uri = lowLevel.createDataObject(dao);
        // A null URI becomes a WrapperException around an IllegalStateException; since this runs
        // inside inTransaction, an own transaction then rolls back.
        if (uri == null)
        {
            throw new WrapperException(new IllegalStateException("The object was not created"));
        }
        // The object takes the URI returned by the creation and keeps the data object that was
        // created.
        pobject.setURI(uri);
        pobject.setDao(dao);
    }

    @Override
    public void delete(IPObject object) throws ReadOnlyException
    {
        delete(Collections.singletonList(object));
    }

    @Override
    public void delete(IPObjectList objects) throws ReadOnlyException
    {
        List<IPObject> list = new ArrayList<>();
        for (Object o : objects)
        {
            list.add((IPObject) o);
        }
        delete(list);
    }

    private void delete(@NotNull List<IPObject> objects)
    {
        // As in save, a baseline stops the delete at once, and the policy checks run while URIs
        // are collected, so if one check throws, nothing is deleted.
        checkNotInBaseline();
        final List<SubterraURI> uris = new ArrayList<>();
        for (IPObject object : objects)
        {
            getPersistencePolicy().checkCanDeleteInstance(object);
            uris.add(object.getUri());
        }
        inTransaction(new Runnable()
        {
            @Override
            public void run()
            {
                // All URIs are deleted in one call within the transaction.
                lowLevel.deleteDataObject(uris);
            }
        });
    }

    // ------------------------------------------------------------------ searching

    @Override
    public IPObjectList searchInstances(IPrototype basePrototype, String query, String sort)
    {
        // Passes -1 as the limit, not DEFAULT_SEARCH_LIMIT as the string overload without a limit
        // does.
        return searchInstances(basePrototype.getName(), query, sort, -1);
    }

    @Override
    public IPObjectList searchInstances(IPrototype basePrototype, String query, String sort, int limit)
    {
        return searchInstances(basePrototype.getName(), query, sort, limit);
    }

    @Override
    public IPObjectList searchInstances(String basePrototypeTypeId, String query, String sort)
    {
        // Searches named without a limit are cut at DEFAULT_SEARCH_LIMIT objects.
        return searchInstances(basePrototypeTypeId, query, sort, DEFAULT_SEARCH_LIMIT);
    }

    /**
     * In a baseline the search runs in the baseline. The query goes through the query expanders, which
     * may also order the result.
     */
    @Override
    @SuppressWarnings("unchecked")
    public IPObjectList searchInstances(String basePrototypeTypeId, String query, String sort, int limit)
    {
        // The baseline check comes first, so inside a baseline the low-level search is bypassed;
        // the baseline search expands the query but does not re-sort its result through the
        // expanders.
        if (baseline.get() != null)
        {
            return searchInstancesInBaseline(basePrototypeTypeId, query, sort, limit, baseline.get());
        }
        // The query is expanded with the prototype id as the index name; the sort goes both to the
        // search and, when expanders exist, to their re-sorting of the found URIs.
        List<SubterraURI> uris = lowLevel.searchDataObjects(basePrototypeTypeId, expand(basePrototypeTypeId, query), sort, limit);
        return getInstances(queryExpandersCollector != null ? queryExpandersCollector.sortExpandedQueryResult(basePrototypeTypeId, uris, sort) : uris);
    }

    @Override
    public IPObjectList searchInstancesInBaseline(String basePrototypeTypeId, String query, String sort, String baselineRevision)
    {
        return searchInstancesInBaseline(basePrototypeTypeId, query, sort, DEFAULT_SEARCH_LIMIT, baselineRevision);
    }

    @Override
    public IPObjectList searchInstancesInBaseline(String basePrototypeTypeId, String query, String sort, int limit, String baselineRevision)
    {
        try
        {
            // Any exception from the index search or from building the list, checked or not, is
            // wrapped in a WrapperException.
            return getInstances(index.searchIndexInBaseline(basePrototypeTypeId, expand(basePrototypeTypeId, query), sort, limit, baselineRevision));
        }
        catch (Exception e)
        {
            throw new WrapperException(e);
        }
    }

    @Override
    public IPObjectList sqlSearch(String sql)
    {
        // Inside a baseline the SQL runs in the thread's baseline revision.
        if (baseline.get() != null)
        {
            return sqlSearchInBaseline(sql, baseline.get());
        }
        // SQL is passed on unexpanded, unlike the prototype searches.
        return getInstances(lowLevel.sqlSearch(sql));
    }

    @Override
    public IPObjectList sqlSearchInBaseline(String sql, String baselineRevision)
    {
        return getInstances(lowLevel.sqlSearchInBaseline(sql, baselineRevision, true));
    }

    @Override
    public int getInstancesCount(IPrototype basePrototype, String query)
    {
        return getInstancesCount(basePrototype.getName(), query);
    }

    @Override
    public int getInstancesCount(String basePrototypeTypeId, String query)
    {
        try
        {
            // Counts always come from the index and ignore the thread's baseline; the query is
            // expanded as for searches, and any failure is wrapped in a WrapperException.
            return index.getInstancesCount(basePrototypeTypeId, expand(basePrototypeTypeId, query));
        }
        catch (Exception e)
        {
            throw new WrapperException(e);
        }
    }

    // ------------------------------------------------------------------ typed values

    @Override
    public ITypedList createCollectionForKey(IPObject object, String key, List values)
    {
        // The key's declared type selects the list type; a key with no type or with a type that is
        // not a list is an IllegalArgumentException.
        IType type = object.getPrototype().getKeyType(key);
        if (!(type instanceof IListType))
        {
            throw new IllegalArgumentException("The key " + key + " of " + object.getPrototype().getName() + " is not a list");
        }
        return createList(object, (IListType) type, values);
    }

    @Override
    public ITypedList createCollectionForTypeId(IPObject object, String typeId, List values)
    {
        // A type id that the prototype service does not know as a list type is an
        // IllegalArgumentException.
        IListType type = prototypeService.getListPrototype(typeId);
        if (type == null)
        {
            throw new IllegalArgumentException("Unknown list type: " + typeId);
        }
        return createList(object, type, values);
    }

    @NotNull
    private ITypedList createList(@NotNull IPObject object, @NotNull IListType type, @Nullable List values)
    {
        // A null values list becomes a new empty list, so the factory always receives a list.
        IListFactory factory = factoriesProvider.getListFactory(type);
        return factory.createList(object, type, false, values != null ? values : new ArrayList());
    }

    @Override
    public IStructure createStructureForKey(IPObject object, String key, Map values)
    {
        // Unlike lists, a null map of values is passed to the structure factory unchanged.
        IType type = object.getPrototype().getKeyType(key);
        if (!(type instanceof IStructType))
        {
            throw new IllegalArgumentException("The key " + key + " of " + object.getPrototype().getName() + " is not a structure");
        }
        return factoriesProvider.getStructureFactory((IStructType) type).createStructure(object, (IStructType) type, false, values);
    }

    @Override
    public IStructure createStructureForTypeId(IPObject object, String typeId, Map values)
    {
        IStructType type = prototypeService.getStructPrototype(typeId);
        if (type == null)
        {
            throw new IllegalArgumentException("Unknown structure type: " + typeId);
        }
        return factoriesProvider.getStructureFactory(type).createStructure(object, type, false, values);
    }

    /**
     * As every caller does, the first argument names the prototype and the second the key (of an
     * enumeration or a list of an enumeration).
     */
    @Override
    public IEnumeration getEnumerationForKey(String typeId, String key, IContextId contextId)
    {
        // An unknown prototype gives null rather than an exception.
        IPrototype prototype = getPrototype(typeId);
        if (prototype == null)
        {
            return null;
        }
        IType type = prototype.getKeyType(key);
        // For a list key the item type is used, so a list of an enumeration resolves to that
        // enumeration.
        if (type instanceof IListType)
        {
            type = ((IListType) type).getItemType();
        }
        // Keys whose type, or item type, is not an enumeration give null, as does a key with no
        // type.
        return type instanceof IEnumType ? getEnumerationForEnumId((IEnumType) type, contextId) : null;
    }

    @Override
    public IObjectEnumeration getObjectEnumerationForKey(String typeId, String key, IContextId contextId)
    {
        // Enumerations that are not object enumerations give null.
        IEnumeration enumeration = getEnumerationForKey(typeId, key, contextId);
        return enumeration instanceof IObjectEnumeration ? (IObjectEnumeration) enumeration : null;
    }

    @Override
    @NotNull
    public IEnumeration getEnumerationForEnumId(@NotNull IEnumType type, @NotNull IContextId contextId)
    {
        return factoriesProvider.getEnumeration(type, contextId);
    }

    @Override
    public IObjectEnumeration getObjectEnumerationForEnumId(IEnumType type, IContextId contextId)
    {
        IEnumeration enumeration = getEnumerationForEnumId(type, contextId);
        return enumeration instanceof IObjectEnumeration ? (IObjectEnumeration) enumeration : null;
    }

    @Override
    public Map<String, IEnumObjectFactory> getEnumerationObjectFactories()
    {
        return factoriesProvider.getEnumerationObjectFactories();
    }

    @Override
    @NotNull
    public Set<String> getConstantEnumerationIds()
    {
        return factoriesProvider.getConstantEnumerationIds();
    }

    /**
     * The options of object enumerations ("@user", "@user[...]") stand for the object of the
     * prototype named like the enumeration whose id is the option id; other options stand for no
     * object.
     */
    @Override
    public IPObject getObjectFromEnumOption(IEnumOption option)
    {
        // Only enumeration ids starting with "@" can name objects; the "@" and any bracketed
        // suffix are removed, so "@user[role]" gives "user".
        String enumId = option.getEnumId();
        if (enumId == null || !enumId.startsWith("@"))
        {
            return null;
        }
        String name = enumId.substring(1);
        int bracket = name.indexOf('[');
        if (bracket >= 0)
        {
            name = name.substring(0, bracket);
        }
        // The name is compared with the prototype names without regard to case, so "user" finds a
        // prototype named "User"; the first match decides.
        for (Object o : prototypeService.getPrototypeNames())
        {
            String prototype = (String) o;
            if (prototype.equalsIgnoreCase(name))
            {
                // The option id is escaped and quoted into an id query with no sort and a limit of
                // 1; the search follows the thread's baseline like any other.
                IPObjectList found = searchInstances(prototype, "id:\"" + queryHelper.escapeQueryPart(option.getId()) + "\"", null, 1);
                return found.isEmpty() ? null : (IPObject) found.get(0);
            }
        }
        // When no prototype name matches, the option stands for no object.
        return null;
    }

    // ------------------------------------------------------------------ history and baselines

    /**
     * @return the versions of the object, oldest first
     */
    @Override
    @SuppressWarnings("unchecked")
    public IPObjectList getObjectHistory(IPObject object)
    {
        // The read check comes first, so a refusal stops the call before any history is read.
        getPersistencePolicy().checkCanReadInstance(object);
        IObjectId id = object.getObjectId();
        // The revision is removed so that the history of the whole object is read, whichever
        // version the caller passed.
        SubterraURI uri = getSubterraURIForObjectId(id.setLocalId(id.getLocalId().removeRevision()));
        List<SubterraURI> versions = new ArrayList<>();
        for (Object o : lowLevel.getObjectHistory(uri))
        {
            versions.add((SubterraURI) o);
        }
        // Version URIs that carry a revision pass toBaseline unchanged, so a baseline does not
        // alter the returned versions.
        return getInstances(versions);
    }

    @Override
    @NotNull
    public IPObject getVersionedInstance(SubterraURI objectURI, String version)
    {
        return getVersionedInstance(getObjectIdForSubterraURI(objectURI), version);
    }

    @Override
    public IPObject getVersionedInstance(IObjectId objectId, String version)
    {
        // With a non-null version the id names a revision, so getInstance skips the baseline
        // mapping and returns exactly that version even inside a baseline.
        return getInstance(objectId.setLocalId(objectId.getLocalId().setRevision(version)));
    }

    @Override
    public IRevision getRevision(IContextId contextId, String revisionName)
    {
        // The object built for the revision id is cast to IRevision, so the revision prototype's
        // factory must produce IRevision objects.
        return (IRevision) getInstance(RevisionsPersistenceModule.getRevisionObjectId(contextId, revisionName));
    }

    @Override
    public IRevision getRevision(String repositoryName, String revisionName)
    {
        return (IRevision) getInstance(RevisionsPersistenceModule.getRevisionObjectId(repositoryName, revisionName));
    }

    /**
     * Runs the work with the current thread in the baseline (null for the head), then restores the
     * baseline it was in.
     */
    private <T> T runIn(@Nullable String revision, @NotNull RunnableWEx<T> runnable)
    {
        // The previous value is restored in finally, so nested calls unwind in order and an
        // exception from the work does not leave the thread in the baseline. Example: inside
        // baseline "30", doOutsideBaseline sets null and puts "30" back when it returns.
        String before = baseline.get();
        baseline.set(revision);
        try
        {
            return runnable.runWRet();
        }
        finally
        {
            baseline.set(before);
        }
    }

    /**
     * While the runnable runs, this service (on that thread) reads the versions valid in the
     * baseline, searches in it and refuses changes.
     */
    @Override
    public <T> T doInBaseline(String baselineRevision, RunnableWEx<T> runnable)
    {
        return runIn(baselineRevision, runnable);
    }

    @Override
    public <T> T doOutsideBaseline(RunnableWEx<T> runnable)
    {
        // Null puts the thread in the head for the duration, so saves and deletes are allowed
        // there again.
        return runIn(null, runnable);
    }

    @Override
    public String getCurrentBaselineRevision()
    {
        // Null means the thread works in the head.
        return baseline.get();
    }

    @Override
    public String getLastRevisionCommitedByCurrentThread()
    {
        // Delegates to LastRevision; this service keeps no revision state of its own.
        return LastRevision.getLastRevisionCommitedByCurrentThread();
    }

    // ------------------------------------------------------------------ adapt

    @Override
    public Object adapt(IPObject object, Class targetClass)
    {
        // Context and object ids are answered directly, then the object itself when it already has
        // the target type, and only then the prototype's adapter factory; without a factory the
        // result is null.
        if (targetClass == IContextId.class)
        {
            return object.getContextId();
        }
        if (targetClass == IObjectId.class)
        {
            return object.getObjectId();
        }
        if (targetClass.isInstance(object))
        {
            return object;
        }
        IAdapterFactory factory = factoriesProvider.getAdapterFactory(object.getPrototype());
        return factory != null ? factory.adapt(object, targetClass) : null;
    }

    @Override
    public Class[] getSupportedTargetClasses(String typeId)
    {
        // The two id classes always come first; the LinkedHashSet keeps that order and drops
        // classes the factory lists again. An unknown prototype or one without a factory gives
        // just those two.
        Set<Class> result = new LinkedHashSet<>(Arrays.<Class>asList(IContextId.class, IObjectId.class));
        IPrototype prototype = getPrototype(typeId);
        IAdapterFactory factory = prototype != null ? factoriesProvider.getAdapterFactory(prototype) : null;
        if (factory != null)
        {
            result.addAll(Arrays.asList(factory.getSupportedTargetClasses()));
        }
        return result.toArray(new Class[0]);
    }

    // ------------------------------------------------------------------ caches and changes

    @Override
    public void objectsChanged(Collection col)
    {
        // Elements may be IPObjects, replaced by their URI, or SubterraURIs; anything else fails
        // the cast and nothing is reported.
        List<SubterraURI> uris = new ArrayList<>();
        for (Object o : col)
        {
            uris.add(o instanceof IPObject ? ((IPObject) o).getUri() : (SubterraURI) o);
        }
        lowLevel.objectsChanged(uris);
    }

    @Override
    public void clearCaches()
    {
        lowLevel.clearCaches();
    }

    @Override
    public void clearCaches(Collection<SubterraURI> uris)
    {
        // Same as the two-argument form with globalOnly false, so the document storages' caches
        // are cleared too.
        lowLevel.clearCaches(uris, false);
    }

    /**
     * @param globalOnly true to drop the objects from the shared cache only, false to drop them from
     *            the caches of the document storages too
     */
    @Override
    public void clearCaches(Collection<SubterraURI> uris, boolean globalOnly)
    {
        lowLevel.clearCaches(uris, globalOnly);
    }

    /**
     * The caches are not kept per context, so every cache is cleared.
     */
    @Override
    public void clearCaches(@NotNull String context)
    {
        lowLevel.clearCaches();
    }

    @Override
    public void refreshEnumerations(IContextId context)
    {
        lowLevel.refreshEnumerations(context);
    }
}
