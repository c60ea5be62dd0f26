/*
 * Serves named configurations stored as repository files, read and written through a data handler
 * per configuration and cached by key. Definitions are kept in two maps, one for context-scoped
 * configurations and one for per-user configurations. A read builds an ordered list of candidate
 * locations: it walks the context parent chain for hierarchic ones, or takes the user path plus
 * the default path. It keeps the locations that exist and has the handler turn them into one value
 * as the system user inside a transaction, then stores the result in a config cache together with
 * its candidate locations. Writes and repository file events invalidate those cache entries.
 * Problems found while reading or writing are collected per location in a per-thread problem
 * catcher, bracketed by startCatching and finishCatching. initializeService must run after the
 * setters and before any read, because it creates the cache.
 */
package com.cydevia.platform.repository.internal.config;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.locks.KeyLocks;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.internal.service.repository.LocationUtils;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IConfigListener;
import com.cydevia.platform.repository.config.IConfigProblemCatcher;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.config.IUserConfigListener;
import com.cydevia.platform.repository.config.IValidatingDataHandler;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IFileChangesListener;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.internal.location.LocationCache;
import com.cydevia.subterra.base.internal.location.LocationCacheContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepositoryConfigService implements IRepositoryConfigService {
    /**
     * Joins a prefix to a file name in the same folder: prefix "team" and file "config.xml" give
     * "team-config.xml" (see createLocation and addPrefixes).
     */
    private static final String PREFIX_DELIMETER = "-";

    /**
     * Key id prefix for cached prefix lists. For configId "x" the entry's id is
     * "c.p.repository.config.prefixes-x", so it never shares a cache key with a read of
     * configuration "x" itself.
     */
    private static final String PREFIX_KEY_PREFIX = "c.p.repository.config.prefixes" + PREFIX_DELIMETER;
    
    /**
     * Regex for the literal placeholder "[USER_ID]" in user configuration paths; the brackets are
     * escaped so they are not read as a character class.
     */
    private static final String USER_VAR_REGEX = "\\[USER_ID\\]";

    /**
     * Maps configId to ConfigContribution. Access is synchronized on the map itself because it is
     * a plain HashMap that defineConfiguration can change at runtime.
     */
    private Map configuration;
    /**
     * Maps configId to UserConfigContribution, guarded the same way as configuration.
     */
    private Map userConfiguration;

    private IContextService contextService;
    private IDataHandler defaultDataHandler;
    private IRepositoryService rs;
    private ITransactionService tx;
    private ISecurityService ss;
    private IObjectResolver objectResolver;
    /**
     * Created in initializeService; until then every read, save or listener call fails on null.
     */
    private IConfigCache cache;
    /**
     * One-slot holder shared with LocationCacheContext, whose slot 0 may hold a LocationCache.
     * setLocationsCacheRef swaps in a different array rather than changing the slot.
     */
    private Object[] locationsCacheRef = new Object[1];

    @NotNull
    private final ThreadLocal<IConfigProblemCatcher> configProblemCatcher = ThreadLocal.withInitial(ConfigProblemCatcher::new);
    @NotNull
    private final KeyLocks<IConfigCache.BaseKey> locks = new KeyLocks<>();

    /**
     * PrivilegedAction handed to ss.doAsSystemUser. runImpl is wrapped in a RunnableWEx so that
     * checked exceptions can pass out of run unchanged through SneakyThrows.
     */
    private abstract class SVNAccessAction implements PrivilegedAction {
        private final RunnableWEx r = new RunnableWEx() {
            @Override
            public Object runWEx() throws Exception {
                return runImpl();
            }
        };

        @Override
        @SneakyThrows
        public final Object run() {
            // Boolean.getBoolean is true only when the system property equals "true". In that case
            // runImpl runs without opening a LocationCacheContext; otherwise a context over
            // locationsCacheRef is open for exactly the duration of runImpl and is closed even on
            // exception.
            if (Boolean.getBoolean("com.cydevia.platform.repository.internal.config.RepositoryConfigService.useOldCache")) {
                return r.runWRet();
            }
            try (LocationCacheContext c = new LocationCacheContext(locationsCacheRef, false)) {
                return r.runWRet();
            }
        }

        protected abstract Object runImpl();
    }

    /**
     * Registered with LocationCacheContext in the constructor, so invalidations raised there also
     * reach the LocationCache held in locationsCacheRef.
     */
    private final LocationCacheContext.IInvalidationListener invalidationListener = new LocationCacheContext.IInvalidationListener() {
        @Override
        public void invalidate(@Nullable ILocation loc, boolean modifiedOnly) {
            invalidateLocationsCache(loc, modifiedOnly);
        }
    };

    public RepositoryConfigService() {
        LocationCacheContext.registerInvalidationListener(invalidationListener);
    }

    private void invalidateLocationsCache(@Nullable ILocation loc, boolean modifiedOnly) {
        // Acts only when the holder has exactly one slot and that slot holds a LocationCache; a
        // null or other slot content makes this a no-op.
        if (locationsCacheRef != null
                && locationsCacheRef.length == 1
                && locationsCacheRef[0] instanceof LocationCache) {
            ((LocationCache)locationsCacheRef[0]).invalidate(loc, modifiedOnly);
        }
    }

    /**
     * Replaces the holder array itself, so later SVNAccessAction runs and invalidations use the
     * new array.
     */
    public void setLocationsCacheRef(@NotNull Object[] locationsCacheRef) {
        this.locationsCacheRef = locationsCacheRef;
    }

    @Override
    public void executeInDataHandlerResultsCachingContext(final @NotNull Object[] locationsCacheRef, @NotNull final RunnableWEx r) {
        // The holder is stored on the service for good, not just for this call, so later reads
        // keep using it.
        setLocationsCacheRef(locationsCacheRef);
        executeInDataHandlerResultsCachingContext(r);
    }

    @Override
    @SneakyThrows
    public void executeInDataHandlerResultsCachingContext(final @NotNull RunnableWEx r) {
        // While this context is open, readLocations memoizes handler results by location list. The
        // context is closed even if r fails, and checked exceptions from r are rethrown unchanged
        // via SneakyThrows.
        try (DataHandlerResultsCachingContext c = new DataHandlerResultsCachingContext() ) {
            r.runWRet();
        }
    }

    @Override
    public IConfig getReadConfiguration(@NotNull String configId, @NotNull IContextId contextId) {
        return getReadConfiguration(configId, null, contextId);
    }

    @Override
    public IConfig getReadConfiguration(@NotNull String configId, @Nullable String prefix,
            @NotNull IContextId contextId) {
        try {
            // began and ended bracket the call; ended sits in finally so the pair is logged even
            // when the read throws.
            TxLogger.began(RepositoryConfigService.class.getSimpleName(), "getReadConfiguration");
            return getReadConfigurationImpl(configId, prefix, contextId);
        } finally {
            TxLogger.ended(RepositoryConfigService.class.getSimpleName(), "getReadConfiguration");
        }
    }

    @SneakyThrows
    private IConfig getReadConfigurationImpl(@NotNull String configId, @Nullable String prefix,
            @NotNull IContextId contextId) {
        // Explicit checks are needed because the @NotNull annotations are not enforced at runtime.
        if (configId == null) {
            throw new NullPointerException("Null configId is not allowed");
        }
        if (contextId == null) {
            throw new NullPointerException("Null contextId is not allowed");
        }

        // A null prefix is its own key, separate from any named prefix for the same configId and
        // context.
        IConfigCache.Key key = new IConfigCache.Key(configId, contextId, prefix);
        IConfig result = cache.get(key);
        if (result == null) {
            // Looked up before locking so an unknown configId fails fast with
            // IllegalArgumentException. On a cache hit this lookup is skipped entirely.
            IConfigContribution descr = getExistingContribution(configId);
            // Concurrent misses for the same key are serialized while they collect locations, read
            // and fill the cache.
            try (KeyLocks.KeyLock lock = locks.lock(key)) {
                List<ILocation> locations = collectPossibleLocations(descr, prefix, contextId);
                result = getConfigurationImpl(key, descr, locations);
            }
        }
        return result;
    }

    @Override
    public IConfig getReadUserConfiguration(String configId, String userId) {
        try {
            TxLogger.began(RepositoryConfigService.class.getSimpleName(), "getReadUserConfiguration");
            return getReadUserConfigurationImpl(configId, userId);
        } finally {
            TxLogger.ended(RepositoryConfigService.class.getSimpleName(), "getReadUserConfiguration");
        }
    }

    @SneakyThrows
    private IConfig getReadUserConfigurationImpl(String configId, String userId) {
        if (configId == null) {
            throw new NullPointerException("Null configId is not allowed");
        }
        // A null userId is allowed; collectPossibleLocations then yields only the default
        // location.
        IConfigCache.UserKey key = new IConfigCache.UserKey(configId, userId);
        IConfig result = cache.get(key);
        if (result == null) {
            IConfigContribution descr = getExistingUserContribution(configId);
            try (KeyLocks.KeyLock lock = locks.lock(key)) {
                List<ILocation> locations = collectPossibleLocations(descr, userId);
                result = getConfigurationImpl(key, descr, locations);
            }
        }
        return result;
    }

    /**
     * Starts catching for every candidate location, reads, and on success caches the result
     * against the full candidate list rather than only the locations that exist.
     */
    private IConfig getConfigurationImpl(IConfigCache.BaseKey key, IConfigContribution descriptor, List<ILocation> locations) {
        IConfig result;
        for (ILocation l : locations) {
            getDataHandlerContext().getProblemCatcher().startCatching(l);
        }
        try {
            result = readConfiguration(descriptor, locations);
            cache.put(key, locations, result);
        } catch (Exception e) {
            // The failing location is known only when the exception is a
            // RepositoryConfigurationException; otherwise the problem is reported with a null
            // location.
            ILocation location = null;
            if (e instanceof RepositoryConfigurationException) {
                RepositoryConfigurationException rce = (RepositoryConfigurationException) e;
                location = rce.getLocation();
            }
            
            // The message is extended with configId and the candidate list so the log shows which
            // lookup failed.
            getDataHandlerContext().getProblemCatcher().reportProblem(location, IConfigProblemCatcher.Severity.ERROR, e.getMessage()
                    + "\n[configId=" + key.configId + ", locations=" + locations + "]", e);
            // An empty Config is returned instead of throwing. Because cache.put sits only on the
            // success path, the next call for this key retries the read.
            result = new Config(null);
        } finally {
            // Runs in finally so every started location is finished, which publishes the problems
            // caught during this read or clears that location's earlier ones.
            for (ILocation l : locations) {
                getDataHandlerContext().getProblemCatcher().finishCatching(l);
            }
        }
        return result;
    }

    @Override
    public void addConfigurationListener(String configId, String prefix, IContextId contextId, IConfigListener l) {
        // Reading first ensures the key is resolved and cached before the listener is attached,
        // and rejects an unknown configId.
        getReadConfiguration(configId, prefix, contextId);
        cache.addKeyListener(new IConfigCache.Key(configId, contextId, prefix), l);
    }

    @Override
    public void addUserConfigurationListener(String configId, String userId, IUserConfigListener l) {
        getReadUserConfiguration(configId, userId);
        cache.addKeyListener(new IConfigCache.UserKey(configId, userId), l);
    }

    @Override
    public void removeConfigurationListener(String configId, String prefix, IContextId contextId, IConfigListener l) {
        cache.removeKeyListener(new IConfigCache.Key(configId, contextId, prefix), l);
    }

    @Override
    public void removeUserConfigurationListener(String configId, String userId, IUserConfigListener l) {
        cache.removeKeyListener(new IConfigCache.UserKey(configId, userId), l);
    }

    private Object readLocations(List<ILocation> locations, IDataHandler dh, IDataHandlerContext dhc) {
        Object result = null;

        // Non-null only inside executeInDataHandlerResultsCachingContext. List equality means the
        // same locations in the same order share one result.
        Map<List<ILocation>, Object> cache = DataHandlerResultsCachingContext.getCache();
        if (cache != null) {
            result = cache.get(locations);
        }

        // A null result counts as a miss, so a handler returning null is called again on each
        // read.
        if (result == null) {
            result = dh.readLocations(locations, dhc);

            // Empty location lists are never memoized.
            if (cache != null && !locations.isEmpty()) {
                cache.put(locations, result);
            }
        }

        return result;
    }

    @NotNull
    private Config readConfiguration (@NotNull final IConfigContribution descr, @NotNull final List<ILocation> locations) {
        // When canBeginTx is true this call owns the transaction and commits it in finally. A
        // commit failure is only logged as a warning, so the read result is still returned.
        boolean ourTX = tx.canBeginTx();
        if (ourTX) {
            tx.beginTx();
        }
        try {
            // Runs as the system user, so the caller's own permissions do not limit which
            // configuration files are read.
            return (Config) ss.doAsSystemUser(new SVNAccessAction() {
                @Override
                protected Object runImpl() {
                    // Inheritable configurations pass every existing candidate to the handler.
                    // Others pass only the first existing one, which is the most specific because
                    // candidates are ordered child context first and prefixed file first.
                    List<ILocation> validLocs = selectExistingLocations(descr.isInheritable(), locations);
                    final Object value = readLocations(validLocs, getDataHandler(descr), getDataHandlerContext());

                    // The revision of the result is the highest numeric last revision among the
                    // locations read, or -1 when none were read or none parse. For example,
                    // revisions "12" and "40" give 40.
                    long lastRevision = -1;
                    for (ILocation loc : validLocs) {
                        long locRevision = -1;
                        try {
                            locRevision = Long.parseLong(rs.getReadOnlyConnection(loc).getLastRevision(loc));
                        } catch (NumberFormatException e1) {
                            // revision is not a number - provide -1
                        }
                        if (locRevision > lastRevision) {
                            lastRevision = locRevision;
                        }
                    }
                    return new Config(value, lastRevision);
                }
            });
        } finally {
            if (ourTX) {
                try {
                    tx.commitTx();
                } catch (Exception e) {
                    Logger.getLogger(this).warn(e.getLocalizedMessage(), e);
                }
            }
        }
    }

    @Override
    public Object getConfigurationForUpdate(String configId, IContextId contextId) {
        return getConfigurationForUpdate(configId, null, contextId);
    }

    @Override
    public Object getConfigurationForUpdate(String configId, String prefix, IContextId contextId) {
        // Returns the raw handler object for only the context's own file, not a merged value; null
        // when the context has no location or the file does not exist.
        ILocation loc = getConfigurationLocationForUpload(configId, prefix, contextId);
        // Resolved before the null checks, so an unknown configId throws even when no location
        // would exist.
        IConfigContribution descr = getExistingContribution(configId);

        if (loc == null) {
            return null;
        }
        if (!rs.getReadOnlyConnection(loc).exists(loc)) {
            return null;
        }

        final IDataHandler dataHandler = getDataHandler(descr);
        getDataHandlerContext().getProblemCatcher().startCatching(loc);
        try {
            // Problems raised by the handler are bracketed by start and finish for this single
            // location.
            return dataHandler.readLocation(loc, getDataHandlerContext());
        } finally {
            getDataHandlerContext().getProblemCatcher().finishCatching(loc);
        }
    }

    @Override
    public Object getUserConfigurationForUpdate(String configId, String userId) {
        // The user variant reads only the user's own file, or the default file when userId is
        // null.
        ILocation loc = getUserConfigurationLocationForUpload(configId, userId);
        IConfigContribution descr = getExistingUserContribution(configId);

        if (loc == null) {
            return null;
        }
        if (!rs.getReadOnlyConnection(loc).exists(loc)) {
            return null;
        }
        final IDataHandler dataHandler = getDataHandler(descr);
        getDataHandlerContext().getProblemCatcher().startCatching(loc);
        try {
            return dataHandler.readLocation(loc, getDataHandlerContext());
        } finally {
            getDataHandlerContext().getProblemCatcher().finishCatching(loc);
        }
    }

    @Override
    public ILocation getConfigurationLocationForUpload(String configId, IContextId contextId) {
        return getConfigurationLocationForUpload(configId, null, contextId);
    }

    @Override
    public ILocation getConfigurationLocationForUpload(String configId, String prefix, IContextId contextId) {
        if (configId == null) {
            throw new NullPointerException("Null configId is not allowed");
        }
        if (contextId == null) {
            throw new NullPointerException("Null contextId is not allowed");
        }
        IConfigContribution descr = getExistingContribution(configId);
        // May return null when the context has no repository location.
        return createLocation(contextId, prefix, descr.getCfgFilePath());
    }

    @Override
    public ILocation getUserConfigurationLocationForUpload(String configId, String userId) {
        if (configId == null) {
            throw new NullPointerException("Null configId is not allowed");
        }
        IConfigContribution descr = getExistingUserContribution(configId);
        // With a null userId this is the default path, and null when there is no default path
        // either.
        return createLocation(userId, descr.getCfgFilePath(), descr.getDefaultCfgFilePath());
    }

    @Override
    public void saveConfiguration(String configId, IContextId contextId, Object config) {
        saveConfiguration(configId, null, contextId, config);
    }

    @Override
    public void saveConfiguration(String configId, String prefix, IContextId contextId, Object config) {
        if (configId == null) {
            throw new NullPointerException("Null configId is not allowed");
        }
        if (contextId == null) {
            throw new NullPointerException("Null contextId is not allowed");
        }
        IConfigContribution descr = getExistingContribution(configId);
        // Only the context's own location (with the prefix applied) is written, never a parent
        // context's file.
        ILocation loc = createLocation(contextId, prefix, descr.getCfgFilePath());
        if (loc == null) {
            throw new IllegalArgumentException("No location corresponds to the context, contextId=" + contextId);
        }

        // A null config means delete: the file is removed if it exists, and nothing happens if it
        // is already absent.
        if (config != null) {
            getDataHandlerContext().getProblemCatcher().startCatching(loc);
            try {
                getDataHandler(descr).writeLocation(loc, config, getDataHandlerContext());
            } finally {
                getDataHandlerContext().getProblemCatcher().finishCatching(loc);
            }
        } else {
            IRepositoryConnection conn = rs.getConnection(loc);
            if (conn.exists(loc)) {
                conn.delete(loc);
            }
        }
        // Drops cached configurations that depend on loc so the next read sees the write, then
        // invalidates the location cache entry for loc as a modification.
        cache.invalidateLocation(loc);
        invalidateLocationsCache(loc, true);
    }
    
    @Override
    public String validateConfiguration(String configId, String prefix, IContextId contextId, Object config) {
        if (configId == null) {
            throw new NullPointerException("Null configId is not allowed");
        }
        if (contextId == null) {
            throw new NullPointerException("Null contextId is not allowed");
        }
        IConfigContribution descr = getExistingContribution(configId);
        ILocation loc = createLocation(contextId, prefix, descr.getCfgFilePath());
        if (loc == null) {
            throw new IllegalArgumentException("No location corresponds to the context, contextId=" + contextId);
        }
        
        // Returns null when config is null or the handler is not an IValidatingDataHandler;
        // otherwise it returns the handler's result. Nothing is written either way.
        if (config != null) {
            final IDataHandler dataHandler = getDataHandler(descr);
            
            if (dataHandler instanceof IValidatingDataHandler) {
                IValidatingDataHandler validateDataHandler = (IValidatingDataHandler) dataHandler;
                return validateDataHandler.validate(loc, config, getDataHandlerContext());
            }
        }
        
        return null;
    }

    @Override
    public void saveUserConfiguration(String configId, String userId, Object config) {
        if (configId == null) {
            throw new NullPointerException("Null configId is not allowed");
        }
        IConfigContribution descr = getExistingUserContribution(configId);
        ILocation loc = createLocation(userId, descr.getCfgFilePath(), descr.getDefaultCfgFilePath());
        // A null config deletes the user's file in the same way as saveConfiguration.
        if (config != null) {
            getDataHandlerContext().getProblemCatcher().startCatching(loc);
            try {
                getDataHandler(descr).writeLocation(loc, config, getDataHandlerContext());
            } finally {
                getDataHandlerContext().getProblemCatcher().finishCatching(loc);
            }
        } else {
            IRepositoryConnection conn = rs.getConnection(loc);
            if (conn.exists(loc)) {
                conn.delete(loc);
            }
        }
        cache.invalidateLocation(loc);
        invalidateLocationsCache(loc, true);
    }

    @Override
    public void invalidateLocation(ILocation loc) {
        // Drops cached configurations for loc and notifies their listeners; the location cache is
        // not touched here.
        cache.invalidateLocationFireListeners(loc);
    }

    @Override
    public void invalidateAll() {
        // Clears only the config cache, not the LocationCache held in locationsCacheRef.
        cache.invalidateAll();
    }

    @Override
    public IConfig getExistingPrefixes(String configId, IContextId contextId) {
        try {
            TxLogger.began(RepositoryConfigService.class.getSimpleName(), "getExistingPrefixes");
            return getExistingPrefixesImpl(configId, contextId);
        } finally {
            TxLogger.ended(RepositoryConfigService.class.getSimpleName(), "getExistingPrefixes");
        }
    }

    /**
     * Lists the prefixes in use for a configuration by scanning the folders of its unprefixed
     * candidate files, and caches the list under a dedicated key.
     */
    private IConfig getExistingPrefixesImpl(String configId, IContextId contextId) {
        if (configId == null) {
            throw new NullPointerException("Null configId is not allowed");
        }
        if (contextId == null) {
            throw new NullPointerException("Null contextId is not allowed");
        }
        IConfigCache.Key key = new IConfigCache.Key(PREFIX_KEY_PREFIX + configId, contextId, null);
        IConfig result = cache.get(key);
        if (result == null) {
            // The cache is checked once without any lock; the transaction is opened only on a miss
            // and is committed in finally like in readConfiguration.
            boolean ourTX = tx.canBeginTx();
            if (ourTX) {
                tx.beginTx();
            }
            try {
                IConfigContribution descr = getExistingContribution(configId);
                // re-check the cache while holding the contribution lock
                synchronized (descr) {
                    result = cache.get(key);
                    if (result == null) {
                        Set prefixes = new HashSet();
                        // Candidates are collected with a null prefix, so only unprefixed base
                        // files are listed.
                        List locations = collectPossibleLocations(descr, null, contextId);

                        // The entry is cached against the parent folders because prefixed variants
                        // are siblings of the base file. This lets a new or removed sibling in
                        // those folders invalidate the entry.
                        List parents = new ArrayList(locations.size());
                        // With no candidates, for example when no context in the chain has a
                        // location, an empty list is cached.
                        if (!locations.isEmpty()) {
                            for (Iterator iter = locations.iterator(); iter.hasNext();) {
                                ILocation loc = (ILocation) iter.next();
                                ILocation parent = loc.getParentLocation();
                                if (parent != null) {
                                    parents.add(parent);
                                }
                            }

                            prefixes = readPrefixes(locations, descr.isInheritable());
                        }
                        // The list follows HashSet iteration order, so prefix order is not stable
                        // between computations.
                        result = new Config(Collections.unmodifiableList(new ArrayList(prefixes)));
                        cache.put(key, parents, result);
                    }
                }
            } finally {
                if (ourTX) {
                    try {
                        tx.commitTx();
                    } catch (Exception e) {
                        Logger.getLogger(this).warn(e.getLocalizedMessage(), e);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void defineConfiguration(String configId, boolean hierarchic, boolean inheritable, String cfgFilePath,
            IDataHandler dataHandler) {
        try {
            TxLogger.began(RepositoryConfigService.class.getSimpleName(), "defineConfiguration");
            defineConfigurationImpl(configId, hierarchic, inheritable, cfgFilePath, dataHandler);
        } finally {
            TxLogger.ended(RepositoryConfigService.class.getSimpleName(), "defineConfiguration");
        }
    }

    private void defineConfigurationImpl(String configId, boolean hierarchic, boolean inheritable, String cfgFilePath,
            IDataHandler dataHandler) {
        if (configId == null) {
            throw new NullPointerException("Null configId is not allowed");
        }
        if (cfgFilePath == null) {
            throw new NullPointerException("Null cfgFilePath is not allowed");
        }
        // Inheritance merges the files along the context chain, so it has no meaning without the
        // hierarchic walk.
        if (inheritable && !hierarchic) {
            throw new IllegalArgumentException("Inheritable configuration must be hierarchic.");
        }
        // Requires configuration to be non-null, set by setConfiguration or initializeService. The
        // duplicate check and the put happen under one lock so two definers cannot both pass the
        // check.
        synchronized (this.configuration) {
            // isConfigurationDefined checks both maps, so a context configuration cannot reuse an
            // id already taken by a user configuration.
            if (isConfigurationDefined(configId)) {
                throw new IllegalArgumentException("The configuration with Id '" + configId + "' is already defined.");
            }
            ConfigContribution descr = new ConfigContribution();
            descr.setId(configId);
            descr.setHierarchic(hierarchic);
            descr.setInheritable(inheritable);
            descr.setCfgFilePath(cfgFilePath);
            // A null handler is allowed and is replaced by defaultDataHandler at each use
            // (getDataHandler).
            descr.setDataHandler(dataHandler);
            configuration.put(configId, descr);
        }
    }

    @Override
    public void defineUserConfiguration(String configId, boolean inheritable, String cfgFilePath,
            String defaultCfgFilePath, IDataHandler dataHandler) {
        try {
            TxLogger.began(RepositoryConfigService.class.getSimpleName(), "defineUserConfiguration");
            defineUserConfigurationImpl(configId, inheritable, cfgFilePath, defaultCfgFilePath, dataHandler);
        } finally {
            TxLogger.ended(RepositoryConfigService.class.getSimpleName(), "defineUserConfiguration");
        }
    }

    private void defineUserConfigurationImpl(String configId, boolean inheritable, String cfgFilePath,
            String defaultCfgFilePath, IDataHandler dataHandler) {
        if (configId == null) {
            throw new NullPointerException("Null configId is not allowed");
        }
        if (cfgFilePath == null) {
            throw new NullPointerException("Null cfgFilePath is not allowed");
        }
        // An inheritable user configuration needs a default path, because the default file is the
        // second location that is read after the user's own.
        if (inheritable && defaultCfgFilePath == null) {
            throw new IllegalArgumentException(
                    "Inheritable configuration has to have default configuration file path set.");
        }
        synchronized (this.userConfiguration) {
            // Same duplicate rule across both maps as defineConfigurationImpl, here under the
            // userConfiguration lock.
            if (isConfigurationDefined(configId)) {
                throw new IllegalArgumentException("The configuration with Id '" + configId + "' is already defined.");
            }
            UserConfigContribution descr = new UserConfigContribution();
            descr.setId(configId);
            descr.setInheritable(inheritable);
            descr.setCfgFilePath(cfgFilePath);
            descr.setDefaultCfgFilePath(defaultCfgFilePath);
            descr.setDataHandler(dataHandler);
            userConfiguration.put(configId, descr);
        }
    }

    @Override
    public boolean isConfigurationDefined(String configId) {
        try {
            TxLogger.began(RepositoryConfigService.class.getSimpleName(), "isConfigurationDefined");
            return isConfigurationDefinedImpl(configId);
        } finally {
            TxLogger.ended(RepositoryConfigService.class.getSimpleName(), "isConfigurationDefined");
        }
    }

    private boolean isConfigurationDefinedImpl(String configId) {
        if (configId == null) {
            throw new NullPointerException("Null configId is not allowed");
        }
        // True when either map holds the id, so context and user configurations share one id
        // space.
        if (getContribution(configId) != null || getUserContribution(configId) != null) {
            return true;
        }

        return false;
    }

    /**
     * Iterates candidates most specific first and merges the prefixes found in each folder.
     * Non-inheritable configurations stop after the first folder whose base file exists, mirroring
     * selectExistingLocations.
     */
    private Set readPrefixes(final List locations, final boolean inheritable) {
        final Set prefixes = new HashSet();
        ss.doAsSystemUser(new SVNAccessAction() {
            @Override
            protected Object runImpl() {
                for (Iterator iterator = locations.iterator(); iterator.hasNext();) {
                    final ILocation l = (ILocation) iterator.next();
                    boolean baseExist = addPrefixes(prefixes, l);
                    if (!inheritable && baseExist) {
                        break;
                    }
                }
                return null;
            }

        });
        return prefixes;
    }

    /**
     * Adds every sibling name of the form prefix + "-" + baseName to result and reports whether
     * the unprefixed base file itself is present. Returns false without adding anything when the
     * parent folder does not exist.
     */
    private boolean addPrefixes(Set result, ILocation location) {
        boolean baseExist = false;
        String baseName = location.getLastComponent();
        // Length of the base name plus one for the delimiter. With baseName "config.xml" (10
        // chars), i is 11 and "team-config.xml" (15 chars) gives end 4, where the '-' sits, so
        // "team" is added.
        int i = baseName.length() + 1;
        final IRepositoryReadOnlyConnection connection = rs.getReadOnlyConnection(location);
        ILocation parent = location.getParentLocation();
        if (connection.exists(parent)) {
            List subLocations = connection.getSubLocations(parent, false);
            for (Iterator iterator = subLocations.iterator(); iterator.hasNext();) {
                ILocation subLocation = (ILocation) iterator.next();
                String fileName = subLocation.getLastComponent();
                int end = fileName.length() - i;
                // end > 0 rejects names without a prefix: "-config.xml" gives end 0 and is
                // skipped, and a shorter name gives a negative end before charAt could fail.
                if (end > 0 && '-' == fileName.charAt(end) && fileName.endsWith(baseName)) {
                    result.add(fileName.substring(0, end));
                }
                if (fileName.equals(baseName)) {
                    baseExist = true;
                }
            }
        }
        return baseExist;
    }

    private IDataHandler getDataHandler(IConfigContribution descr) {
        assert descr != null;
        IDataHandler dataHandler = descr.getDataHandler();
        // The contribution's handler wins; defaultDataHandler is used only when the contribution
        // has none.
        return dataHandler == null ? defaultDataHandler : dataHandler;
    }

    private List collectPossibleLocations(IConfigContribution descr, String prefix, IContextId contextId) {
        String path = descr.getCfgFilePath();
        // Non-hierarchic configurations use only the context's own file, or an empty list when the
        // context has no location.
        if (!descr.isHierarchic()) {
            ILocation loc = createLocation(contextId, prefix, path);
            if (loc == null) {
                return Collections.EMPTY_LIST;
            }
            return Collections.singletonList(loc);
        }
        List result = new ArrayList();
        // Walks from the given context up through getParentContextId until it returns null, adding
        // the prefixed file before the plain one at each level. With prefix "p", file "f" and
        // context C under root R the list is C/p-f, C/f, R/p-f, R/f.
        while (contextId != null) {
            if (prefix != null) {
                addLocation(result, contextId, prefix, path);
            }
            addLocation(result, contextId, null, path);
            contextId = contextService.getParentContextId(contextId);
        }
        return result;
    }

    private List collectPossibleLocations(IConfigContribution descr, String userId) {
        List result = new ArrayList(2);
        String userPath = descr.getCfgFilePath();
        String defaultPath = descr.getDefaultCfgFilePath();
        result.add(createLocation(userId, userPath, defaultPath));
        // The user's location comes first. The default location is added second only when a userId
        // was given, because with a null userId the first entry already is the default.
        if (defaultPath != null && userId != null) {
            result.add(createLocation((String) null, userPath, defaultPath));
        }
        return result;
    }

    private void addLocation(List locations, IContextId contextId, String prefix, String path) {
        ILocation loc = createLocation(contextId, prefix, path);
        if (loc != null) {
            locations.add(loc);
        }
    }

    /**
     * Resolves a context-relative path against the context's repository location, replacing the
     * last component by prefix + "-" + name when a prefix is given. Returns null when the context
     * has no location.
     */
    private ILocation createLocation(IContextId contextId, String prefix, String path) {
        IContext context = contextService.getContextforId(contextId);
        ILocation contextLocation = context.getLocation();
        if (contextLocation != null) {
            ILocation loc = contextLocation.append(path);
            if (prefix != null) {
                String specName = prefix + PREFIX_DELIMETER + loc.getLastComponent();
                loc = loc.getParentLocation().append(specName);
            }
            return loc;
        }
        return null;
    }

    private ILocation createLocation(String userId, String userPath, String defaultPath) {
        // User paths are resolved against the root folder of the repository named "default".
        ILocation root = Location.getLocation("default", "/", null);
        if (userId != null) {
            // Every "[USER_ID]" occurrence is replaced. quoteReplacement makes '$' or '\' in a
            // user id literal instead of group references, so "users/[USER_ID]/x.xml" with id "u1"
            // becomes "users/u1/x.xml".
            String path = userPath.replaceAll(USER_VAR_REGEX, Matcher.quoteReplacement(userId));
            return Location.getLocation(path).getAbsoluteLocation(root);
        } else if (defaultPath != null) {
            return Location.getLocation(defaultPath).getAbsoluteLocation(root);
        } else {
            return null;
        }
    }

    private List selectExistingLocations(boolean inheritable, List<ILocation> locations) {
        // Inheritable: every existing location, in candidate order, for the handler to merge.
        if (inheritable) {
            List<ILocation> result = new ArrayList<>(locations.size());
            for (ILocation loc: locations) {
                if (rs.getReadOnlyConnection(loc).exists(loc)) {
                    result.add(loc);
                }
            }
            return result;
        } else {
            for (ILocation loc: locations) {
                if (rs.getReadOnlyConnection(loc).exists(loc)) {
                    return Collections.singletonList(loc);
                }
            }
            return Collections.emptyList();
        }
    }

    private IConfigContribution getExistingContribution(String configId) {
        // User configuration ids live in the other map, so one defined only as a user
        // configuration is reported unknown here.
        ConfigContribution descr = getContribution(configId);
        if (descr == null) {
            throw new IllegalArgumentException("Unknown configId=" + configId);
        }
        return descr;
    }

    private IConfigContribution getExistingUserContribution(String configId) {
        UserConfigContribution descr = getUserContribution(configId);
        if (descr == null) {
            throw new IllegalArgumentException("Unknown user configId=" + configId);
        }
        return descr;
    }

    private ConfigContribution getContribution(String configId) {
        // Read under the map's monitor because defineConfiguration may be changing the same
        // HashMap.
        synchronized (this.configuration) {
            return (ConfigContribution) this.configuration.get(configId);
        }
    }

    private UserConfigContribution getUserContribution(String configId) {
        synchronized (this.userConfiguration) {
            return (UserConfigContribution) this.userConfiguration.get(configId);
        }
    }

    public void setDefaultDataHandler(IDataHandler defaultDataHandler) {
        this.defaultDataHandler = defaultDataHandler;
    }

    public void setConfiguration(Map configuration) {
        // The map is copied, so later changes to the caller's map have no effect. Its values must
        // be ConfigContribution or lookups fail with ClassCastException.
        this.configuration = new HashMap(configuration);
    }

    public void setUserConfiguration(Map userConfiguration) {
        // Values must be UserConfigContribution, for the same reason as in setConfiguration.
        this.userConfiguration = new HashMap(userConfiguration);
    }

    public void setContextService(IContextService contextService) {
        this.contextService = contextService;
    }

    public void setRepositoryService(IRepositoryService rs) {
        this.rs = rs;
    }

    public void setTransactionService(ITransactionService tx) {
        this.tx = tx;
    }

    public void setSecurityService(ISecurityService ss) {
        this.ss = ss;
    }

    public void setObjectResolver(IObjectResolver objectResolver) {
        this.objectResolver = objectResolver;
    }

    public void initializeService() {
        // Missing maps default to empty ones so definitions can still be added at runtime.
        if (this.configuration == null) {
            this.configuration = new HashMap();
        }
        if (this.userConfiguration == null) {
            this.userConfiguration = new HashMap();
        }
        // tx is checked before the cache is built because the cache is created with it. If rs is
        // missing, the cache already exists when the exception is thrown.
        if (this.tx == null) {
            throw new IllegalStateException("TransactionService not set");
        }
        this.cache = new ConfigCache(this.tx, objectResolver);

        if (this.rs == null) {
            throw new IllegalStateException("RepositoryService not set");
        }
        // From here on every repository file event invalidates cached configurations.
        this.rs.addFileChangesListener(new RepositoryListener());
    }

    /**
     * Translates each repository file event into a config cache invalidation that notifies
     * listeners, plus a location cache invalidation. Content modifications pass modifiedOnly true;
     * creates, copies, moves and removals pass false.
     */
    private class RepositoryListener implements IFileChangesListener {

        @Override
        public void resourceCopied(ILocation oldLoc, ILocation newLoc) {
            cache.invalidateLocationFireListeners(newLoc);
            invalidateLocationsCache(newLoc, false);
        }

        @Override
        public void resourceCreated(ILocation loc) {
            cache.invalidateLocationFireListeners(loc);
            invalidateLocationsCache(loc, false);
        }

        @Override
        public void resourceModified(ILocation loc) {
            cache.invalidateLocationFireListeners(loc);
            invalidateLocationsCache(loc, true);
        }

        @Override
        public void resourceMoved(ILocation oldLoc, ILocation newLoc) {
            // A move affects both paths: configurations read from the old path are stale, and
            // those that had the new path as a missing candidate may now find a file.
            cache.invalidateLocationFireListeners(oldLoc);
            cache.invalidateLocationFireListeners(newLoc);
            invalidateLocationsCache(oldLoc, false);
            invalidateLocationsCache(newLoc, false);
        }

        @Override
        public void resourceRemoved(ILocation loc) {
            cache.invalidateLocationFireListeners(loc);
            invalidateLocationsCache(loc, false);
        }
    }
    
    /**
     * Immutable problem record, timestamped at construction. Severity is required; location,
     * message and throwable may be null.
     */
    final static class ConfigProblem implements IConfigProblemCatcher.IProblem {
        private final Date date;
        private final ILocation location;
        private final IConfigProblemCatcher.Severity severity;
        private final String message;
        private final Throwable throwable;

        public ConfigProblem(ILocation location, IConfigProblemCatcher.Severity severity, String message, Throwable throwable) {
            if (severity == null) {
                throw new IllegalArgumentException("severity is null");
            }
            this.date = new Date();
            this.location = location;
            this.severity = severity;
            this.message = message;
            this.throwable = throwable;
        }

        @Override
        public Date getDate() {
            return date;
        }
        
        @Override
        public ILocation getLocation() {
            return location;
        }

        @Override
        public IConfigProblemCatcher.Severity getSeverity() {
            return severity;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public Throwable getThrowable() {
            return throwable;
        }
    }
    
    /**
     * Keeps problems for reads or writes in progress in catchedMap and the last finished result
     * per location in problemsMap. Problems become visible through getProblems only after
     * finishCatching for their location.
     */
    private static class ConfigProblemCatcher implements IConfigProblemCatcher {
        private final Map<ILocation, List<IProblem>> problemsMap = new LinkedHashMap<>();
        /**
         * LinkedHashMap keeps locations in first-report order, and a null location is a valid key
         * for problems with no known location.
         */
        private final Map<ILocation, List<IProblem>> catchedMap = new LinkedHashMap<>();
        
        @Override
        public void startCatching(ILocation location) {
            // Discards problems left from an earlier unfinished bracket, so each bracket collects
            // its own set.
            synchronized (catchedMap) {
                catchedMap.remove(location);
            }
        }
        
        @Override
        public void reportProblem(ILocation location, Severity severity, String message, Throwable throwable) {
            IProblem problem = new ConfigProblem(location, severity, message, throwable);
            // Logged immediately, before being stored, so the problem shows in the log even if
            // finishCatching is never called for its location.
            logProblem(problem);

            synchronized (catchedMap) {
                List<IProblem> catched = catchedMap.get(location);
                if (catched == null) {
                    catched = new ArrayList<>();
                    catchedMap.put(location, catched);
                }
                catched.add(problem);
            }
        }
        
        @Override
        public Collection<ILocation> getProblematicLocations() {
            synchronized (problemsMap) {
                // Returns a snapshot copy so callers can iterate without holding the lock while
                // problems keep changing.
                return Collections.unmodifiableCollection(new ArrayList<>(problemsMap.keySet()));
            }
        }
        
        @Override
        public Collection<IProblem> getProblems(ILocation location) {
            synchronized (problemsMap) {
                List<IProblem> problems= problemsMap.get(location);
                return problems != null ? Collections.unmodifiableCollection(new ArrayList<>(problems)) : Collections.emptyList();
            }
        }
        
        @Override
        public void finishCatching(ILocation location) {
            // Publishes the problems caught for this location. When none were caught, the
            // location's older published problems are removed, so a successful re-read clears
            // earlier errors.
            List<IProblem> catchedProblems;
            synchronized (catchedMap) {
                catchedProblems = catchedMap.remove(location);
                
                synchronized (catchedMap) {
                    if (catchedProblems != null) {
                        problemsMap.put(location, catchedProblems);
                    } else {
                        problemsMap.remove(location);
                    }
                }
            }
        }

        @Override
        public void clearProblems() {
            synchronized (problemsMap) {
                problemsMap.clear();
            }
        }

        @Override
        public void clearProblems(ILocation location) {
            synchronized (problemsMap) {
                problemsMap.remove(location);
            }
        }
        
        /**
         * Builds a single log line naming the location when there is one and appending the message
         * when there is one.
         */
        private void logProblem(IProblem problem) {
            ILocation location = problem.getLocation();
            String message = problem.getMessage();
            Severity severity = problem.getSeverity();
            Throwable throwable = problem.getThrowable();
            
            String fullMessage;
            if (location != null) {
                fullMessage = "Failed to work with configuration from location " + LocationUtils.getLocationString(location);
            } else {
                fullMessage = "Failed to work with configuration";
            }
            if (message != null) {
                fullMessage += ":\n" + message;
            }
            // WARNING is logged as a warning and ERROR as an error. Every severity is still stored
            // by reportProblem whether or not it is logged.
            switch (severity) {
                case WARNING:
                    Logger.getLogger(this).warn(fullMessage, throwable);
                    break;
                case ERROR:
                    Logger.getLogger(this).error(fullMessage, throwable);
                    break;
                default:
                    // other severities are not logged
                    break;
            }
        }
    }
    
    /**
     * One shared context instance is handed to data handlers. It exposes the repository service
     * and resolves the problem catcher on every call.
     */
    private IDataHandlerContext dataHandlerContext = new IDataHandlerContext() {

        @Override
        public IRepositoryService getRepositoryService() {
            return rs;
        }

        @Override
        public IConfigProblemCatcher getProblemCatcher() {
            // Resolved per call, so the same context used on different threads reports to each
            // thread's own catcher.
            return configProblemCatcher.get();
        }
        
    };
    
    private IDataHandlerContext getDataHandlerContext() {
        return dataHandlerContext;
    }
    
    /**
     * Returns only the calling thread's catcher; problems from reads on other threads are not
     * included.
     */
    @Override
    public IConfigProblemCatcher getConfigProblemCatcher() {
        return configProblemCatcher.get();
    }
}
