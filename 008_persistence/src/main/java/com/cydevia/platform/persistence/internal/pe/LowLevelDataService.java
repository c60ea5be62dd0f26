/*
 * Provides the low-level persistence layer. At boot it wires listeners into a persistence engine
 * and creates one document storage per context; afterwards it forwards create, read, update,
 * delete, search and history calls to the engine, accessor and index, and keeps the data object
 * cache in step with them. The setters must inject the engine, index, accessor, cache, event queue
 * and both listeners before boot() runs, because boot and the data methods use these fields
 * directly. Write, delete and create paths invalidate cache entries around their engine calls.
 */
package com.cydevia.platform.persistence.internal.pe;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.DisposableContext;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.threads.DaemonThreadFactory;
import com.cydevia.core.util.threads.ParallelWorkers;
import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.core.util.threads.ThreadNDC;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LoggingThreadFactory;
import com.cydevia.platform.internal.security.DoAsUserThreadFactory;
import com.cydevia.platform.internal.startup.StartupConfig;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.PException;
import com.cydevia.platform.persistence.ReadOnlyException;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.internal.ILowLevelPersistence;
import com.cydevia.platform.persistence.internal.IWikiPagePersistenceListener;
import com.cydevia.platform.persistence.internal.cache.IDataObjectCache;
import com.cydevia.platform.persistence.internal.events.EventCreatingListener;
import com.cydevia.platform.persistence.internal.events.IEventQueue;
import com.cydevia.platform.persistence.spi.PersistenceSettings;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.ResourceConflictException;
import com.cydevia.platform.startup.StartupMonitor;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.IObjectIndex;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IObjectPersistenceModule;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.IPersistenceModule;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.context.IContext;
import com.cydevia.subterra.persistence.context.IContextChangesListener;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.IIdGenerator;
import com.cydevia.subterra.persistence.document.internal.LocationsHistoryCache;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class provides services like create/read/delete/update of a data object and queries.
 */
public class LowLevelDataService implements ILowLevelPersistence {
    /**
     * Global system property name. detectProjectMove reads it and also reads a form with a "." and
     * context name appended; both default to true.
     */
    private static final String PROPERTY_DETECT_PROJECT_MOVE = "com.cydevia.detectProjectMove";
    private static final Logger log = Logger.getLogger(LowLevelDataService.class);
    /**
     * Read once per instance by the txDocumentCacheSize initializer. Integer.getInteger falls back
     * to DEFAULT_TX_DOCUMENT_CACHE_SIZE when the property is unset or is not a valid integer.
     */
    private static final String PROP_TX_DOCUMENT_CACHE_SIZE = "cydevia.tx.doc.cache.size";
    private static final int DEFAULT_TX_DOCUMENT_CACHE_SIZE = 100;
    
    /**
     * Assigned in boot. The context listener adds document storages to it and removes them from
     * it.
     */
    private IDocumentPersistenceModule docModule;
    private IPersistenceEngine engine;
    private IObjectIndex index;
    private IObjectAccessor accessor;
    private IDataObjectCache cache;
    /**
     * Base directory for per-context storage data. contextCreated puts each context's directories
     * under its promotion-logs and object-maps subdirectories.
     */
    private File workDirectory;
    /**
     * Each new DocumentStorage and each non-document object module gets an EventCreatingListener
     * that feeds this queue.
     */
    private IEventQueue eventQueue;
    private IObjectPersistenceListener calcListener;
    private IWikiPagePersistenceListener wikiPageListener;
    
    /**
     * Scans the engine's modules in iteration order and returns the first document persistence
     * module, or null if there is none.
     */
    private static IDocumentPersistenceModule findDocumentPersistenceModule(IPersistenceEngine engine) {
        Collection modules = engine.getPersistenceModules();
        for (Iterator iter = modules.iterator(); iter.hasNext();) {
            IPersistenceModule module = (IPersistenceModule) iter.next();
            if (module instanceof IDocumentPersistenceModule) {
                return (IDocumentPersistenceModule) module;
            }
        }
        return null;
    }
    
    /**
     * Only records the work directory; all other collaborators arrive later through the setters.
     */
    public LowLevelDataService(String workDirectory) throws Exception {
        this.workDirectory = new File(workDirectory);
    }
    
    /**
     * Returns the cache.
     *
     * @return the cache
     */
    public IDataObjectCache getCache() {
        return cache;
    }
    
    /**
     * Returns the engine.
     *
     * @return the engine
     */
    public IPersistenceEngine getEngine() {
        return engine;
    }
    
    /**
     * Returns the index.
     *
     * @return the index
     */
    public IObjectIndex getIndex() {
        return index;
    }
    
    /**
     * Evaluated when the instance is constructed, so the system property must be set before this
     * service is created for it to take effect.
     */
    final int txDocumentCacheSize = Integer.getInteger(PROP_TX_DOCUMENT_CACHE_SIZE, DEFAULT_TX_DOCUMENT_CACHE_SIZE);
    /**
     * Handed to every DocumentStorage built in contextCreated; it reports the same fixed
     * transactional document cache size to each of them.
     */
    DocumentStorage.ICachingStrategy cachingStrategy = new DocumentStorage.ICachingStrategy() {
        @Override
        public int getTransactionalDocumentCacheSize() {
            return txDocumentCacheSize;
        }
    };
    
    /**
     * Created in boot. objectsChanged calls it directly, so objectsChanged is usable only after
     * boot has run.
     */
    private PersistenceEngineListener peListener;
    /**
     * Read once at class load. When true, boot skips document storage creation, context
     * initialization and context change listening, and goes straight to engine init.
     */
    private static final boolean DATACOLLECTION_ENABLED = Boolean.getBoolean("datacollection.enabled");
    
    @Override
    public void boot() {
        log.info("Persistence initialization started");
        MeasureTime mt = new MeasureTime();
        
        // The data service and the context service are looked up from the platform here and handed
        // to the engine listener, which also receives the index, cache, engine and
        // calculated-fields listener.
        IDataService ds = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        
        IContextService contextService = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);
        peListener = new PersistenceEngineListener(index, cache, ds, engine, calcListener, contextService);
        // Both the engine listener and the wiki page listener receive engine object persistence
        // events from here on.
        engine.addObjectPersistenceListener(peListener);
        engine.addObjectPersistenceListener(wikiPageListener);
        
        // Must precede context initialization, because contextCreated and contextRemoved both go
        // through docModule.
        docModule = findDocumentPersistenceModule(engine);
        registerEventListnerToNonDocumentPersistenceModules();
        
        if (!DATACOLLECTION_ENABLED) {
            // This listener has two roles: during startup the workers call contextCreated directly
            // for each existing context, and afterwards it is registered on the context manager to
            // handle contexts created or removed at runtime.
            IContextChangesListener ctxChangesListener = new IContextChangesListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void contextRemoved(IContextId id) {
                    if (log.isDebugEnabled()) {
                        log.debug("contextRemoved: id=" + id);
                    }
                    try {
                        // Each storage of the removed context is shut down permanently and then
                        // removed from the module. A context with no storages raises
                        // UnknownContextException, which is logged at info level and otherwise
                        // ignored.
                        Collection storages = docModule.getDocumentStorages(id);
                        for (Iterator iter = storages.iterator(); iter.hasNext();) {
                            IDocumentStorage ds = (IDocumentStorage) iter.next();
                            // dispose and remove from module.
                            ds.shutdownPermanently();
                            docModule.removeDocumentStorage(ds);
                        }
                    } catch (UnknownContextException e) {
                        log.info("No document storage for removed context " + id);
                    }
                }
                
                @Override
                public void contextMoved(IContext oldContext, IContext newContext) {
                }
                
                @Override
                public void contextCreated(final IContextId id) {
                    if (log.isDebugEnabled()) {
                        log.debug("contextCreated: id=" + id);
                    }
                    try {
                        IContextManager ctxManager = engine.getContextManager();
                        IContext context = ctxManager.getContext(id);
                        ILocation contextLoc = context.getLocation();
                        // A context without a location gets no document storage at all.
                        if (contextLoc == null) {
                            return;
                        }
                        // A HashSet, so repeated locations collapse; for example, if both module
                        // directory constants are equal, only one entry remains.
                        Collection<ILocation> locations = new HashSet<>();
                        // Only named contexts get the documents and module directories. Every
                        // context gets .cydevia and _wiki.
                        if (id.getContextName() != null) {
                            locations.add(Location.getLocation("documents"));
                            locations.addAll(new LinkedHashSet<>(Arrays.asList(
                                    new ILocation[]{CydeviaProperties.MODULES_DIR_OLD,
                                            CydeviaProperties.MODULES_DIR_NEW})));
                        }
                        IIdGenerator idgen = (IIdGenerator) PlatformContext.getPlatform().lookupService(IIdGenerator.class);
                        locations.add(Location.getLocation(".cydevia"));
                        locations.add(Location.getLocation("_wiki"));
                        // When move detection is on, this adds copies of the relative locations
                        // rebased onto the context's earlier locations.
                        enhanceLocations(contextLoc, id.getContextName(), locations);
                        
                        // Builds the directory suffix. Cluster "c1" with context "p" gives "c1-p"
                        // and directories "_c1-p". A null or "default" cluster gives "_p". A null
                        // context name becomes "", giving "_" or "_c1-".
                        String contextName = id.getContextName() != null ? id.getContextName() : "";
                        if (id.getClusterName() != null && !"default".equals(id.getClusterName())) {
                            contextName = id.getClusterName() + "-" + contextName;
                        }
                        File promotionLogParentDir = new File(workDirectory, "promotion-logs");
                        File promotionLogDir = new File(promotionLogParentDir, "_" + contextName);
                        
                        File objectMapsParentDir = new File(workDirectory, "object-maps");
                        File objectMapsDir = new File(objectMapsParentDir, "_" + contextName);

                        // The DisposableContext is closed by try-with-resources once the storage
                        // has been registered and reinitialized, or if any of those steps throws.
                        try (DisposableContext disposableContext = new DisposableContext()) {
                            // The one-element array lets the invalidator refer to the storage
                            // created in the same statement. It is filled right after the
                            // constructor returns, so a callback arriving during construction
                            // would see null there.
                            final DocumentStorage[] storageRef = new DocumentStorage[1];
                            DocumentStorage ds = new DocumentStorage(engine, id, locations, idgen, promotionLogDir, objectMapsDir, true, false,
                                    cachingStrategy, new DocumentStorage.ICachesInvalidator() {
                                        @SuppressWarnings({"rawtypes", "unused"})
                                        @Override
                                        public void invalidateInCaches(Collection uris, boolean addWIsSublocs) {
                                            // Invalidates the given URIs in the data object cache,
                                            // converts them to local ids, and then asks this
                                            // storage to drop those ids from its transactional
                                            // document cache.
                                            LowLevelDataService.this.clearCaches(LowLevelDataService.this.clearGlobalCache(uris), storageRef[0], addWIsSublocs);
                                        }
                                    });
                            storageRef[0] = ds;
                            ds.addObjectPersistenceListener(new EventCreatingListener(eventQueue, engine.getObjectResolver()));
                            ds.setAutoPromotion(1);

                            // The storage is added to the module before reinit runs. Reinit takes
                            // its reindex-from-head flag from PersistenceSettings.
                            docModule.addDocumentStorage(ds);
                            ds.reinit(false, false, PersistenceSettings.shouldReindexFromHeadRevision());
                        } 
                    } catch (Exception e) {
                        // Any failure is logged and swallowed here. A failing context therefore
                        // does not reach the worker's Future, and the other contexts keep
                        // initializing.
                        com.cydevia.core.util.logging.Logger.getLogger(this).error("INTERNAL ERROR", e);
                    }
                }
                
                private void enhanceLocations(ILocation contextLoc, String contextName, Collection<ILocation> locations) {
                    // Nothing is added when detection is disabled globally or for this context
                    // name.
                    if (!detectProjectMove(contextName)) {
                        return;
                    }
                    if (contextLoc.getComponentCount() == 0) {
                        return; // can't really detect - all roots (workareas) since '/' location is mapped at '/'
                    }
                    // Copies the historical locations into a new set, so removing the current
                    // location does not change the service's collection. Only locations that
                    // differ from the current one are rebased.
                    Collection<ILocation> previousLocs = new HashSet<>(contextService.getHistoricalLocations(contextName));
                    previousLocs.remove(contextLoc);
                    for (ILocation previous : previousLocs) {
                        enhanceLocation(contextLoc, previous, locations);
                    }
                }
                
                private void enhanceLocation(ILocation contextLoc, ILocation loc, @SuppressWarnings("rawtypes") Collection locations) {
                    // Skips null entries and any earlier location for which
                    // hasRootLocation(contextLoc) is true.
                    if (loc == null || loc.hasRootLocation(contextLoc)) {
                        return;
                    }
                    // The revision is stripped so that the rebased locations carry none.
                    loc = loc.removeRevision();
                    // Iterates over a snapshot because the loop adds to locations; iterating the
                    // live HashSet while adding would throw ConcurrentModificationException. For
                    // example, earlier location "/old/p" and relative "documents" give
                    // "/old/p/documents". Absolute entries are not rebased.
                    for (ILocation l : new LinkedHashSet<ILocation>(locations)) {
                        if (l.isRelative()) {
                            locations.add(loc.append(l));
                        }
                    }
                }
                
                /**
                 * Returns <tt>true</tt> if we can try to detect whether project was moved from one location to another.
                 */
                private boolean detectProjectMove(String projectId) {
                    // Both properties default to true. The global property turns detection off for
                    // all projects. The per-project property "com.cydevia.detectProjectMove.<id>"
                    // turns it off for one project. Without a project id only the global property
                    // is checked.
                    if (!getProperty(PROPERTY_DETECT_PROJECT_MOVE, true)) {
                        return false;
                    }
                    if (projectId != null && !getProperty(PROPERTY_DETECT_PROJECT_MOVE + "." + projectId, true)) {
                        return false;
                    }
                    return true;
                }
                
                private boolean getProperty(String property, boolean defaultValue) {
                    // Boolean.valueOf returns true only for "true", ignoring case, so any other
                    // value set for the property disables detection.
                    return Boolean.valueOf(System.getProperty(property, String.valueOf(defaultValue)));
                }
            };
            
            IContextManager ctxManager = engine.getContextManager();
            
            // Gives the shared locations history cache its file storage before any storage is
            // created. The save after reindex depends on this.
            LocationsHistoryCache.getInstance().setFileStorage(getEngine().getFileStorage());
            
            Collection contextIds = ctxManager.getContextIds();
            final int contextsSize = contextIds.size();
            StartupMonitor.logPhaseStart("Context initialization");
            // The number of worker threads comes from the startup configuration; the workers run
            // contextCreated for the existing contexts in parallel.
            final int numOfWorkers = StartupConfig.getNumOfWorkersContextInit();
            log.info("Startup workers for phase 3: " + numOfWorkers);
            
            // Worker threads are daemon threads that run as the current user. Their logging is
            // tracked so that waitTillAllAreLogged can wait for it.
            LoggingThreadFactory loggingThreadFactory = new LoggingThreadFactory(
                    DoAsUserThreadFactory.doAsCurrentUser(new DaemonThreadFactory(LowLevelDataService.class.getSimpleName() + "-contextInitializer")));
            final ParallelWorkers<Void> workers = new ParallelWorkers<>(numOfWorkers,
                    loggingThreadFactory);
            try {
                // Shared across all workers, so each task gets a position from 1 to contextsSize
                // in the order tasks start, not the order of contextIds.
                final AtomicInteger counter = new AtomicInteger(0);
                for (Iterator iter = contextIds.iterator(); iter.hasNext();) {
                    final IContextId ctxId = (IContextId) iter.next();
                    workers.addTask(new Callable<Void>() {
                        @SuppressWarnings("synthetic-access")
                        @Override
                        public Void call() throws Exception {
                            // Pushes a context label onto the thread's diagnostic context for log
                            // lines; the finally block pops it even if initialization throws.
                            ThreadNDC.push(getContextLabelForLog(ctxId));
                            try {
                                int position = counter.addAndGet(1);
                                StartupMonitor.logPhaseChild("Initializing " + getContextLabelForLog(ctxId)
                                        + " (" + position + "/" + contextsSize + ")");
                                
                                MeasureTime measureTime = new MeasureTime();
                                log.info("Initializing context:" + ctxId + " (" + position + "/" + contextsSize + ")" + " ...");
                                ctxChangesListener.contextCreated(ctxId);
                                log.info("Intializing context:" + ctxId + " (" + position + "/" + contextsSize + ")" + " TOOK " + measureTime);
                            } finally {
                                ThreadNDC.pop();
                            }
                            return null;
                        }
                    });
                }
                
                // Blocks until every task has finished. Each failure is first passed to
                // maybeRethrowCanceled and otherwise logged, so one bad task does not stop the
                // wait for the rest.
                for (Future<Void> f : workers.getAllFutures()) {
                    try {
                        f.get();
                    } catch (Exception e) {
                        ProgressMonitorContext.maybeRethrowCanceled(e);
                        // TODO: why blindly log into system error log - probably we could try to recover from faulty states and we do not emergency
                        // shutdown
                        com.cydevia.core.util.logging.Logger.getLogger(this).error("INTERNAL ERROR", e);
                    }
                }
            } finally {
                // Disposes the workers in every case, including when a cancellation is rethrown.
                workers.dispose();
            }
            
            loggingThreadFactory.waitTillAllAreLogged();
            
            StartupMonitor.logPhaseEnd("Context initialization");

            // persist the locations history cache after a reindex
            if (StartupConfig.isReindex()) {
                // Only a reindex start writes the locations history cache back through the file
                // storage set earlier.
                LocationsHistoryCache.getInstance().save();
            }
            
            ctxManager.addContextChangesListener(ctxChangesListener); // must be after initializing docstorages,
            // because it is
            // reacting on living changes, not startup for
            // existing contexts.
        } else {
            log.warn("Datacollection persistence was enabled by setting 'datacollection.enabled' to 'true' - YOU ARE DOOMED NOW! RUN! RUN! SAVE YOURSELF!");
        }
        
        try {
            // Engine module initialization runs after all document storages exist. A
            // PersistenceException is logged and boot continues.
            engine.initModule(false);
        } catch (PersistenceException e) {
            log.error("[BUG IN CODE]", e);
        }
        
        StartupMonitor.logPhaseStart("Data indexing");
        // Indexing finishes through the engine listener created at the start of boot.
        peListener.doFinishStartup();
        StartupMonitor.logPhaseEnd("Data indexing");
        
        IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        // Repository pulling starts only after indexing has finished.
        repositoryService.startPulling();
        
        log.info("Persistence initialization finished" + mt);
        // Set only when boot reaches its end; an exception earlier leaves the flag unchanged.
        StartupMonitor.persistenceStartedOK = true;
    }
    
    /**
     * Builds the label for startup logs. A named context gives "context: p", a cluster without a
     * context name gives "cluster: c1", and when both are null it gives "context: [GLOBAL]".
     */
    private String getContextLabelForLog(IContextId contextId) {
        String contextName;
        if (contextId.getContextName() != null) {
            contextName = "context: " + contextId.getContextName();
        } else if (contextId.getClusterName() != null) {
            contextName = "cluster: " + contextId.getClusterName();
        } else {
            contextName = "context: [GLOBAL]";
        }
        return contextName;
    }
    
    /**
     * Registers a non-document data listener for modules.
     */
    private void registerEventListnerToNonDocumentPersistenceModules() {
        Collection modules = engine.getPersistenceModules();
        for (Iterator iter = modules.iterator(); iter.hasNext();) {
            IPersistenceModule module = (IPersistenceModule) iter.next();
            // Only object persistence modules that are not document modules get a listener here;
            // document storages get theirs in contextCreated.
            if (module instanceof IDocumentPersistenceModule || !(module instanceof IObjectPersistenceModule)) {
                continue;
            }
            EventCreatingListener listener = new EventCreatingListener(eventQueue, engine.getObjectResolver());
            ((IObjectPersistenceModule) module).addObjectPersistenceListener(listener);
        }
    }
    
    /**
     * Sets the cache.
     *
     * @param cache
     *            The cache to set
     */
    public void setCache(IDataObjectCache cache) {
        this.cache = cache;
    }
    
    /**
     * Sets the engine.
     *
     * @param engine
     *            The engine to set
     */
    public void setEngine(IPersistenceEngine engine) {
        this.engine = engine;
    }
    
    /**
     * Sets the index.
     *
     * @param index
     *            The index to set
     */
    public void setIndex(IObjectIndex index) {
        this.index = index;
    }
    
    /**
     * An IllegalArgumentException is reported as ReadOnlyException and every other exception as
     * WrapperException. Create, delete and write use this mapping, while the read and search
     * methods wrap all exceptions directly.
     */
    private PException translateException(Exception e) {
        if (e instanceof IllegalArgumentException) {
            return new ReadOnlyException(e);
        }
        return new WrapperException(e);
    }

    /* (non-Javadoc)
     * @see com.cydevia.platform.persistence.internal.ILowLevelPersistence#createDataObject(com.cydevia.subterra.base.data.object.IDataObject)
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public SubterraURI createDataObject(IDataObject object) {
        try {
            // Only the first URI returned by the engine is used. An empty result returns null and
            // leaves the object and the cache untouched.
            Collection uris = engine.createObjects(Collections.singletonList(object));
            SubterraURI uri = uris.isEmpty() ? null : (SubterraURI) uris.iterator().next();
            if (uri != null) {
                // Writes the new id back into the passed object, then invalidates any cache entry
                // under the new URI.
                DataObjectUtils.setDataObjectId(
                        object,
                        uri,
                        engine.getObjectResolver(),
                        engine.getDataPrototypeProvider());
                cache.invalidateUri(uri);
            }
            return uri;
        } catch (Exception e) {
            throw translateException(e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.cydevia.platform.persistence.internal.ILowLevelPersistence#deleteDataObject(com.cydevia.subterra.base.SubterraURI)
     */
    @Override
    public void deleteDataObject(SubterraURI uri) throws ReadOnlyException {
        deleteDataObject(Collections.singletonList(uri));
    }
    
    /* (non-Javadoc)
     * @see com.cydevia.platform.persistence.internal.ILowLevelPersistence#deleteDataObject(java.util.Collection)
     */
    @SuppressWarnings({"rawtypes", "unused"})
    @Override
    public void deleteDataObject(Collection uris) throws ReadOnlyException {
        // The copy removes duplicates and gives a mutable set. deleteDataObjectInternal removes
        // entries from it, which the singleton list built by the single-URI overload would not
        // allow.
        Set uriToRemove = new HashSet(uris);
        // Cache entries are invalidated before the engine call, so they are dropped even when the
        // delete then fails.
        removeFromCache(uriToRemove);
        try {
            deleteDataObjectInternal(uriToRemove);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void removeFromCache(Set uriToRemove) {
        // clean up cache.
        for (Iterator iter = uriToRemove.iterator(); iter.hasNext();) {
            SubterraURI uri = (SubterraURI) iter.next();
            cache.invalidateUri(uri);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void deleteDataObjectInternal(Collection uris) throws PersistenceException {
        try {
            engine.removeObjects(uris);
        } catch (UnknownObjectException e) {
            log.error("Object to delete not found: " + e.getObjectId(), e);
            // Finds the URI among the requested ones that matches the unknown object, drops it and
            // retries the rest through deleteDataObject, which invalidates the cache again. For
            // example, {a, b, c} with b unknown is retried as {a, c}. Each retry drops one URI.
            SubterraURI subterraURI = ObjectAccessor.locateUri(engine.getObjectResolver(), e.getObjectId(), uris);
            // retry without the object that was not found
            uris.remove(subterraURI);
            if (!uris.isEmpty()) {
                deleteDataObject(uris);
            }
        }
    }
    
    @Override
    public IDataObject readDataObject(SubterraURI uri) {
        try {
            return accessor.getObject(uri);
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }
    
    @SuppressWarnings({"unchecked", "rawtypes", "unused"})
    @Override
    public List readDataObjects(List uris) {
        try {
            return accessor.getObjects(uris);
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List searchDataObjects(String indexName, String query, String sort) {
        try {
            return index.searchIndex(indexName, query, sort);
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List searchDataObjects(String indexName, String query, String sort, int resultLimit) {
        // A limit of 0 returns an immutable empty list without querying, a negative limit returns
        // all results, and 50 results with a limit of 10 return a subList view of the first 10.
        if (resultLimit == 0) {
            return Collections.EMPTY_LIST;
        }
        try {
            List result = index.searchIndex(indexName, query, sort);
            if (resultLimit > 0) {
                if (result.size() > resultLimit) {
                    result = result.subList(0, resultLimit);
                }
            }
            return result;
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SubterraURI> sqlSearch(String sqlQuery) {
        try {
            return index.sqlSearch(sqlQuery);
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<SubterraURI> sqlSearchInBaseline(String sqlQuery, String revision, boolean expandQuery) {
        try {
            return index.sqlSearchInBaseline(sqlQuery, revision, expandQuery);
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.cydevia.platform.persistence.internal.ILowLevelPersistence#writeDataObject(com.cydevia.subterra.base.data.object.IDataObject)
     */
    @Override
    public void writeDataObject(IDataObject dao) {
        writeDataObjects(Collections.singletonList(dao));
    }

    @Override
    public void writeDataObjects(Collection dataObjects) {
        // Unchecked cast: the elements must be IDataObject. A wrong element type fails with
        // ClassCastException inside the try block and is translated like any other error.
        Collection<IDataObject> daos = dataObjects;
        try {
            try {
                for (IDataObject dao : daos) {
                    // Every object's cache entry is invalidated before the engine update, so even
                    // a failed update leaves those entries invalidated.
                    cache.invalidateUri(dao.getId());
                }
                engine.updateObjects(daos);
            } catch (UnknownObjectException e) {
                // Converts an unknown object into UnresolvableObjectException, which the outer
                // catch then passes to translateException.
                throw new UnresolvableObjectException(e);
            }
        } catch (Exception e) {
            // on a write conflict the objects are also invalidated in the global cache
            if (e instanceof PersistenceException && e.getCause() instanceof ResourceConflictException) {
                for (IDataObject dao : daos) {
                    cache.invalidateUriInGlobalCache(dao.getId());
                }
            }
            throw translateException(e);
        }
    }

    /**
     * Sets the accessor.
     *
     * @param accessor
     *            The accessor to set
     */
    public void setAccessor(IObjectAccessor accessor) {
        this.accessor = accessor;
    }

    /**
     * Sets the eventQueue.
     *
     * @param eventQueue
     *            The eventQueue to set
     */
    public void setEventQueue(IEventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    /**
     * Sets the calcListener.
     *
     * @param listener The calcListener to set
     */
    public void setCalculatedFieldsListener(IObjectPersistenceListener listener) {
        this.calcListener = listener;
    }
    
    /**
     * @param listener The wiki page data listener
     */
    public void setWikiPagePersistenceListener(IWikiPagePersistenceListener listener) {
        this.wikiPageListener = listener;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List getObjectHistory(SubterraURI uri) {
        try {
            try {
                // The engine's revision meta objects are copied into a new ArrayList for the
                // caller.
                Collection revisionMetaObjects = engine.getRevisionMetaObjects(uri);
                return new ArrayList(revisionMetaObjects);
            } catch (UnknownObjectException e) {
                throw new UnresolvableObjectException(e);
            }
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }
    
    @SuppressWarnings("rawtypes")
    @Override
    public void objectsChanged(Collection uris) {
        // Reports the URIs as modified and then ends the revision, so the engine listener
        // processes them as one change outside the normal engine event flow.
        peListener.objectsModified(uris, null, true);
        peListener.revisionEnd(null);
    }
    
    @Override
    public void clearCaches() {
        // Drops every data object cache entry, then clears the wiki page listener's caches when
        // such a listener was set.
        cache.invalidateAll();
        if (wikiPageListener != null) {
            wikiPageListener.clearCaches();
        }
    }
    
    // TODO: refactor clearCaches stuff, it's ugly but works
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void clearCaches(Collection<SubterraURI> uris, boolean globalOnly) {
        
        // Always invalidates the given URIs in the data object cache. The per-storage and
        // per-revision clearing below runs only when globalOnly is false.
        Collection<ILocalId> ids = clearGlobalCache(uris);
        if (!globalOnly) {
            for (IPersistenceModule module : engine.getPersistenceModules()) {
                if (module instanceof IDocumentPersistenceModule) {
                    // For every storage of every document module, the local ids are dropped from
                    // the transactional document cache, and then every known revision of each id
                    // is invalidated for that storage's context.
                    for (DocumentStorage ds : ((IDocumentPersistenceModule) module).getDocumentStorages()) {
                        clearCaches(ids, ds, true);
                        IContextId contextId = ds.getContextId();
                        for (ILocalId localId : ids) {
                            Collection<String> revisions = new HashSet<>();
                            // collectRevisions fills the set with this storage's revisions of the
                            // id; each revision then becomes its own URI to invalidate.
                            ds.collectRevisions(localId, revisions);
                            clearGlobalCache(contextId, localId, revisions);
                        }
                    }
                }
            }
        }
        
        if (wikiPageListener != null) {
            wikiPageListener.clearCaches(uris);
        }
    }
    
    private Collection<ILocalId> clearGlobalCache(Collection<SubterraURI> uris) {
        IObjectResolver resolver = engine.getObjectResolver();
        // A LinkedHashSet keeps the URI order and merges URIs that resolve to the same local id,
        // so two revision URIs of one object yield one id.
        Collection<ILocalId> ids = new LinkedHashSet<>(uris.size());
        for (SubterraURI uri : uris) {
            cache.invalidateUri(uri);
            ids.add(resolver.getObjectIdForSubterraURI(uri).getLocalId());
        }
        return ids;
    }
    
    private void clearGlobalCache(IContextId contextId, ILocalId localId, Collection<String> revisions) {
        IObjectResolver resolver = engine.getObjectResolver();
        for (String r : revisions) {
            // setRevision returns the id used for this revision. For example, revisions {"5", "7"}
            // give two URIs in the given context, and each one is invalidated.
            localId = localId.setRevision(r);
            SubterraURI uri = resolver.getSubterraURIForObjectId(contextId, localId);
            cache.invalidateUri(uri);
        }
    }
    
    /**
     * Shared by the storage invalidator callback and clearCaches(uris, globalOnly); addWIsSublocs
     * is passed through unchanged.
     */
    private void clearCaches(Collection<ILocalId> ids, DocumentStorage ds, boolean addWIsSublocs) {
        ds.invalidateTransactionalDocumentCacheIfNeeded(ids, addWIsSublocs);
    }

    @Override
    public void refreshEnumerations(IContextId contextId) {
        // Delegates to the index for the given context.
        index.refreshEnumerations(contextId);
    }

    @Override
    public boolean satisfiesQuery(@NotNull IDataObject dataObject, @NotNull IContextId ctxId, @NotNull String query) {
        // Answered entirely by the index for the given object, context and query.
        return index.satisfiesQuery(dataObject, ctxId, query);
    }
}
