/*
 * Maps the objects of one context to XML documents in the file storage and back, and turns the
 * repository's file change events into per-revision object notifications. Reads look in the
 * current transaction's LRU document cache before the file storage; createObjects, updateObjects
 * and removeObjects first pass checkWritable, then set or delete the document and record the
 * result in that cache. File events collect in pending per revision until revisionAdded fires
 * them; fire then updates the object map, saves it to disk, calls the outside cache invalidator
 * and finally the listeners. The object map is loaded in the constructor before the storage
 * registers for events, and reinit rebuilds it from a full walk of the objects folder.
 */
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.SubterraURI;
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
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.context.IContext;
import com.cydevia.subterra.persistence.document.internal.DocumentFormat;
import com.cydevia.subterra.persistence.file.IExtendedFileChangesListener;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores the objects of one context as XML documents (see {@link DocumentFormat}) in the
 * repository, through the engine's file storage: the object ${Proto}name lives in
 * "&lt;context location&gt;/.cydevia/objects/Proto/name.xml" (a contained object in the folders of
 * its containers), and each version of the document is a version of the object.
 * <p>
 * Writes go into the caller's transaction; until it ends, reads of the written objects in that
 * transaction are served from a bounded per-transaction document cache. The changes reach the
 * listeners when the repository reports the committed revision: the storage listens to its
 * locations and fires revisionStart, the created, modified and removed objects and revisionEnd
 * for each revision. It keeps the last changed revision of each object in an object map on disk,
 * so that {@link #reinit} reports only what changed while the program was down.
 */
public class DocumentStorage implements IDocumentStorage, IExtendedFileChangesListener
{
    private static final Logger log = Logger.getLogger(DocumentStorage.class);

    /**
     * Folder of the documents, relative to the context location.
     */
    public static final String OBJECTS_FOLDER = ".cydevia/objects";

    /**
     * File names of the documents, the object map and the promotion log; getLocalId accepts only a
     * last path component that ends with this extension.
     */
    private static final String EXTENSION = ".xml";
    private static final String OBJECT_MAP_FILE = "objects.map";
    private static final String PROMOTION_LOG_FILE = "promotion.log";

    /**
     * Keys a stored object gets when read and that are not written back: the document location
     * and the revision the read version was last changed in.
     */
    public static final String KEY_LOCATION = "location";
    public static final String KEY_REVISION = "revision";

    /**
     * Folders moved in the repository: old location to new one, across all storages.
     */
    private static final Map<ILocation, ILocation> movedFolders = new ConcurrentHashMap<>();

    /**
     * Decides the size of the per-transaction document cache.
     */
    public interface ICachingStrategy
    {
        int getTransactionalDocumentCacheSize();
    }

    /**
     * Drops changed objects from the caches outside the storage.
     */
    public interface ICachesInvalidator
    {
        /**
         * @param uris URIs of changed objects
         * @param addWIsSublocs also drop the objects contained in them
         */
        void invalidateInCaches(Collection uris, boolean addWIsSublocs);
    }

    /**
     * The changes of one revision, gathered until the revision is complete.
     */
    private static final class Changes
    {
        /**
         * Insertion-ordered sets, so listeners get the ids in the order the events came, and each
         * id appears at most once per set.
         */
        final Set<ILocalId> created = new LinkedHashSet<>();
        final Set<ILocalId> modified = new LinkedHashSet<>();
        final Set<ILocalId> removed = new LinkedHashSet<>();
    }

    /**
     * Marks an object removed in the current transaction.
     */
    private static final IDataObject REMOVED = DataObjectUtils.createDataObject(null);

    @NotNull
    private final IPersistenceEngine engine;
    @NotNull
    private final IContextId contextId;
    @NotNull
    private final IFileStorage fileStorage;
    @NotNull
    private final IObjectResolver resolver;
    @NotNull
    private final IDataPrototypeProvider prototypes;
    @Nullable
    private final IIdGenerator idGenerator;
    @NotNull
    private final File promotionLogDir;
    @NotNull
    private final File objectMapsDir;
    /**
     * Only when true does the constructor register with the file storage and shutdownPermanently
     * unregister.
     */
    private final boolean listenToChanges;
    private final boolean readOnly;
    @NotNull
    private final ICachingStrategy cachingStrategy;
    @Nullable
    private final ICachesInvalidator cachesInvalidator;
    @NotNull
    private final ILocation contextLocation;
    @NotNull
    private final ILocation objectsRoot;
    /**
     * All absolute: relative ones are resolved below contextLocation in the constructor;
     * isManagingLocation and the file change registration both use this list.
     */
    @NotNull
    private final List<ILocation> locations = new ArrayList<>();
    /**
     * Copy-on-write, so fire and reinit can loop over the listeners while others are added or
     * removed.
     */
    @NotNull
    private final List<IObjectPersistenceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Last changed revision of each object (local id without revision).
     */
    @NotNull
    private final Map<ILocalId, String> objectMap = new HashMap<>();
    /**
     * Last changed revision of the objects removed while the storage runs, so that their history
     * stays readable.
     */
    @NotNull
    private final Map<ILocalId, String> removedObjects = new ConcurrentHashMap<>();
    /**
     * One document cache per live transaction; an entry goes when its transaction completes, and
     * all go on shutdownPermanently.
     */
    @NotNull
    private final Map<Transaction, Map<ILocalId, IDataObject>> transactionalCaches = new ConcurrentHashMap<>();
    /**
     * Changes by revision, in the order the revisions came; the key "" stands for changes without
     * revision.
     */
    @NotNull
    private final Map<String, Changes> pending = new LinkedHashMap<>();

    /**
     * A value of 0 or below makes checkWritable refuse changes; volatile so that every writing
     * thread sees a change without locking.
     */
    private volatile int autoPromotion = 1;
    /**
     * Set by shutdownPermanently; checkWritable refuses every change afterwards.
     */
    private volatile boolean shutDown;

    /**
     * @param locations the locations of the context the storage watches (relative ones below the
     *            context location); the documents go to {@link #OBJECTS_FOLDER}, which must be one
     *            of them or below one
     * @param idGenerator issues the numbers new objects are named by
     * @param promotionLogDir where the log of the changes written by the storage goes
     * @param objectMapsDir where the object map goes
     * @param listenToChanges whether the storage listens to the repository for changes
     * @param readOnly whether the storage refuses changes
     */
    public DocumentStorage(@NotNull IPersistenceEngine engine, @NotNull IContextId contextId, @NotNull Collection<ILocation> locations,
            @Nullable IIdGenerator idGenerator, @NotNull File promotionLogDir, @NotNull File objectMapsDir, boolean listenToChanges,
            boolean readOnly, @NotNull ICachingStrategy cachingStrategy, @Nullable ICachesInvalidator cachesInvalidator)
            throws PersistenceException
    {
        this.engine = engine;
        this.contextId = contextId;
        this.fileStorage = engine.getFileStorage();
        this.resolver = engine.getObjectResolver();
        this.prototypes = engine.getDataPrototypeProvider();
        this.idGenerator = idGenerator;
        this.promotionLogDir = promotionLogDir;
        this.objectMapsDir = objectMapsDir;
        this.listenToChanges = listenToChanges;
        this.readOnly = readOnly;
        this.cachingStrategy = cachingStrategy;
        this.cachesInvalidator = cachesInvalidator;
        // Fails with the context manager's exception when the context is unknown; a context
        // without location cannot hold documents, so construction stops.
        IContext context = engine.getContextManager().getContext(contextId);
        ILocation contextLoc = context.getLocation();
        if (contextLoc == null)
        {
            throw new PersistenceException("The context " + contextId + " has no location");
        }
        // The revision is dropped so that every document location built from it points at the
        // head.
        this.contextLocation = contextLoc.removeRevision();
        this.objectsRoot = contextLocation.append(OBJECTS_FOLDER);
        for (ILocation loc : locations)
        {
            // A relative location such as "a/b" is taken below the context location; absolute ones
            // are kept as given.
            this.locations.add(loc.isRelative() ? contextLocation.append(loc) : loc);
        }
        // Loaded before registering for events, so resourceCreated can already tell known objects
        // (modified) from new ones (created).
        loadObjectMap();
        if (listenToChanges)
        {
            // A copy is handed over, so the storage's own list is not passed out.
            fileStorage.addFileChangesListener(this, new ArrayList<>(this.locations));
        }
    }

    @Override
    @NotNull
    public IContextId getContextId()
    {
        return contextId;
    }

    /**
     * Sets how changes are promoted into the repository: at 1 or more each change is written into
     * the repository in the caller's transaction as it is made; at 0 the storage refuses changes.
     */
    public void setAutoPromotion(int autoPromotion)
    {
        this.autoPromotion = autoPromotion;
    }

    /**
     * The location the object at the given (past) location has now: the same path, without
     * revision, with the folders moved since then replaced by their new locations.
     */
    @NotNull
    public static ILocation getCurrentLocation(@NotNull ILocation location)
    {
        ILocation current = location.removeRevision();
        // Each pass rewrites the path by the first moved folder that is a root of it; passes
        // repeat until none matches, so chained moves compose: with /a moved to /b and /b to /c,
        // /a/x becomes /b/x and then /c/x.
        boolean moved = true;
        // The guard caps the passes at 100, which ends the loop when the moves form a cycle such
        // as /a to /b and /b to /a.
        for (int guard = 0; moved && guard < 100; guard++)
        {
            moved = false;
            for (Map.Entry<ILocation, ILocation> e : movedFolders.entrySet())
            {
                if (current.hasRootLocation(e.getKey()))
                {
                    current = e.getValue().append(current.getRelativeLocation(e.getKey()));
                    moved = true;
                    // The scan restarts on the rewritten path, since ConcurrentHashMap gives no
                    // fixed iteration order.
                    break;
                }
            }
        }
        return current;
    }

    // ------------------------------------------------------------------ layout

    /**
     * @return the location of the document of the object (without revision)
     */
    @NotNull
    public ILocation getLocation(@NotNull ILocalId localId)
    {
        // The containment chain is built outermost container first, since each level of it becomes
        // one pair of folders.
        List<ILocalId> chain = new ArrayList<>();
        for (ILocalId id = localId.removeRevision(); id != null; id = id.getContainerId())
        {
            chain.add(0, id);
        }
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < chain.size(); i++)
        {
            ILocalId id = chain.get(i);
            if (i > 0)
            {
                path.append('/');
            }
            // Each level adds its encoded prototype folder and encoded object name: ${Task}7
            // contained in ${Project}p1 gives Project/p1/Task/7, and the extension goes on the
            // last name only.
            path.append(encode(id.getPrototypeName())).append('/').append(encode(id.getObjectName()));
        }
        return objectsRoot.append(path.append(EXTENSION).toString());
    }

    /**
     * @return the local id of the object whose document is at the location, or null when the
     *         location holds no document of this storage
     */
    @Nullable
    public ILocalId getLocalId(@NotNull ILocation location)
    {
        ILocation loc = location.removeRevision();
        // The objects root itself and anything outside it hold no document of this storage.
        if (!loc.hasRootLocation(objectsRoot) || loc.equals(objectsRoot))
        {
            return null;
        }
        List<?> components = loc.getRelativeLocation(objectsRoot).getComponents();
        int n = components.size();
        String last = String.valueOf(components.get(n - 1));
        // A document path is made of prototype/name pairs, so an odd count or a last name without
        // the extension is not a document: Project/p1 (a container's folder) and Project/p1/Task
        // both give null.
        if (n % 2 != 0 || !last.endsWith(EXTENSION))
        {
            return null;
        }
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < n; i += 2)
        {
            String name = String.valueOf(components.get(i + 1));
            if (i + 2 == n)
            {
                name = name.substring(0, name.length() - EXTENSION.length());
            }
            if (i > 0)
            {
                id.append('/');
            }
            // Rebuilds the string form that getLocation encoded: Project/p1/Task/7.xml becomes
            // ${Project}p1/${Task}7, with the extension cut from the last name.
            id.append("${").append(decode(String.valueOf(components.get(i)))).append('}').append(decode(name));
        }
        // A path that does not parse as an object id is not a document of this storage, so null is
        // returned instead of an exception.
        try
        {
            return ObjectId.getObjectIdFromString(id.toString()).getLocalId();
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Letters, digits, '-' and '.' stay; every other byte of the UTF-8 form becomes "_" and two hex
     * digits.
     */
    @NotNull
    static String encode(@NotNull String name)
    {
        // Works on the UTF-8 bytes, so a non-ASCII character becomes one escape per byte; "a b"
        // becomes "a_20b", and "_" itself becomes "_5F", which keeps decode unambiguous.
        StringBuilder sb = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8))
        {
            // Masking gives the unsigned value 0 to 255; bytes of 128 and up never fall in the
            // kept ranges, so they are always escaped.
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.')
            {
                sb.append(c);
            }
            else
            {
                sb.append('_').append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    @NotNull
    static String decode(@NotNull String name)
    {
        // Each input character yields at most one byte, so name.length() bytes always suffice.
        byte[] bytes = new byte[name.length()];
        int n = 0;
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // An underscore with two more characters after it is read as one hex byte; the bytes
            // are joined and decoded as UTF-8 only at the end, so multi-byte characters come back
            // whole.
            if (c == '_' && i + 2 < name.length())
            {
                bytes[n++] = (byte) Integer.parseInt(name.substring(i + 1, i + 3), 16);
                i += 2;
            }
            else
            {
                // Other characters are kept as their low byte, which is exact for the ASCII
                // letters, digits, '-' and '.' that encode leaves as they are.
                bytes[n++] = (byte) c;
            }
        }
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }

    @NotNull
    private SubterraURI getUri(@NotNull ILocalId localId)
    {
        // The id is built across contexts, so the URI always names this storage's context.
        return resolver.getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(contextId, localId));
    }

    @NotNull
    private ILocalId getLocalId(@NotNull SubterraURI uri)
    {
        return resolver.getObjectIdForSubterraURI(uri).getLocalId();
    }

    @Override
    public boolean isManagingObject(@NotNull SubterraURI uri)
    {
        // Only the context of the id counts; the object need not exist.
        IObjectId id = resolver.getObjectIdForSubterraURI(uri);
        return contextId.equals(id.getContextId());
    }

    @Override
    public boolean isManagingLocation(@NotNull ILocation location)
    {
        ILocation loc = location.removeRevision();
        for (ILocation l : locations)
        {
            // A location counts when it lies under any watched location, its revision ignored.
            if (loc.hasRootLocation(l))
            {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ reading

    @Override
    @NotNull
    public List<IDataObject> getObjects(@NotNull Collection<SubterraURI> uris) throws UnknownObjectException, PersistenceException
    {
        List<IDataObject> result = new ArrayList<>(uris.size());
        // Looked up without creating, so a read never starts a cache; outside a transaction the
        // cache is null and every read goes to the file storage.
        Map<ILocalId, IDataObject> txCache = getTransactionalCache(false);
        for (SubterraURI uri : uris)
        {
            ILocalId localId = getLocalId(uri);
            // Only head reads use the cache; a URI with a revision always reads that version from
            // the file storage.
            if (localId.getRevision() == null && txCache != null)
            {
                IDataObject cached;
                synchronized (txCache)
                {
                    cached = txCache.get(localId);
                }
                // An object removed earlier in this transaction counts as unknown for it.
                if (cached == REMOVED)
                {
                    throw new UnknownObjectException(uri);
                }
                if (cached != null)
                {
                    // Hands out cloneDataObject's result rather than the cached instance, so the
                    // cache entry stays as it was written.
                    result.add(DataObjectUtils.cloneDataObject(cached));
                    continue;
                }
            }
            result.add(readObject(uri, localId));
        }
        return result;
    }

    @NotNull
    private IDataObject readObject(@NotNull SubterraURI uri, @NotNull ILocalId localId) throws PersistenceException
    {
        ILocation loc = getLocation(localId);
        if (localId.getRevision() != null)
        {
            // A revisioned id reads that version of the document.
            loc = loc.setRevision(localId.getRevision());
        }
        // A missing location, or a folder at it, means the object is unknown.
        if (!fileStorage.exists(loc) || !fileStorage.isFile(loc))
        {
            throw new UnknownObjectException(uri);
        }
        IDataObject dao = DataObjectUtils.createDataObject(null);
        // The id is set before parsing, so DocumentFormat.read fills an object that already
        // carries its URI.
        DataObjectUtils.setDataObjectId(dao, uri, resolver, prototypes);
        String storedPrototype;
        try (InputStream in = fileStorage.getContent(loc))
        {
            storedPrototype = DocumentFormat.read(in, dao, contextId, engine.getReferenceResolver());
        }
        catch (IOException e)
        {
            throw new PersistenceException("Cannot read " + loc, e);
        }
        // The prototype named in the document must match the one in the id; a document of another
        // prototype found at this path is rejected.
        if (!localId.getPrototypeName().equals(storedPrototype))
        {
            throw new UnknownDocumentFormatException("The document " + loc + " holds a " + storedPrototype + ", not a "
                    + localId.getPrototypeName());
        }
        // Adds the two read-only keys; loc carries the revision when one was asked for. write
        // clears both before a document is saved.
        dao.setValue(KEY_LOCATION, loc);
        dao.setValue(KEY_REVISION, fileStorage.getLastChangedRevision(loc));
        return dao;
    }

    @Override
    @NotNull
    public List<SubterraURI> getRevisionMetaObjects(@NotNull SubterraURI uri) throws UnknownObjectException, PersistenceException
    {
        ILocalId localId = getLocalId(uri);
        ILocation loc = getLocation(localId);
        // The history ends at the asked revision, else at the current revision of the document,
        // else, for an object removed while the storage runs, at its last changed revision kept in
        // removedObjects.
        String until = localId.getRevision();
        if (until == null)
        {
            until = fileStorage.exists(loc) ? fileStorage.getCurrentRevision(loc) : removedObjects.get(localId);
        }
        if (until == null)
        {
            throw new UnknownObjectException(uri);
        }
        // The document is looked up at that revision, so the path of a removed document still
        // resolves.
        ILocation at = loc.setRevision(until);
        if (!fileStorage.exists(at))
        {
            throw new UnknownObjectException(uri);
        }
        List<String> revisions = new ArrayList<>();
        // Gets the revisions' metadata of the document at until, starting from the oldest
        // revision, and keeps only their names.
        for (Object meta : fileStorage.getRevisionsMetaData(at, fileStorage.getOldestRevisionName(), false))
        {
            revisions.add(((IRevisionMetaData) meta).getName());
        }
        // Sorted by the repository's revision order; the LinkedHashSet below drops duplicate names
        // while keeping that order, so r1, r3, r3, r7 give three URIs.
        Collections.sort(revisions, fileStorage.getRevisionComparator());
        List<SubterraURI> result = new ArrayList<>(revisions.size());
        ILocalId noRevision = localId.removeRevision();
        for (String revision : new LinkedHashSet<>(revisions))
        {
            result.add(getUri(noRevision.setRevision(revision)));
        }
        return result;
    }

    /**
     * Adds the revisions the object has in this storage; an object with no history adds none.
     */
    public void collectRevisions(@NotNull ILocalId localId, @NotNull Collection<String> revisions)
    {
        try
        {
            // The revision is stripped so the whole history is read, up to the current or last
            // known revision.
            for (SubterraURI version : getRevisionMetaObjects(getUri(localId.removeRevision())))
            {
                revisions.add(getLocalId(version).getRevision());
            }
        }
        catch (PersistenceException e)
        {
            // A persistence failure only adds nothing; its cause is logged at debug level.
            if (log.isDebugEnabled())
            {
                log.debug("No history of " + localId + " in " + contextId, e);
            }
        }
    }

    // ------------------------------------------------------------------ writing

    private void checkWritable() throws PersistenceException
    {
        // Refuses when read-only, when auto promotion is 0 or below, or after shutdownPermanently.
        if (readOnly || autoPromotion <= 0 || shutDown)
        {
            throw new PersistenceException("The document storage of " + contextId + " takes no changes");
        }
    }

    @Override
    @NotNull
    public List<SubterraURI> createObjects(@NotNull Collection<IDataObject> daos) throws PersistenceException
    {
        checkWritable();
        List<SubterraURI> result = new ArrayList<>(daos.size());
        for (IDataObject dao : daos)
        {
            // The prototype name comes from the object's prototype URI, not from its id.
            String prototype = resolver.getDataPrototypeNameForSubterraURI(dao.getPrototype());
            ILocalId localId = null;
            // A given permanent id is kept and must not exist for this transaction; a null or
            // temporary id gets a fresh name from newLocalId.
            if (dao.getId() != null)
            {
                ILocalId given = getLocalId(dao.getId()).removeRevision();
                if (!given.isTemporary())
                {
                    localId = given;
                    if (existsNow(localId))
                    {
                        throw new PersistenceException("The object " + dao.getId() + " exists already");
                    }
                }
            }
            if (localId == null)
            {
                localId = newLocalId(prototype);
            }
            SubterraURI uri = getUri(localId);
            write(localId, uri, dao, prototype, "create");
            result.add(uri);
        }
        return result;
    }

    /**
     * Names a new object with the next free number the id generator issues for its folder.
     */
    @NotNull
    private ILocalId newLocalId(@NotNull String prototype) throws PersistenceException
    {
        if (idGenerator == null)
        {
            throw new PersistenceException("No id generator to name a new " + prototype);
        }
        // The generator gets the prototype's folder and a check that treats a number as free when
        // no object with it exists now: with Task/1 and Task/2 present the check rejects 1 and 2.
        ILocation folder = objectsRoot.append(encode(prototype));
        try
        {
            return LocalId.getLocalId(prototype, String.valueOf(idGenerator.generateNewId(folder, prototype, id -> {
                try
                {
                    return !existsNow(LocalId.getLocalId(prototype, String.valueOf(id)));
                }
                catch (PersistenceException e)
                {
                    // The check cannot throw checked exceptions, so the failure is wrapped here
                    // and ends up as the cause inside the PersistenceException below.
                    throw new IllegalStateException(e);
                }
            })));
        }
        catch (Exception e)
        {
            throw new PersistenceException("Cannot name a new " + prototype, e);
        }
    }

    /**
     * Whether the object exists for the current transaction.
     */
    private boolean existsNow(@NotNull ILocalId localId) throws PersistenceException
    {
        // The transaction's own writes win over the file storage: a cached object exists, the
        // REMOVED marker does not; an evicted or never cached id falls back to the file storage.
        Map<ILocalId, IDataObject> txCache = getTransactionalCache(false);
        if (txCache != null)
        {
            synchronized (txCache)
            {
                IDataObject cached = txCache.get(localId);
                if (cached != null)
                {
                    return cached != REMOVED;
                }
            }
        }
        return fileStorage.exists(getLocation(localId));
    }

    @Override
    public void updateObjects(@NotNull Collection<IDataObject> daos) throws UnknownObjectException, PersistenceException
    {
        checkWritable();
        for (IDataObject dao : daos)
        {
            // The revision of the given id is dropped, so an update always writes the head
            // document.
            ILocalId localId = getLocalId(dao.getId()).removeRevision();
            if (!existsNow(localId))
            {
                throw new UnknownObjectException(dao.getId());
            }
            String prototype = resolver.getDataPrototypeNameForSubterraURI(dao.getPrototype());
            write(localId, getUri(localId), dao, prototype, "modify");
        }
    }

    private void write(@NotNull ILocalId localId, @NotNull SubterraURI uri, @NotNull IDataObject dao, @NotNull String prototype,
            @NotNull String action) throws PersistenceException
    {
        // The two read-only keys are cleared on a clone, not on the caller's object, so they never
        // reach the document.
        IDataObject stored = DataObjectUtils.cloneDataObject(dao);
        stored.setValue(KEY_LOCATION, null);
        stored.setValue(KEY_REVISION, null);
        byte[] document;
        try
        {
            document = DocumentFormat.write(stored, prototype, contextId, engine.getReferenceResolver());
        }
        catch (IOException e)
        {
            throw new PersistenceException("Cannot write " + uri, e);
        }
        ILocation loc = getLocation(localId);
        fileStorage.setContent(loc, new ByteArrayInputStream(document), null);
        // Creates the transaction's cache on the first write; outside a transaction nothing is
        // cached.
        Map<ILocalId, IDataObject> txCache = getTransactionalCache(true);
        if (txCache != null)
        {
            IDataObject cached = DataObjectUtils.cloneDataObject(dao);
            // The cached copy gets the final URI, which for a created object takes the place of
            // its temporary one, and the document location.
            DataObjectUtils.setDataObjectId(cached, uri, resolver, prototypes);
            cached.setValue(KEY_LOCATION, loc);
            synchronized (txCache)
            {
                txCache.put(localId, cached);
            }
        }
        // Logged after the write; a failure to log only warns and does not undo the write.
        logPromotion(action, uri);
    }

    @Override
    public void removeObjects(@NotNull Collection<SubterraURI> uris) throws UnknownObjectException, PersistenceException
    {
        checkWritable();
        for (SubterraURI uri : uris)
        {
            ILocalId localId = getLocalId(uri).removeRevision();
            if (!existsNow(localId))
            {
                throw new UnknownObjectException(uri);
            }
            // The head document is deleted; once the removal is reported, removedObjects keeps its
            // last revision so its history stays readable.
            fileStorage.delete(getLocation(localId));
            Map<ILocalId, IDataObject> txCache = getTransactionalCache(true);
            if (txCache != null)
            {
                synchronized (txCache)
                {
                    // Within this transaction the marker makes getObjects and existsNow treat the
                    // object as gone.
                    txCache.put(localId, REMOVED);
                }
            }
            logPromotion("remove", uri);
        }
    }

    private void logPromotion(@NotNull String action, @NotNull SubterraURI uri)
    {
        // mkdirs does nothing when the folder is already there.
        promotionLogDir.mkdirs();
        // One tab-separated line per change: time, action (create, modify or remove) and URI.
        String line = new Date() + "\t" + action + "\t" + uri + System.lineSeparator();
        try
        {
            Files.write(new File(promotionLogDir, PROMOTION_LOG_FILE).toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            log.warn("Cannot write the promotion log in " + promotionLogDir, e);
        }
    }

    // ------------------------------------------------------------------ transactional cache

    /**
     * @param create whether to make the cache of the current transaction when it has none
     * @return the document cache of the current transaction, or null outside a transaction
     */
    @Nullable
    private Map<ILocalId, IDataObject> getTransactionalCache(boolean create) throws PersistenceException
    {
        // No transaction provider, or no active transaction, means no cache.
        final Transaction tx = engine.getTransactionProvider() != null ? engine.getTransactionProvider().getTransaction() : null;
        if (tx == null)
        {
            return null;
        }
        Map<ILocalId, IDataObject> cache = transactionalCaches.get(tx);
        if (cache == null && create)
        {
            // At least one entry, whatever the strategy returns.
            final int size = Math.max(1, cachingStrategy.getTransactionalDocumentCacheSize());
            // Access order plus removeEldestEntry makes an LRU cache: with size 2, writing A and
            // B, reading A, then writing C evicts B, and later reads of B go back to the file
            // storage.
            cache = new LinkedHashMap<ILocalId, IDataObject>(16, 0.75f, true)
            {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<ILocalId, IDataObject> eldest)
                {
                    return size() > size;
                }
            };
            // Put in before registering and taken out again if registering fails, so no cache
            // stays behind for a transaction it cannot follow.
            transactionalCaches.put(tx, cache);
            try
            {
                tx.registerSynchronization(new Synchronization()
                {
                    @Override
                    public void beforeCompletion()
                    {
                    }

                    @Override
                    public void afterCompletion(int status)
                    {
                        // Dropped on commit and rollback alike, since afterCompletion runs in both
                        // cases.
                        transactionalCaches.remove(tx);
                    }
                });
            }
            catch (Exception e)
            {
                transactionalCaches.remove(tx);
                throw new PersistenceException("Cannot follow the transaction", e);
            }
        }
        return cache;
    }

    /**
     * Drops the objects from the document cache of the current transaction.
     *
     * @param addWIsSublocs also drop the objects contained in them
     */
    public void invalidateTransactionalDocumentCacheIfNeeded(@NotNull Collection<ILocalId> ids, boolean addWIsSublocs)
    {
        Map<ILocalId, IDataObject> cache;
        try
        {
            // Never creates a cache; a failure to get the transaction just leaves nothing to drop.
            cache = getTransactionalCache(false);
        }
        catch (PersistenceException e)
        {
            return;
        }
        if (cache == null)
        {
            return;
        }
        Set<ILocalId> drop = new LinkedHashSet<>();
        for (ILocalId id : ids)
        {
            // Revisions are stripped, since the cache is keyed by ids without revision.
            drop.add(id.removeRevision());
        }
        synchronized (cache)
        {
            for (Iterator<ILocalId> i = cache.keySet().iterator(); i.hasNext();)
            {
                ILocalId cached = i.next();
                if (drop.contains(cached))
                {
                    i.remove();
                }
                else if (addWIsSublocs)
                {
                    // With addWIsSublocs an entry is also dropped when any of its containers is in
                    // the set: dropping ${Project}p1 drops ${Project}p1/${Task}7 too.
                    for (ILocalId c = cached.getContainerId(); c != null; c = c.getContainerId())
                    {
                        if (drop.contains(c.removeRevision()))
                        {
                            i.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ listeners and changes

    @Override
    public void addObjectPersistenceListener(@NotNull IObjectPersistenceListener listener)
    {
        // Each listener is kept once, so a second add does not double its calls.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    @Override
    public void removeObjectPersistenceListener(@NotNull IObjectPersistenceListener listener)
    {
        listeners.remove(listener);
    }

    @NotNull
    private Changes pendingChanges(@Nullable String revision)
    {
        // Events without revision share the "" entry, which revisionAdded fires with the next
        // revision it is told of.
        String key = revision != null ? revision : "";
        Changes changes = pending.get(key);
        if (changes == null)
        {
            pending.put(key, changes = new Changes());
        }
        return changes;
    }

    @Override
    public void resourceCreated(ILocation location)
    {
        synchronized (pending)
        {
            Changes changes = pendingChanges(location.getRevision());
            // A folder may bring many documents at once, such as a moved or copied container
            // folder.
            for (ILocalId id : documentsAt(location))
            {
                // A creation after a removal in the same revision cancels the removal; the object
                // map then decides whether it counts as created or modified.
                changes.removed.remove(id);
                synchronized (objectMap)
                {
                    (objectMap.containsKey(id) ? changes.modified : changes.created).add(id);
                }
            }
        }
    }

    @Override
    public void resourceModified(ILocation location)
    {
        // Only a document itself counts; a modified folder carries no object change.
        ILocalId id = getLocalId(location);
        if (id != null)
        {
            synchronized (pending)
            {
                Changes changes = pendingChanges(location.getRevision());
                // An object created in the same revision stays reported as created only.
                if (!changes.created.contains(id))
                {
                    changes.modified.add(id);
                }
            }
        }
    }

    @Override
    public void resourcesRemoved(Collection<ILocation> removed)
    {
        synchronized (pending)
        {
            for (ILocation location : removed)
            {
                Changes changes = pendingChanges(location.getRevision());
                // Removed ids come from the object map rather than from a listing of the location,
                // so a removed folder reports every known document below it.
                for (ILocalId id : knownDocumentsUnder(location))
                {
                    // A removal overrides a creation or modification pending in the same revision.
                    changes.created.remove(id);
                    changes.modified.remove(id);
                    changes.removed.add(id);
                }
            }
        }
    }

    @Override
    public void resourceMoved(ILocation oldLocation, ILocation newLocation)
    {
        ILocation oldLoc = oldLocation.removeRevision();
        // A moved location that is not a document is taken as a folder and remembered in the
        // static movedFolders, which getCurrentLocation uses to rewrite old paths.
        if (getLocalId(oldLoc) == null)
        {
            movedFolders.put(oldLoc, newLocation.removeRevision());
        }
        // The removal is filed under the new location's revision, so both halves of the move land
        // in the same pending batch and fire together.
        resourcesRemoved(Collections.singleton(oldLocation.setRevision(newLocation.getRevision())));
        resourceCreated(newLocation);
    }

    @Override
    public void resourceCopied(ILocation oldLocation, ILocation newLocation)
    {
        // A copy is a creation at the new location; the source is left as it is.
        resourceCreated(newLocation);
    }

    @Override
    public boolean ignoresResourceChanges()
    {
        return false;
    }

    /**
     * Fires the changes gathered for the revision (and those that came without revision).
     */
    @Override
    public void revisionAdded(String repositoryName, String revision)
    {
        List<Map.Entry<String, Changes>> ready = new ArrayList<>();
        synchronized (pending)
        {
            // Loops over a copy of the keys, since entries are removed inside the loop.
            for (String key : new ArrayList<>(pending.keySet()))
            {
                if (key.isEmpty() || key.equals(revision))
                {
                    // Events that came without revision are reported under this revision.
                    ready.add(new java.util.AbstractMap.SimpleEntry<>(key.isEmpty() ? revision : key, pending.remove(key)));
                }
            }
        }
        // Listeners are called after the pending lock is released, so a listener's work never
        // holds that lock.
        for (Map.Entry<String, Changes> e : ready)
        {
            fire(e.getKey(), e.getValue());
        }
    }

    private void fire(@Nullable String revision, @NotNull Changes changes)
    {
        if (changes.created.isEmpty() && changes.modified.isEmpty() && changes.removed.isEmpty())
        {
            return;
        }
        // The map is updated before anything is reported, so getKnownObjects during a listener
        // call already reflects the revision.
        synchronized (objectMap)
        {
            for (ILocalId id : changes.created)
            {
                // Each object keeps its last changed revision; a null revision is stored as an
                // empty string.
                objectMap.put(id, revision != null ? revision : "");
                // A re-created object no longer counts as removed.
                removedObjects.remove(id);
            }
            for (ILocalId id : changes.modified)
            {
                objectMap.put(id, revision != null ? revision : "");
            }
            for (ILocalId id : changes.removed)
            {
                String last = objectMap.remove(id);
                // The last revision is kept only when known, since getRevisionMetaObjects needs it
                // to find the history of a removed object.
                if (last != null && !last.isEmpty())
                {
                    removedObjects.put(id, last);
                }
            }
        }
        // Saved on every reported revision, so reinit after a restart reports only what changed
        // since.
        saveObjectMap();
        List<SubterraURI> created = toUris(changes.created);
        List<SubterraURI> modified = toUris(changes.modified);
        List<SubterraURI> removed = toUris(changes.removed);
        if (cachesInvalidator != null)
        {
            List<SubterraURI> all = new ArrayList<>(created);
            all.addAll(modified);
            all.addAll(removed);
            // Outside caches drop the changed objects and those contained in them before any
            // listener hears of them.
            cachesInvalidator.invalidateInCaches(all, true);
        }
        for (IObjectPersistenceListener l : listeners)
        {
            // Locking the listener keeps each revision's calls together when several storages
            // report to it; the module's stuffObjectPersistenceListener locks it the same way.
            synchronized (l)
            {
                // Empty lists are skipped, but every listener still gets revisionStart and
                // revisionEnd.
                l.revisionStart(revision);
                if (!created.isEmpty())
                {
                    l.objectsCreated(created);
                }
                if (!modified.isEmpty())
                {
                    l.objectsModified(modified);
                }
                if (!removed.isEmpty())
                {
                    l.objectsRemoved(removed);
                }
                l.revisionEnd(revision);
            }
        }
    }

    @NotNull
    private List<SubterraURI> toUris(@NotNull Collection<ILocalId> ids)
    {
        List<SubterraURI> result = new ArrayList<>(ids.size());
        for (ILocalId id : ids)
        {
            result.add(getUri(id));
        }
        return result;
    }

    /**
     * The documents at the location: the one it is, or those below it when it is a folder.
     */
    @NotNull
    private Collection<ILocalId> documentsAt(@NotNull ILocation location)
    {
        // A document location gives exactly its own id.
        ILocalId id = getLocalId(location);
        if (id != null)
        {
            return Collections.singleton(id);
        }
        ILocation loc = location.removeRevision();
        // A location neither inside nor above the objects root holds no documents, such as another
        // folder of the context.
        if (!loc.hasRootLocation(objectsRoot) && !objectsRoot.hasRootLocation(loc))
        {
            return Collections.emptyList();
        }
        List<ILocalId> result = new ArrayList<>();
        try
        {
            // For a location above the objects root, only the objects root is listed, so files
            // outside it are never looked at.
            ILocation root = objectsRoot.hasRootLocation(loc) ? objectsRoot : loc;
            if (location.hasRevision())
            {
                // Listing at the event's revision finds the documents as they were in that
                // revision.
                root = root.setRevision(location.getRevision());
            }
            if (fileStorage.exists(root) && fileStorage.isFolder(root))
            {
                // Recursive listing; only sub-locations that parse as documents are kept.
                for (Object sub : fileStorage.getSubLocations(root, true))
                {
                    ILocalId subId = getLocalId((ILocation) sub);
                    if (subId != null)
                    {
                        result.add(subId);
                    }
                }
            }
        }
        catch (PersistenceException e)
        {
            // A listing failure is logged and the event yields whatever was found, possibly
            // nothing.
            log.error("Cannot list the documents at " + location, e);
        }
        return result;
    }

    /**
     * The known documents at or below the location.
     */
    @NotNull
    private Collection<ILocalId> knownDocumentsUnder(@NotNull ILocation location)
    {
        ILocation loc = location.removeRevision();
        List<ILocalId> result = new ArrayList<>();
        synchronized (objectMap)
        {
            for (ILocalId id : objectMap.keySet())
            {
                // Compared by document location, so a removed container folder matches every
                // document nested in it.
                if (getLocation(id).hasRootLocation(loc))
                {
                    result.add(id);
                }
            }
        }
        // The location's own document is added even when the map does not know it, so a document
        // not yet in the map is still taken out of the pending created and modified sets and
        // reported removed.
        ILocalId id = getLocalId(loc);
        if (id != null && !result.contains(id))
        {
            result.add(id);
        }
        return result;
    }

    // ------------------------------------------------------------------ start and stop

    /**
     * Compares the documents in the repository with the object map and tells the listeners, between
     * setReindex(true) and setReindex(false), the objects created, modified and removed since the
     * map was saved.
     *
     * @param clean forget the object map first, so every object is reported as created
     * @param reportAll report every object that did not change as modified too
     * @param fromHead report objects the map does not know in one batch at head; otherwise each in
     *            the revision of its last change, oldest first
     */
    public void reinit(boolean clean, boolean reportAll, boolean fromHead) throws PersistenceException
    {
        Map<ILocalId, String> stored = new HashMap<>();
        synchronized (objectMap)
        {
            // With clean the stored map stays empty, so every document is reported as created.
            if (!clean)
            {
                stored.putAll(objectMap);
            }
        }
        Map<ILocalId, String> current = new HashMap<>();
        if (fileStorage.exists(objectsRoot))
        {
            // Walks every document below the objects root at head; folders and paths that are not
            // documents are skipped.
            for (Object sub : fileStorage.getSubLocations(objectsRoot, true))
            {
                ILocation loc = (ILocation) sub;
                ILocalId id = getLocalId(loc);
                if (id != null && fileStorage.isFile(loc.removeRevision()))
                {
                    // The last changed revision at head is what the map is compared against.
                    current.put(id, fileStorage.getLastChangedRevision(loc.removeRevision()));
                }
            }
        }
        Changes atHead = new Changes();
        // Sorted with the repository's revision comparator, so the per-revision batches go out
        // oldest first.
        TreeMap<String, Changes> byRevision = new TreeMap<>(fileStorage.getRevisionComparator());
        for (Map.Entry<ILocalId, String> e : current.entrySet())
        {
            String old = stored.get(e.getKey());
            if (old == null)
            {
                // Per-revision batches are used only on a first index (empty map) without
                // fromHead, and only for documents with a known revision: on a clean start with A
                // and C last changed in r3 and B in r5, listeners get a batch r3 with A and C,
                // then r5 with B.
                if (fromHead || !stored.isEmpty() || e.getValue() == null)
                {
                    atHead.created.add(e.getKey());
                }
                else
                {
                    Changes c = byRevision.get(e.getValue());
                    if (c == null)
                    {
                        byRevision.put(e.getValue(), c = new Changes());
                    }
                    c.created.add(e.getKey());
                }
            }
            else if (reportAll || !old.equals(e.getValue()))
            {
                // A known object counts as modified when its last changed revision differs from
                // the map's, or always with reportAll.
                atHead.modified.add(e.getKey());
            }
        }
        for (ILocalId id : stored.keySet())
        {
            if (!current.containsKey(id))
            {
                // Known to the map but no longer a document, so it counts as removed.
                atHead.removed.add(id);
            }
        }
        synchronized (objectMap)
        {
            // The map is replaced by the walk's result, a null revision stored as an empty string.
            objectMap.clear();
            for (Map.Entry<ILocalId, String> e : current.entrySet())
            {
                objectMap.put(e.getKey(), e.getValue() != null ? e.getValue() : "");
            }
        }
        saveObjectMap();
        log.info("Document storage of " + contextId + ": " + current.size() + " objects, " + (atHead.created.size() + countCreated(byRevision))
                + " new, " + atHead.modified.size() + " changed, " + atHead.removed.size() + " removed");
        for (IObjectPersistenceListener l : listeners)
        {
            synchronized (l)
            {
                l.setReindex(true);
                for (Map.Entry<String, Changes> e : byRevision.entrySet())
                {
                    l.revisionStart(e.getKey());
                    l.objectsCreated(toUris(e.getValue().created));
                    l.revisionEnd(e.getKey());
                }
                // The head batch uses revision null and is left out when nothing changed at head.
                if (!atHead.created.isEmpty() || !atHead.modified.isEmpty() || !atHead.removed.isEmpty())
                {
                    l.revisionStart(null);
                    if (!atHead.created.isEmpty())
                    {
                        l.objectsCreated(toUris(atHead.created));
                    }
                    if (!atHead.modified.isEmpty())
                    {
                        l.objectsModified(toUris(atHead.modified));
                    }
                    if (!atHead.removed.isEmpty())
                    {
                        l.objectsRemoved(toUris(atHead.removed));
                    }
                    l.revisionEnd(null);
                }
                // setReindex brackets all batches of each listener, which stays locked throughout.
                l.setReindex(false);
            }
        }
    }

    /**
     * Only feeds the count of new objects in the log line.
     */
    private static int countCreated(@NotNull Map<String, Changes> byRevision)
    {
        int n = 0;
        for (Changes c : byRevision.values())
        {
            n += c.created.size();
        }
        return n;
    }

    /**
     * @return the URIs of all objects the storage knows
     */
    @NotNull
    public List<SubterraURI> getKnownObjects()
    {
        synchronized (objectMap)
        {
            // Built under the map lock, so the returned list is a snapshot that later changes do
            // not touch.
            return toUris(objectMap.keySet());
        }
    }

    @Override
    public void shutdownPermanently()
    {
        // Set first, so writes that arrive during shutdown are refused by checkWritable.
        shutDown = true;
        if (listenToChanges)
        {
            fileStorage.removeFileChangesListener(this);
        }
        saveObjectMap();
        listeners.clear();
        // Caches of transactions still running are dropped too; their reads then go straight to
        // the file storage.
        transactionalCaches.clear();
    }

    private void loadObjectMap()
    {
        File file = new File(objectMapsDir, OBJECT_MAP_FILE);
        // No file means the map stays empty, so the first reinit reports every document as new.
        if (!file.isFile())
        {
            return;
        }
        synchronized (objectMap)
        {
            try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
            {
                String line;
                while ((line = in.readLine()) != null)
                {
                    // Split at the last tab, so the id part may itself hold tabs; lines without a
                    // tab, or with one at the very start, are skipped.
                    int tab = line.lastIndexOf('\t');
                    if (tab > 0)
                    {
                        objectMap.put(ObjectId.getObjectIdFromString(line.substring(0, tab)).getLocalId(), line.substring(tab + 1));
                    }
                }
            }
            catch (Exception e)
            {
                log.warn("Cannot read the object map " + file + ", every object is reported again", e);
                // A partly read map is dropped entirely rather than kept.
                objectMap.clear();
            }
        }
    }

    private void saveObjectMap()
    {
        objectMapsDir.mkdirs();
        File file = new File(objectMapsDir, OBJECT_MAP_FILE);
        // Written to a temporary file first, so a failed write leaves the previous map in place.
        File tmp = new File(objectMapsDir, OBJECT_MAP_FILE + ".tmp");
        synchronized (objectMap)
        {
            try (BufferedWriter out = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8))
            {
                for (Map.Entry<ILocalId, String> e : objectMap.entrySet())
                {
                    out.write(e.getKey().toString());
                    out.write('\t');
                    out.write(e.getValue());
                    out.newLine();
                }
            }
            catch (IOException e)
            {
                log.error("Cannot save the object map " + file, e);
                return;
            }
            // The old file is deleted before the rename, because File.renameTo can fail when the
            // target exists on some platforms.
            file.delete();
            if (!tmp.renameTo(file))
            {
                log.error("Cannot save the object map " + file);
            }
        }
    }

    @Override
    public String toString()
    {
        return "DocumentStorage[" + contextId + " at " + objectsRoot + "]";
    }
}
