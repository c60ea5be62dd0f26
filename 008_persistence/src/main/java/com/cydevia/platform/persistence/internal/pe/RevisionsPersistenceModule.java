/*
 * Serves read-only Revision data objects built from the metadata of external repository revisions,
 * and turns revisions reported by repository providers into persistence-listener events. In
 * initModule, the inner callback loads per-repository states from a properties file in the working
 * directory. Each repository is then polled once, the states are saved, and a daemon timer keeps
 * polling, as the system user, the repositories that do not poll themselves. Reported revisions
 * return through revisionAdded, which builds a Revision URI and notifies the matching listeners.
 * setPersistenceEngine must run before getObjects or isManagingObject, since these use the
 * resolver and prototype it stores.
 */
package com.cydevia.platform.persistence.internal.pe;

import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.internal.service.repository.rt.IRtConfigurationRegistry;
import com.cydevia.platform.persistence.internal.rt.RtDefaultRepositoryConfigurationProvider;
import com.cydevia.platform.persistence.spi.PersistenceSettings;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.platform.startup.StartupMonitor;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IObjectPersistenceModule;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.identification.UnknownPrototypeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RevisionsPersistenceModule implements
        IObjectPersistenceModule {

    /**
     * A revision whose description starts with this prefix gets internalCommit set to true in
     * createDataObject.
     */
    public static final String COMMIT_MESSAGE_PREFIX = "Cydevia commit ";

    /**
     * Used as both the initial delay and the repeat period, in milliseconds, of the polling timer
     * scheduled in initModule. It is read from a system property through ObjectHelper, with 5000
     * passed as the second argument.
     */
    private static final long POLLING_PERIOD = ObjectHelper.getPLong(
            System.getProperty("com.cydevia.repository.pollingPeriod"), 5000);

    private static final Logger log = Logger
            .getLogger(RevisionsPersistenceModule.class);

    /**
     *
     * ExternalRepositoryCallback Class.
     */
    private class ExternalRepositoryCallback implements
            IExternalRepositoryProvider.IExternalRepositoryCallback {
        /**
         * The new state is written to this temporary file first and then renamed over
         * REPOS_PROPERTIES. A failed write therefore leaves the previous file in place.
         */
        private static final String REPOS_PROPERTIES_TMP = "repos.tmp";
        private static final String REPOS_PROPERTIES = "repos.properties";
        private File propsSaveFile;
        private File propsFile;
        /**
         * When true, every setRememberedState call writes the file at once. initModule turns this
         * off for the startup poll and writes once at its end.
         */
        private boolean saveStates = true;
        /**
         * Maps each getKey value to the last state a provider remembered for that repository. It
         * also serves as the lock object, and loadStates replaces it with a new instance.
         */
        private Properties states = new Properties();

        /**
         * ExternalRepositoryCallback.
         *
         * @param dir
         *            - the root folder where the properties file is located
         */
        public ExternalRepositoryCallback(File dir) {
            // Creates the working directory so saveStates can create its files there. The boolean
            // result is not checked.
            dir.mkdirs();
            propsSaveFile = new File(dir, REPOS_PROPERTIES_TMP);
            propsFile = new File(dir, REPOS_PROPERTIES);
        }

        /**
         * setAutosaveState
         *
         * @param autoSave
         *            - whether the states are saved on every change
         */
        public void setAutosaveState(boolean autoSave) {
            saveStates = autoSave;
        }

        @Override
        public String getRememberedState(
                IExternalRepositoryProvider.IExternalRepository repository) {
            // Reads and writes lock on states, so a lookup does not interleave with an update or
            // with saveStates.
            synchronized (states) {
                return states.getProperty(getKey(repository));
            }
        }

        @Override
        public void setRememberedState(
                IExternalRepositoryProvider.IExternalRepository repository,
                String value) {
            synchronized (states) {
                String key = getKey(repository);
                // A null value removes the key. On the next start, initModule then treats the
                // repository as never polled and picks FROM_FIRST or FROM_CURRENT instead of
                // CONTINUE.
                if (value != null) {
                    states.setProperty(key, value);
                } else {
                    states.remove(key);
                }
                if (saveStates) {
                    saveStates();
                }
            }
        }

        /**
         * loadStates
         *
         * @return boolean - returns true on success
         */
        public boolean loadStates() {
            // A missing or unreadable file leaves states empty and returns false. initModule takes
            // that false as the signal to reindex.
            states = new Properties();
            try (InputStream in = new FileInputStream(propsFile)) {
                states.load(in);
            } catch (IOException e) {
                log.warn("Unable to find the last processed revisions list, will index all");
                return false;
            }
            return true;
        }

        /**
         * saveStates
         */
        public void saveStates() {
            synchronized (states) {

                // Writes to the temporary file, closes it, deletes the old file and renames the
                // temporary one into place. The results of delete and renameTo are not checked.
                // The finally block only closes the stream when an exception skipped the close
                // above.
                OutputStream out = null;
                try {
                    out = new FileOutputStream(propsSaveFile);
                    states.store(out, "Last processed revisions");
                    out.close();
                    propsFile.delete();
                    propsSaveFile.renameTo(propsFile);
                } catch (IOException e) {
                    log.error("Unable to update the repository properties", e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        private String getKey(
                IExternalRepositoryProvider.IExternalRepository repository) {
            IContextId contextId = repository.getContextId();
            // For context name "ctx" and configuration id "main" the key is "ctx-main". With no
            // context id or no context name it is just "main".
            String contextPart = contextId != null
                    && contextId.getContextName() != null ? contextId
                    .getContextName() + "-" : "";
            return contextPart + repository.getConfiguration().getId();
        }

        @Override
        public void revisionAdded(
                IExternalRepositoryProvider.IExternalRepository repository,
                String revision) {
            // ignoreRevisionEdit is true for any provider id other than "default". Listeners of
            // such repositories then receive null in revisionStart and revisionEnd instead of the
            // revision.
            firePersistenceEvent(repository.getConfiguration().getId(),
                    repository.getContextId(), revision,
                    !"default".equals(repository.getConfiguration()
                            .getProviderId()));
        }

    }

    /**
     * engine, protoProvider and objResolver are all set together by setPersistenceEngine, and stay
     * null until then.
     */
    private IPersistenceEngine engine = null;
    private IDataPrototypeProvider protoProvider = null;
    private IObjectResolver objResolver = null;

    private final ISecurityService securityService;

    private final IExternalRepositoryProviderRegistry providersRegistry;
    private final IRtConfigurationRegistry rtConfigurationRegistry;
    private SubterraURI revisionPrototype = null;
    private final ExternalRepositoryCallback callback;
    /**
     * Created in initModule. It is cancelled by the shutdown hook and by dispose, each of which
     * checks for null first.
     */
    private Timer pollingTimer;

    public RevisionsPersistenceModule(String workingDir,
            IExternalRepositoryProviderRegistry providersRegistry,
            IRtConfigurationRegistry rtConfigurationRegistry,
            ISecurityService securityService, IShutdownService shutdownService) {
        // Installs the default configuration provider on the runtime registry before initModule
        // later calls its initialize.
        rtConfigurationRegistry
                .setDefaultRepositoryConfigurationProvider(new RtDefaultRepositoryConfigurationProvider());
        this.rtConfigurationRegistry = rtConfigurationRegistry;
        this.providersRegistry = providersRegistry;
        this.securityService = securityService;
        // The working directory holds repos.properties and its temporary copy.
        callback = new ExternalRepositoryCallback(new File(workingDir));
        // Cancels the polling timer at shutdown so no poll starts after that point.
        shutdownService.registerShutdownHook(new Runnable() {

            @Override
            public void run() {
                if (pollingTimer != null) {
                    pollingTimer.cancel();
                }
            }
        });
    }

    @Override
    public IPersistenceEngine getPersistenceEngine() {
        return engine;
    }

    @Override
    public boolean isManagingLocation(ILocation location) {
        // Objects are recognised by URI prototype in isManagingObject, not by location.
        return false;
    }

    @Override
    public void setPersistenceEngine(IPersistenceEngine engine) {
        // Passing null clears the engine and all derived fields, but only if an engine was set
        // before.
        if (engine == null) {
            if (this.engine != null) {
                this.engine = null;
                protoProvider = null;
                revisionPrototype = null;
                objResolver = null;
            }
        } else {
            this.engine = engine;
            protoProvider = engine.getDataPrototypeProvider();
            // Requires the engine's prototype provider to define a prototype named "Revision"; its
            // id is what createDataObject instantiates.
            revisionPrototype = protoProvider.getDataPrototype("Revision")
                    .getId();
            objResolver = engine.getObjectResolver();
        }
    }

    @Override
    public Collection getObjects(Collection ids)
            throws UnknownObjectException, PersistenceException {
        // URIs for which createDataObject returns null are skipped, so the result can be shorter
        // than ids. Each element must be a SubterraURI, or the cast throws ClassCastException.
        List result = new ArrayList(ids.size());
        Iterator iter = ids.iterator();
        while (iter.hasNext()) {
            SubterraURI uri = (SubterraURI) iter.next();
            IDataObject dao = createDataObject(uri);
            if (dao != null)
                result.add(dao);
        }
        return result;
    }

    private IDataObject createDataObject(SubterraURI uri)
            throws UnknownPrototypeException, PersistenceException {
        // The URI as requested is kept and becomes the id of the built object.
        SubterraURI origUri = uri;
        IObjectId objectId = objResolver.getObjectIdForSubterraURI(uri);
        ILocalId localId = objectId.getLocalId();
        // Only URIs whose local id has prototype "Revision" are served; any other prototype
        // throws.
        if (!"Revision".equals(localId.getPrototypeName()))
            throw new UnknownPrototypeException(
                    "Only Revision prototype supported, uri= " + uri);
        // The object name of a Revision id is the revision it names. The revision part of the
        // local id is the revision the URI is pinned to.
        String name = localId.getObjectName();
        String revision = localId.getRevision();
        if (name != null) {
            name = name.trim();
        }
        // A URI pinned to a revision older than the revision it names refers to a time before that
        // revision existed; for example name "120" at revision "100" gives null. When both values
        // are present they must be decimal integers, or NumberFormatException is thrown.
        if (revision != null && name != null && Integer.parseInt(revision) < Integer.parseInt(name)) {
            return null; // non-existent
        }
        // The cluster name of the context is the repository name. Without it, the object cannot be
        // built, so null is returned after logging.
        String repoName = objectId.getContextId().getClusterName();
        if (repoName == null) {
            log.error("Revision URL without the cluster (repository) name, uri: "
                    + uri);
            return null;
        }
        // The trimmed object name is passed on as the revision.
        IDataObject dao = createDataObject(repoName, name, origUri);
        return dao;
    }

    private IDataObject createDataObject(String repoName, String revision,
            SubterraURI uri) {

        // The object always gets its id and "name". The remaining fields are set only when the
        // repository and its metadata for that revision are found.
        IDataObject object = DataObjectUtils.createDataObject(revisionPrototype);
        DataObjectUtils.setDataObjectId(object, uri, objResolver,
                protoProvider);
        object.setValue("name", revision);

        // determine the context
        IContextId contextId = objResolver.getObjectIdForSubterraURI(uri)
                .getContextId();

        // The cluster name is looked up as a unique id, which matches how getRevisionUri builds
        // URIs for registered repositories.
        IExternalRepositoryProvider.IExternalRepository repo = providersRegistry.getRepositoryByUniqueId(contextId
                .getClusterName());
        IRevisionMetaData revMeta = repo != null ? repo
                .getRevisionMetaData(revision) : null;
        if (revMeta != null) {
            object.setValue("author", revMeta.getAuthor());
            object.setValue("created", revMeta.getDate());
            object.setValue("message", revMeta.getDescription());
            object.setValue("repositoryName", repoName);
            object.setValue("internalCommit",
                    isInternalCommit(revMeta.getDescription()));
        }
        return object;
    }

    /**
     * For example, "Cydevia commit 42" gives true, while a null or differently prefixed
     * description gives false.
     */
    private boolean isInternalCommit(String description) {
        if (description != null && description.startsWith(COMMIT_MESSAGE_PREFIX)) {
            return true;
        }
        return false;
    }

    @Override
    public Collection createObjects(Collection objs)
            throws UnknownObjectException, PersistenceException {
        // Revisions come only from the external repositories, so creating, updating and removing
        // them is unsupported.
        throw new com.cydevia.subterra.persistence.UnsupportedOperationException();
    }

    @Override
    public void removeObjects(Collection ids) throws UnknownObjectException,
            PersistenceException {
        throw new com.cydevia.subterra.persistence.UnsupportedOperationException();

    }

    /**
     * Nothing is stored by this module, so there is no state to save.
     */
    @Override
    public void saveState() throws PersistenceException {
    }

    @Override
    public void updateObjects(Collection objs) throws ObjectConflictException,
            UnknownObjectException, PersistenceException {
        throw new com.cydevia.subterra.persistence.UnsupportedOperationException();

    }

    @Override
    public boolean isManagingObject(SubterraURI uri) {
        // Claims any URI whose local id has prototype "Revision", whether or not such a revision
        // exists.
        IObjectId objectId = objResolver.getObjectIdForSubterraURI(uri);
        ILocalId localId = objectId.getLocalId();
        return "Revision".equals(localId.getPrototypeName());
    }

    @Override
    public boolean isManagingObject(IDataObject obj) {
        // An object without an id cannot be a stored revision, so it is not claimed.
        if (obj.getId() == null) {
            return false;
        }
        return isManagingObject(obj.getId());
    }

    @Override
    public Collection getRevisionMetaObjects(SubterraURI uri)
            throws UnknownObjectException, PersistenceException {
        throw new com.cydevia.subterra.persistence.UnsupportedOperationException(
                uri + "");
    }

    @Override
    public boolean internalCheckNewObjectId(@NotNull IObjectId id,
            boolean skipGaps) {
        // No id is rejected: revision ids are never checked here for conflicts or gaps.
        return true;
    }

    // //////////////////////////////////////////////////////////////////////////
    // event handling
    // //////////////////////////////////////////////////////////////////////////
    private final Map<IObjectPersistenceListener, Collection<Object>> listeners = new LinkedHashMap<IObjectPersistenceListener, Collection<Object>>();

    @Override
    public void addObjectPersistenceListener(IObjectPersistenceListener l) {
        synchronized (listeners) {
            // Registering without ids stores an empty list, which firePersistenceEvent reads as
            // "all revisions". This replaces any id filter given before.
            listeners.put(l, new ArrayList<Object>());
        }
    }

    @Override
    public void addObjectPersistenceListener(IObjectPersistenceListener l,
            Collection ids) {
        synchronized (listeners) {
            // Adds ids to the listener's filter, creating it if needed. A listener first added
            // without ids becomes limited to these ids once they are added.
            Collection objCol = listeners.get(l);
            if (objCol == null) {
                objCol = new ArrayList<Object>();
                listeners.put(l, objCol);
            }
            objCol.addAll(ids);
        }
    }

    @Override
    public void removeObjectPersistenceListener(IObjectPersistenceListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    @Override
    public void stuffObjectPersistenceListener(IObjectPersistenceListener l,
            String startRev) throws PersistenceException {
        throw new com.cydevia.subterra.persistence.UnsupportedOperationException();
    }

    private void firePersistenceEvent(String repoName, IContextId contextId,
            String revision, boolean ignoreRevisionEdit) {
        // The URI is built the same way createDataObject expects to resolve it, so listeners can
        // load the object by this URI.
        SubterraURI uri = getRevisionUri(repoName, contextId, revision);
        Collection uris = Collections.singleton(uri);
        Map _listeners;
        synchronized (listeners) {
            // The map is copied under the lock, so listeners are called without holding it. Adds
            // or removes during dispatch do not change this pass.
            _listeners = new LinkedHashMap(listeners);
        }
        Iterator iter = _listeners.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Collection ids = (Collection) entry.getValue();
            // An empty id list means the listener wants every revision. Otherwise it is called
            // only if its ids contain this URI.
            if (ids.isEmpty() || ids.contains(uri)) {
                IObjectPersistenceListener l = (IObjectPersistenceListener) entry
                        .getKey();
                // Locking the listener keeps the start, created and end calls of one revision from
                // interleaving with another event or a reindex flag change.
                synchronized (l) {
                    String revisionEnd = ignoreRevisionEdit ? null : revision;
                    l.revisionStart(revisionEnd);
                    l.objectsCreated(uris);
                    l.revisionEnd(revisionEnd);
                }
            }
        }
    }

    private void fireReindexFlag(boolean reindex) {
        // Unlike firePersistenceEvent, this holds the listeners lock while calling each listener.
        synchronized (listeners) {
            for (Object element : listeners.keySet()) {
                IObjectPersistenceListener l = (IObjectPersistenceListener) element;
                synchronized (l) {
                    l.setReindex(reindex);
                }
            }
        }
    }

    /**
     * getRevisionObjectId
     *
     * @param contextId
     *            - the context id
     * @param revisionName
     *            - the revision name
     *
     * @return IObjectId- the object id
     */
    public static IObjectId getRevisionObjectId(IContextId contextId,
            String revisionName) {
        // A context with no cluster name cannot name a repository, so it is rejected instead of
        // building an id with a null repository.
        String repoName = contextId.getClusterName();
        if (repoName == null) {
            throw new IllegalArgumentException(
                    "The context does not contain cluster name: " + contextId);
        }
        return getRevisionObjectId(repoName, revisionName);
    }

    /**
     * getRevisionObjectId
     *
     * @param repoName
     *            - the repository name
     * @param revisionName
     *            - the revision name
     *
     * @return IObjectId- the object id
     */
    public static IObjectId getRevisionObjectId(String repoName,
            String revisionName) {
        // The id is the "Revision" prototype with the revision as object name, in the global
        // context of the repository. For example, repository "main" and revision "42" give the
        // Revision "42" of context "main".
        ILocalId localId = LocalId.getLocalId("Revision", revisionName);
        IContextId contextId = ContextId.getGlobalContextId(repoName);
        IObjectId objectId = ObjectId
                .getCrossContextObjectId(contextId, localId);
        return objectId;
    }

    private SubterraURI getRevisionUri(String repoName, IContextId contextId,
            String revisionName) {
        IExternalRepositoryProvider.IExternalRepository repository = providersRegistry.getRepository(repoName,
                contextId);
        // For a registered repository, the name is swapped for its unique id, which
        // createDataObject later passes to getRepositoryByUniqueId.
        if (repository != null) { // use the unique id of a registered repository
            repoName = providersRegistry.getRepositoryUniqueId(repository);
        }

        IObjectId objectId = getRevisionObjectId(repoName, revisionName);
        return objResolver.getSubterraURIForObjectId(objectId);
    }

    @Override
    public void initModule(boolean cleanInit) {
        // A missing or unreadable state file means the last processed revisions are unknown, so
        // listeners are put into reindex mode.
        boolean shouldReindex = !callback.loadStates();
        log.info("Processing new revisions [START].");
        StartupMonitor.logPhaseStart("Revisions processing");
        // Autosave is off during the startup poll; the file is written once, after all
        // repositories are processed.
        callback.setAutosaveState(false);
        if (shouldReindex) {
            // Listeners are told to reindex before any revision is reported and told to stop after
            // the whole startup pass.
            fireReindexFlag(true);
        }
        // The registry gets the callback, through which providers remember states and report
        // revisions via revisionAdded.
        providersRegistry.initialize(callback);
        rtConfigurationRegistry.initialize();
        providersRegistry.visitRepositories(new IExternalRepositoryProviderRegistry.IVisitor() {

            @Override
            public void visit(IExternalRepositoryProvider.IExternalRepository repo) {
                IExternalRepositoryProvider.IExternalRepositoryConfiguration configuration = repo.getConfiguration();
                StartupMonitor.logPhaseChild(String.format(
                        "Processing new revisions from repository %s in context %s",
                        configuration.getId(), repo.getContextId()));
                String state = callback.getRememberedState(repo);
                IExternalRepositoryProvider.IExternalRepository.PollMode pollMode;
                // A repository with no remembered state starts from its current revision or its
                // first, as PersistenceSettings chooses. A remembered state resumes with CONTINUE.
                if (state == null) {
                    pollMode = PersistenceSettings
                            .shouldReindexFromHeadRevision() ? IExternalRepositoryProvider.IExternalRepository.PollMode.FROM_CURRENT
                            : IExternalRepositoryProvider.IExternalRepository.PollMode.FROM_FIRST;
                } else {
                    pollMode = IExternalRepositoryProvider.IExternalRepository.PollMode.CONTINUE;
                }
                // A failure in one repository is logged, and the other repositories are still
                // processed.
                try {
                    repo.poll(pollMode);
                } catch (Exception e) {
                    log.error(String.format(
                            "Unable to process revisions from repository %s in context %s",
                            configuration.getId(), repo.getContextId()), e);
                }
                log.info(String
                        .format("Processing new revisions from repository %s in context %s finished",
                                configuration.getId(), repo.getContextId()));
            }
        });
        // Autosave is turned back on before the single save, so later state changes made by
        // polling are written as they happen.
        callback.setAutosaveState(true);
        callback.saveStates();
        if (shouldReindex) {
            fireReindexFlag(false);
        }
        log.info("Processing new revisions [FINISHED].");
        StartupMonitor.logPhaseEnd("Revisions processing");
        // Repositories that poll themselves are started only after the startup pass and the state
        // save.
        providersRegistry.visitRepositories(new IExternalRepositoryProviderRegistry.IVisitor() {

            @Override
            public void visit(IExternalRepositoryProvider.IExternalRepository repo) {
                if (repo.allowsAutoPolling()) {
                    repo.startAutoPolling();
                }
            }
        });
        // start timer for polling for new revisions
        pollingTimer = new Timer("Repository Polling Timer", true);
        // The timer thread is a daemon, so it does not keep the JVM alive. Each tick polls only
        // repositories that do not poll themselves, always in CONTINUE mode. Exceptions are logged
        // per repository, since an exception escaping a TimerTask would stop the timer.
        pollingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                providersRegistry.visitRepositories(new IExternalRepositoryProviderRegistry.IVisitor() {
                    @Override
                    public void visit(final IExternalRepositoryProvider.IExternalRepository repo) {
                        // Polling runs as the system user, since the timer thread carries no user
                        // of its own.
                        securityService.doAsSystemUser(new PrivilegedAction<Object>() {
                            @Override
                            public Object run() {
                                if (!repo.allowsAutoPolling()) {
                                    try {
                                        repo.poll(IExternalRepositoryProvider.IExternalRepository.PollMode.CONTINUE);
                                    } catch (Exception e) {
                                        log.error(
                                                "Polling failed for external repository: "
                                                        + repo.getConfiguration()
                                                                .getId() + " "
                                                        + repo.getContextId()
                                                                .toNormalizedString(),
                                                e);
                                    }
                                }
                                return null;
                            }
                        });
                    }
                });
            }
        }, POLLING_PERIOD, POLLING_PERIOD);
    }

    @Override
    public void dispose() {
        // Stops the polling timer before the registry is disposed, so no tick polls a disposed
        // repository.
        if (pollingTimer != null) {
            pollingTimer.cancel();
        }
        providersRegistry.dispose();
    }
}
