/*
 * Shared cache that keeps each value wrapped in a Record inside the backing ICache storage and
 * merges committed transaction changes into it. Reads unwrap the Record; writes under SubterraURI
 * keys compare revision numbers read from IDataObject values, so an older revision does not
 * replace a newer one. applyTxChanges first removes invalidated keys, then copies added keys from
 * the transaction storage, deciding by revision and then by Record stamp. putWithCheck also keeps
 * the highest revision seen per latest-revision URI in latestVersionsCache and refuses writes
 * below it. The ICache methods lock this instance, and updates to latestVersionsCache lock that
 * cache.
 */
package com.cydevia.platform.internal.cache;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.spi.cache.ICache;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Global cache manager.
 */
public class GlobalHandler implements ICache {
	private static final Logger log = Logger.getLogger(GlobalHandler.class);

	private final ICache storage;

    private final IObjectResolver objectResolver;

	public GlobalHandler(ICache storage, IObjectResolver objectResolver) {
	    this.storage = storage;
        this.objectResolver = objectResolver;
	}

    /**
     * Returns the value unwrapped from the stored Record. The debug branch reads the revision
     * field only for logging and does not change the result.
     */
    public synchronized Object get(Object key) {
        Record rec = (Record) storage.get(key);

        if (log.isDebugEnabled() && key instanceof SubterraURI) {
            String revisionInfo = "null";
            if (rec != null) {
                IDataObject dao = (IDataObject) rec.value;
                String revision = (String) (dao != null ? dao.getValue("revision") : null);
                revisionInfo = "data revision=" + revision;
            }
            log.debug("Get from global cache: " + key + ": " + revisionInfo);
        }

        return rec == null ? null : rec.value;
    }

	public synchronized boolean contains(Object key) {
		return storage.contains(key);
	}

    public synchronized void put(Object key, Object value) {
        // A put whose revision is lower than the stored one is dropped. For example, with stored
        // revision 12 and incoming revision 10 the method returns without writing. If either
        // revision is unknown (-1) or 0, the write goes ahead and putWithCheck runs its own check.
        if (key instanceof SubterraURI) {
            if (log.isDebugEnabled()) {
                log.debug("Put to global cache: " + key + ", data revision: " + getValueVersion(value));
            }

            Record existingRecord = (Record) storage.get(key);
            if (existingRecord != null) {
                // if existing version is newer than one we put (avoid inconsistent put from parallel load)
                long version = getValueVersion(value);
                long existingVersion = getValueVersion(existingRecord.value);
                if (existingVersion > 0 && version > 0 && existingVersion > version) {
                    // overwrite skipped
                    return;
                }
            }
        }

        putWithCheck(key, new Record(value));
    }

	public synchronized void remove(Object key) {
		storage.remove(key);
	}

	public synchronized void removeAll() {
		storage.removeAll();
	}

	/**
	 * Receives the key lists and the private storage of a committing TxHandler; the records copied
	 * from txStorage keep the stamps they were given in the transaction.
	 */
	public synchronized void applyTxChanges(Collection addedKeys, Collection invalidatedKeys, ICache txStorage) {
        if(CydeviaProperties.RUNNING_FROM_TESTS) {
            log.info("applyTxChanges: addedKeys=" + addedKeys + ", invalidatedKeys=" + invalidatedKeys);
        }

		// Invalidations run before copying. A key that appears in both lists is therefore removed
		// from the global cache and is not copied back in.
		for (Iterator iter = invalidatedKeys.iterator(); iter.hasNext();) {
			Object key = iter.next();

            if (log.isDebugEnabled() && key instanceof SubterraURI) {
                log.debug("Invalidate in global cache: " + key);
            }

			storage.remove(key);
		}

		for (Iterator iter = addedKeys.iterator(); iter.hasNext();) {
			Object key = iter.next();

			if (!invalidatedKeys.contains(key)) {
                Record record = (Record) txStorage.get(key);
				if (record != null) {
                    // When no global entry exists, the transaction record is copied with no
                    // comparison, subject only to putWithCheck.
                    Record globalRec = (Record) storage.get(key);
                    if (globalRec != null) {
                        boolean txVersionNewer = false;
                        // compare versions
                        if (ENABLED_CACHE_VERSIONING) {
                            // retrieved version is older than one in cache
                            long globalVersion = getValueVersion(globalRec.value);
                            if (globalVersion >= 0L) {
                                long txVersion = getValueVersion(record.value);
                                if (txVersion >= 0L) {
                                    txVersionNewer = txVersion > globalVersion;
                                    if (globalVersion > txVersion) {
                                        // decide by version, but display a warning if it is different than timestamp.
                                        if (globalRec.stamp <= record.stamp) {
                                            if (log.isInfoEnabled()) {
                                                log.info("Decision of versioned cache is different than decision of timestamped cache for " + key);
                                            }
                                        }
                                        continue;
                                    }
                                }
                            }
                        }

                        // compare timestamps (transactions)
                        if (!txVersionNewer && globalRec.stamp > record.stamp) {
                            continue;
                        }
                    }

                    // Every record that gets here goes through putWithCheck, so the
                    // latest-revision registry can still reject it.
                    if (log.isDebugEnabled() && key instanceof SubterraURI) {
                        log.debug("Copy from tx cache to global: " + key + ", version " + getValueVersion(record.value));
                    }

                    putWithCheck(key, record);
				}
			}
		}
	}

    /**
     * Enables version comparison as primary preference, timestamp as secondary preference.
     *
     * If disabled, timestamp is always used.
     */
    private static final boolean ENABLED_CACHE_VERSIONING = ObjectHelper.getPBoolean(System.getProperty("enable.cache.versioning"), true);

    /**
     * Get dao of object and analyze the version inside.
     *
     * @param value
     * @return revision of the data object, or -1 if it is not known
     */
    private long getValueVersion(Object value) {
        // Values that are not IDataObject, or whose revision cannot be read, give -1 (also the
        // fallback passed to getPLong). Every caller treats -1 as an unknown revision.
        if (value instanceof IDataObject) {
            IDataObject dao = (IDataObject) value;
            try {
                return ObjectHelper.getPLong(dao.getValue("revision"), -1);
            } catch (Exception ex) {
                // field does not exist. -1 has same effect as timestamp mode.
                return -1;
            }
        }
        return -1;
    }

	public void dispose() {
		storage.dispose();
	}

    //
    // Revision Last-update persistence
    //
    private SimpleCache latestVersionsCache = new SimpleCache("Latest Versions Cache", 10000);

    /**
     * The registry check applies only to URIs whose local id has no revision, which address the
     * latest revision. A value with a positive revision lower than the registered one is dropped;
     * for example, registered 15 and incoming 12 returns before storage.put. Values without a
     * positive revision, and all other keys, are stored without this check.
     */
    private void putWithCheck(Object key, Record record) {
        if (key instanceof SubterraURI) {
            SubterraURI uri = (SubterraURI) key;
            // check latest revision and refuse older updates
            IObjectId id = objectResolver.getObjectIdForSubterraURI(uri);
            if (id.getLocalId().getRevision() == null) { // lastest revision
                // register latest known revision
                long versionNum = getValueVersion(record.value);
                Long version = versionNum > 0 ? new Long(versionNum) : null;

                // check existing version
                Long latestVersion = (Long) latestVersionsCache.get(uri);

                if (latestVersion != null && version != null && latestVersion > version) {
                    // DAO is older than latest, existing revision. Don't update cache!!!
                    return;
                }

                if (version != null) {
                    registerLatestKnownRevision(uri, version);
                }
            }
        }
        storage.put(key, record);
    }

    /**
     * Registers latest version of uri.
     * @param uri
     * @param revision
     */
    public void registerLatestKnownRevision(@NotNull SubterraURI uri, @NotNull String revision) {
        // A revision string that is not a number parses to null and is ignored, so nothing gets
        // registered.
        registerLatestKnownRevision(uri, getRevisionLong(revision));
    }

    private void registerLatestKnownRevision(SubterraURI uri, Long revisionLong) {
        if (revisionLong != null) {
            synchronized (latestVersionsCache) {
                Long currentLong = (Long) latestVersionsCache.get(uri);
                // The stored revision only rises. Registering 9 and then 7 leaves 9.
                if (currentLong == null || currentLong < revisionLong) {
                    latestVersionsCache.put(uri, revisionLong);
                }
            }
        }
    }


    /**
     * Parses the revision as a number.
     * @param revision
     * @return the revision number, or null if the revision is null or not a number
     */
    @Nullable
    private Long getRevisionLong(@Nullable String revision) {
        if (revision != null) {
            try {
                return Long.valueOf(revision);
            } catch (NumberFormatException nfe) {
                // ignore
            }
        }
        return null;
    }
}
