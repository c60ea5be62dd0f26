/*
 * Keeps calculated field values per object on disk, with one ObjectHashMap directory per context
 * under a "calculated-fields" folder in the work dir, and caches each opened context map in
 * memory. Reads and writes find or open the context map, then wrap the single map access in wakeup
 * and sleep on its backing ObjectHashMap. A read-write lock lets reads and writes run together
 * under the read lock. Clearing and integrity checking take the write lock, so no access overlaps
 * disposal or deletion. When the context listener reports a removed context, that context's cached
 * map and directory are dropped.
 */
package com.cydevia.platform.persistence.internal.calcfields;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.collection.buffered.ObjectHashMap;
import com.cydevia.core.util.collection.buffered.SynchronizedMap;
import com.cydevia.platform.context.IContextListener;
import com.cydevia.platform.context.IContextService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CalculatedFieldsStorage implements ICalculatedFieldsStorage {
    private static final Logger log = Logger.getLogger(CalculatedFieldsStorage.class);

    /**
     * The read lock is shared by getCalculatedFields and writeCalculatedFields. The write lock is
     * taken by both clearStorage methods and by check, so those run only while no read or write is
     * in progress.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Cache of opened context maps, keyed by context id, and touched only inside
     * synchronized(contextMaps). Each value comes from synchronizedMap() on an ObjectHashMap, and
     * wakeup, sleep and clearStorageInternal cast it back to SynchronizedMap, so no other map type
     * may be stored here.
     */
    private Map<IContextId, Map<ILocalId, Map<String, Object>>> contextMaps = new HashMap<>();
    /**
     * Set by setWorkDir, and isCreated, create, check and dump dereference it, so setWorkDir must
     * run before any of them.
     */
    private File rootDir;

    public CalculatedFieldsStorage() {
    }

    /**
     * Registers a listener so that a removed context has its cached map disposed and its directory
     * deleted through clearStorage; context creation and moves are ignored.
     */
    public void setContextService(IContextService contextService) {
        contextService.addContextListener(new IContextListener() {

            @Override
            public void contextCreated(@NotNull IContextId createdContextId) {
            }

            @Override
            public void contextRemoved(@NotNull IContextId removedContextId) {
                clearStorage(removedContextId);
            }

            @Override
            public void contextsMoved(
                    @NotNull List movedContexts) {
            }

        });
    }

    public void setWorkDir(String workDir) {
        rootDir = new File(workDir, "calculated-fields");
    }

    @Override
    public boolean isCreated() {
        return rootDir.exists();
    }

    @Override
    public boolean create() {
        // Returns the mkdirs result, which is false when the directory already exists as well as
        // when it cannot be created.
        return rootDir.mkdirs();
    }

    @Override
    public Map<String, Object> getCalculatedFields(IObjectId objectId) {
        lock.readLock().lock();
        try {
            // Passing false means a context with no cached map and no directory on disk yields
            // null rather than getting new empty storage.
            Map<ILocalId, Map<String, Object>> contextMap = getContextMap(objectId.getContextId(), false);
            if (contextMap == null) {
                return null;
            }
            Map<String, Object> localMap;
            // Wakeup before the get and sleep in finally wrap the single lookup, so sleep runs
            // even if the get throws. The result is the map stored for the local id, or null.
            wakeup(contextMap);
            try {
                localMap = contextMap.get(objectId.getLocalId());
            } finally {
                sleep(contextMap);
            }
            return localMap;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Set<String> getCalculatedFieldNames(IObjectId objectId) {
        // Always returns a new set, which is empty when the object has no stored fields.
        Map<String, Object> fields = getCalculatedFields(objectId);
        Set<String> names = new HashSet<>();
        if (fields != null) {
            names.addAll(fields.keySet());
        }
        return names;
    }

    @Override
    public void writeCalculatedFields(IObjectId objectId, Map<String, Object> values) {
        IContextId contextId = objectId.getContextId();
        ILocalId key = objectId.getLocalId();

        // A write counts as empty when values is null, has no entries, or holds only null values.
        // For example, {a=null, b=null} is empty, while {a=null, b=5} is stored as given, null
        // entry included.
        boolean empty = true;
        if (values != null && !values.isEmpty()) {
            for (Object value : values.values()) {
                if (value != null) {
                    empty = false;
                    break;
                }
            }
        }
        // Writes take only the read lock, so they may run alongside reads and other writes and
        // rely on the synchronized context map. They are excluded only while clearStorage or check
        // holds the write lock.
        lock.readLock().lock();
        try {
        if (empty) {
            // An empty write removes the object's entry and never creates a context map, so
            // clearing the fields of an object in a context without storage does nothing.
            Map contextMap = getContextMap(contextId, false);
            if (contextMap != null) {
                wakeup(contextMap);
                try {
                    contextMap.remove(key);
                } finally {
                    sleep(contextMap);
                }
            }
        } else {
            // A non-empty write opens or creates the context's map as needed before storing the
            // whole values map under the local id.
            Map contextMap = getContextMap(contextId, true);
            wakeup(contextMap);
            try {
                contextMap.put(key, values);
            } finally {
                sleep(contextMap);
            }
        }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Builds the ObjectHashMap backed by the given directory. Every caller (getContextMap, check
     * and dump) gets the same constructor arguments.
     */
    private ObjectHashMap loadContextMap(File contextDir) {
        return new ObjectHashMap(
                contextDir, 0, 0, null, null, 0,
                true
        );
    }

    /**
     * Returns the cached map if there is one. Otherwise it opens the map from disk and caches it
     * when the directory exists or createIfNeeded is true. In the remaining case it returns null
     * and caches nothing, so a later call looks at the disk again.
     */
    private Map<ILocalId, Map<String, Object>> getContextMap(IContextId contextId, boolean createIfNeeded) {
        synchronized (contextMaps) {
            Map<ILocalId, Map<String, Object>> contextMap = contextMaps.get(contextId);
            if (contextMap != null) {
                return contextMap;
            }
            File contextDir = getContextDir(contextId);
            if (contextDir.exists() || createIfNeeded) {
                contextMap = loadContextMap(contextDir).synchronizedMap();
                contextMaps.put(contextId, contextMap);
            }
            return contextMap;
        }
    }

    private File getContextDir(IContextId contextId) {
        return new File(rootDir, getContextDirName(contextId));
    }

    private String getContextDirName(IContextId contextId) {
        // A directory name is the context name prefixed with an underscore, so context name
        // "alpha" maps to rootDir/_alpha. dump relies on this to match loaded contexts to
        // subdirectories.
        return "_" + contextId.getContextName();
    }

    @Override
    public void clearStorage(IContextId contextId) {
        lock.writeLock().lock();
        try {
            synchronized (contextMaps) {
                clearStorageInternal(contextId);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void clearStorageInternal(IContextId contextId) {
        // Only a context whose map is cached here is disposed and deleted; if it was never loaded,
        // nothing is removed from disk. The backing map is disposed before its directory is
        // deleted, and a failure in either step is logged, not thrown.
        SynchronizedMap map = (SynchronizedMap) contextMaps.remove(contextId);
        if (map != null) {
            try {
                IDisposable disposable = (IDisposable) map.getBackingMap();
                disposable.dispose();
                File contextDir = getContextDir(contextId);
                FileHelper.delete(contextDir);
            } catch (Exception e) {
                log.error("Failed to delete calculated fields storage for context: " + contextId.getContextName(), e);
            }
        }
    }

    @Override
    public void clearStorage() {
        lock.writeLock().lock();
        try {
            synchronized (contextMaps) {
                // Iterates over a copy of the key set because clearStorageInternal removes entries
                // from contextMaps.
                Set<IContextId> contexts = new HashSet<>(contextMaps.keySet());
                for (IContextId contextId : contexts) {
                    clearStorageInternal(contextId);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean check() {
        log.info("Checking integrity of calculated fields storage " + rootDir.getAbsolutePath());
        boolean failed = false;
        lock.writeLock().lock();
        try {
            File[] files = rootDir.listFiles();
            // No listing (rootDir missing or not a directory) counts as a passed check.
            if (files == null) {
                return true;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    // An empty context directory is deleted and marks the check as failed.
                    if (file.listFiles().length == 0) {
                        file.delete();
                        failed = true;
                    } else {
                        // These maps are opened apart from the contextMaps cache, and the held
                        // write lock keeps reads and writes out while they are open.
                        ObjectHashMap map = loadContextMap(file);
                        try {
                            // If check throws IllegalStateException, the map is put to sleep, its
                            // directory is deleted and the check fails; a failed delete is only
                            // logged.
                            map.check();
                            map.sleep();
                        } catch (IllegalStateException e) {
                            failed = true;
                            log.error("Corrupted calculated fields storage " +
                                    file.getAbsolutePath() + " - will be recreated", e);
                            map.sleep();
                            try {
                                FileHelper.delete(file);
                            } catch (IOException ex) {
                                log.warn("Failed to delete corrupted calculated fields storage " +
                                        file.getAbsolutePath(), ex);
                            }
                        }
                    }
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        // True only when no empty or corrupted context directory was found.
        return !failed;
    }

    @Override
    public void dump() {
        // Holds only the contextMaps monitor, not the read-write lock, while it writes a .dump
        // file into rootDir that lists loaded and on-disk contexts and their fields.
        synchronized (contextMaps) {
            PrintWriter w = null;
            try {
                Date now = new Date();
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
                // The file name is the current time as year, month, day, then hour, minute, second
                // and milliseconds, with a .dump suffix. These files are not directories, so
                // getSubdirNames and check skip them.
                File dumpFile = new File(rootDir, dateFormat.format(now) + ".dump");
                w = new PrintWriter(new FileWriter(dumpFile));
                List<String> dirNames = getSubdirNames(rootDir);
                w.println("Calculated fields storage dump file");
                w.println();
                w.println("Created: " + now);
                w.println("Context maps count (loaded/total): " +
                        contextMaps.entrySet().size() + "/" + dirNames.size());
                w.println("Context maps: " + dirNames);
                w.println("Loaded contexts: " + contextMaps.keySet());
                w.println();
                for (Map.Entry<IContextId, Map<ILocalId, Map<String, Object>>> entry : contextMaps.entrySet()) {
                    IContextId contextId = entry.getKey();
                    Map<ILocalId, Map<String, Object>> contextMap = entry.getValue();
                    String dirName = getContextDirName(contextId);
                    // Removing each loaded context's directory name leaves dirNames with only the
                    // directories whose context is not cached, and the next loop dumps those.
                    dirNames.remove(dirName);
                    dumpContextMap(w, dirName, contextMap);
                }
                for (String dirName : dirNames) {
                    File contextDir = new File(rootDir, dirName);
                    // Unloaded directories are opened directly from disk for dumping, without
                    // caching them and without wakeup; each is put to sleep after dumping.
                    ObjectHashMap contextMap = loadContextMap(contextDir);
                    try {
                        dumpContextMap(w, dirName, contextMap);
                    } finally {
                        contextMap.sleep();
                    }
                }
            } catch (IOException e) {
                // An IOException, for example from opening the dump file, is logged and not
                // rethrown; the writer is still closed in finally.
                log.error("Failed to dump calculated fields storage", e);
            } finally {
                if (w != null) {
                    w.close();
                }
            }
        }
    }

    private void dumpContextMap(PrintWriter w, String dirName, Map<ILocalId, Map<String, Object>> contextMap) {
        w.println("Map: " + dirName);
        for (Map.Entry<ILocalId, Map<String, Object>> entry : contextMap.entrySet()) {
            // Each object is printed as its local id, followed by one indented line per field in
            // the form name: value.
            w.println("  " + entry.getKey());
            Map<String, Object> fields = entry.getValue();
            for (Map.Entry<String, Object> fieldEntry : fields.entrySet()) {
                String fieldId = fieldEntry.getKey();
                Object fieldValue = fieldEntry.getValue();
                w.println("    " + fieldId + ": " + fieldValue);
            }
        }
        w.println();
    }

    private List<String> getSubdirNames(File dir) {
        List<String> dirNames = new ArrayList<>();
        // listFiles returns null when the directory does not exist, so dump needs rootDir to
        // exist.
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                dirNames.add(file.getName());
            }
        }
        return dirNames;
    }

    /**
     * Casts down to the backing ObjectHashMap, so the map must come from getContextMap; an
     * IOException from wakeup is rethrown as an unchecked RuntimeException.
     */
    private void wakeup(Map<ILocalId, Map<String, Object>> contextMap) {
        try {
            ((ObjectHashMap) (((SynchronizedMap) contextMap).getBackingMap())).wakeup();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    private void sleep(Map<ILocalId, Map<String, Object>> contextMap) {
        ((ObjectHashMap) (((SynchronizedMap) contextMap).getBackingMap())).sleep();
    }

}
