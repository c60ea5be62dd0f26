/*
 * Creates and caches one Storage per storage id, building the id and file name from the action
 * and, for contextual actions, from its cluster and context names. It also keeps the latest Result
 * of every storage in one map. That map is loaded from results.bin at construction, and each
 * updateLastResult serializes it back to that file and renders it as a readable summary in
 * results.txt. Storages call updateLastResult from setLastResult, so both files change on each
 * recorded result.
 */
package com.cydevia.platform.monitoring.internal;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.monitoring.IStorage;
import com.cydevia.platform.monitoring.Result;
import com.cydevia.platform.monitoring.TimestampedValue;
import com.cydevia.platform.monitoring.internal.data.IResultData;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StorageFactory {
    /**
     * Human-readable summary, rewritten in full by regenerateLastResultsFile.
     */
    private static final String LAST_RESULTS_FILE = "results.txt";
    private static final String LAST_RESULTS_FILE_BIN = "results.bin";
    private final File storageFolder;
    private final File lastResultsFile;
    private final File lastResultsFileBin;

    /**
     * Field initializers for storages and lastResults run before this body, so loadLastResults
     * finds lastResults already set.
     */
    public StorageFactory(File storageFolder) {
        this.storageFolder = storageFolder;
        lastResultsFile = new File(storageFolder, LAST_RESULTS_FILE);
        lastResultsFileBin = new File(storageFolder, LAST_RESULTS_FILE_BIN);
        LoggerFacade.log.info(new StringBuilder("Full monitoring results are stored in file ").append(lastResultsFile.getAbsolutePath())
                .toString());
        loadLastResults();
    }

    /**
     * Holding one instance per id matters because each Storage owns its own file lock. Two
     * instances for the same file would not exclude each other.
     */
    private Map<String, Storage> storages = Collections.synchronizedMap(new HashMap<String, Storage>());
    /**
     * Keyed by storage id; loadLastResults replaces this map with the deserialized one.
     */
    private Map<String, Result> lastResults = Collections.synchronizedMap(new TreeMap<String, Result>());

    /**
     * On any read failure results.bin is deleted, so the next start begins empty, and lastResults
     * keeps the map it was initialized with.
     */
    @SuppressWarnings("cast")
    private void loadLastResults() {
        synchronized (lastResults) {
            if (lastResultsFileBin.exists()) {
                ObjectInputStream ois = null;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(lastResultsFileBin);
                    ois = new ObjectInputStream(fis);
                    lastResults = (Map<String, Result>) ois.readObject();
                } catch (Exception e) {
                    LoggerFacade.log.error(new StringBuilder("Unable to read last monitoring results from ").append(lastResultsFileBin)
                            .append(" - deleting")
                            .toString(),
                            e);
                    //delete corrupt data
                    try {
                        if (ois != null) {
                            ois.close();
                        }
                        if (fis != null) {
                            fis.close();
                        }
                        lastResultsFileBin.delete();
                        FileHelper.delete(lastResultsFileBin);
                    } catch (IOException e1) {
                        LoggerFacade.log.error(new StringBuilder("Unable to delete monitoring results file ").append(lastResultsFileBin)
                                .toString(),
                                e1);
                    }
                } finally {
                    try {
                        if (ois != null) {
                            ois.close();
                        }
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }
        }
    }

    /**
     * Drops results whose action is null, because regenerateLastResultsFile dereferences each
     * result's action. Keys are collected first and removed afterwards, since removing while
     * iterating the entry set would throw ConcurrentModificationException.
     */
    private void filterLastResults() {
        synchronized (lastResults) {
            if (lastResults != null && !lastResults.isEmpty()) {
                List<String> toDelete = new ArrayList<String>();
                for (Map.Entry<String, Result> entry : lastResults.entrySet()) {
                    if (entry.getValue().getAction() == null) {
                        toDelete.add(entry.getKey());
                    }
                }
                for (String key : toDelete) {
                    lastResults.remove(key);
                }
            }
        }
    }

    /**
     * lastResultsCopy refers to the same map object as lastResults, not to a copy. Write failures
     * are logged and not rethrown.
     */
    private void saveLastResults() {
        try {
            synchronized (lastResults) {
                final Map<String, Result> lastResultsCopy = lastResults;
                FileHelper.safeSave(lastResultsFileBin, new FileHelper.ISafeSaver() {

                    public void save(File file) throws IOException {
                        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
                        try {
                            oos.writeObject(lastResultsCopy);
                        } finally {
                            oos.close();
                        }
                    }
                });
            }
        } catch (IOException e) {
            LoggerFacade.log.error(new StringBuilder("Unable to write last monitoring results to ").append(lastResultsFileBin)
                    .append(": ")
                    .append(e.getLocalizedMessage())
                    .toString(),
                    e);
        }
    }

    /**
     * Example: cluster "c1" and context "ctx" give ".c1.ctx"; a null contextId or null names add
     * nothing.
     */
    private String getContextSuffix(IContextId contextId) {
        StringBuilder contextSuffix = new StringBuilder();
        if (contextId != null) {
            if (contextId.getClusterName() != null) {
                contextSuffix.append('.').append(contextId.getClusterName());
            }
            if (contextId.getContextName() != null) {
                contextSuffix.append('.').append(contextId.getContextName());
            }
        }
        return contextSuffix.toString();
    }

    /**
     * Example: action id "disk/space" with cluster "c1" gives "disk_space.c1". Every character
     * other than letters, digits, underscore and dot becomes "_", so the id has no path
     * separators.
     */
    private String getStorageId(IAction action, IContextId contextId) {
        String contextSuffix;
        if (action.isContextual()) {
            contextSuffix = getContextSuffix(contextId);
        } else {
            contextSuffix = ""; //no suffix
        }

        return new StringBuilder().append(action.getId())
                .append(contextSuffix)
                .toString()
                .replaceAll("[^A-Za-z0-9_.]", "_"); //do not allow special chars
    }

    /**
     * The first call for an id fixes the trend flag of the cached Storage. Later calls whose
     * action.isTrend() differs still get the existing instance.
     */
    public IStorage getStorage(IAction action, IContextId contextId) {
        if (!action.isContextual()) {
            contextId = null;
        }

        final String storageId = getStorageId(action, contextId);
        synchronized (storages) {
            Storage storage = storages.get(storageId);
            if (storage == null) {
                storage = new Storage(this, storageId, getStorageFile(storageId), action.isTrend());
                storages.put(storageId, storage);
            }
            return storage;
        }
    }

    /**
     * After sanitizing, the parent is storageFolder, and mkdirs creates that folder if it is
     * absent.
     */
    private File getStorageFile(String storageId) {
        File file = new File(storageFolder, storageId);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Each call rewrites both results.bin and results.txt in full.
     */
    public void updateLastResult(Storage storage, Result result) {
        lastResults.put(storage.getStorageId(), result);
        saveLastResults();
        regenerateLastResultsFile();
    }

    /**
     * Gives the title, a newline, the content, a newline and the timestamp in brackets. Returns
     * null when the result has no value or the value is not result data.
     */
    @SuppressWarnings("cast")
    public static String getUserFriendlyResultValue(Result result) {
        TimestampedValue value = result.getValue();
        if (value != null && value.isResultData()) {
            IResultData data = value.asResultData();
            return new StringBuilder().append(data.getResultTitle())
                    .append(" ")
                    .append('\n')
                    .append(data.getResultContent())
                    .append('\n')
                    .append(" [")
                    .append(value.getTimestamp())
                    .append(']')
                    .toString();
        } else {
            return null;
        }
    }

    /**
     * For each result it writes "id (name) = value" and then, unless the status is OK, the status
     * followed by the job name when a job unit is set. It then writes the advice as plain text,
     * the ids of advised actions separated by commas, and a blank line. A null value text prints
     * as "null".
     */
    private void regenerateLastResultsFile() {

        synchronized (lastResults) {
            filterLastResults();
            PrintWriter pw = null;
            try {
                // Opening truncates the file. Failing to open it raises FileNotFoundException,
                // which is caught below; PrintWriter does not throw on later write errors.
                pw = new PrintWriter(lastResultsFile);

                for (Result result : lastResults.values()) {
                    IAction action = result.getAction();
                    pw.print(new StringBuilder().append(action.getId()).append(" (").append(action.getName()).append(")").toString());
                    pw.print(" = ");
                    pw.println(getUserFriendlyResultValue(result));

                    if (result.getStatus() != Result.Status.OK) {
                        pw.print(result.getStatus());
                        if (result.getJobUnit() != null) {
                            pw.println(new StringBuilder().append(" (job ")
                                    .append(result.getJobUnit().getJob().getName())
                                    .append(")")
                                    .toString());
                        } else {
                            pw.println();
                        }
                    }

                    if (result.getAdvice() != null) {
                        Text text = result.getAdvice().getText();
                        if (text != null) {
                            pw.println(text.convertToPlainText().getContent());

                        }
                        IAction[] actions = result.getAdvice().getActions();
                        if (actions.length > 0) {
                            pw.print("...and run monitoring actions ");
                            boolean comma = false;
                            for (IAction advisedAction : actions) {
                                if (comma) {
                                    pw.print(',');
                                }
                                pw.print(advisedAction.getId());
                                comma = true;
                            }
                            pw.println('.');
                        }
                    }

                    pw.println();
                }

            } catch (IOException e) {
                LoggerFacade.log.error(new StringBuilder().append("Unable to write to last results file '")
                        .append(lastResultsFile.getAbsolutePath())
                        .append("': ")
                        .append(e.getLocalizedMessage())
                        .toString(),
                        e);
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }

        }
    }
}
