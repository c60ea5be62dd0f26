/*
 * Serves data objects by URI, answering from the data object cache first and loading the rest from
 * the persistence engine one URI at a time under the system user. Results keep the input order,
 * with null wherever no object was cached or could be loaded. Loaded objects go into the cache
 * when their prototype allows it. URIs that end up null are recorded in InternalROTxContext, and
 * later calls skip loading URIs already recorded there. The constructor also installs a cache
 * invalidator, through the static CacheInvalidatorContext, that forwards to the data service.
 */
package com.cydevia.platform.persistence.internal.pe;

import com.cydevia.core.util.DisposableContext;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.threads.ThreadNDC;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.cache.IDataObjectCache;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.spi.cache.CacheInvalidatorContext;
import com.cydevia.platform.spi.cache.IgnoreAttachmentNameContext;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.internal.location.LocationCacheContext;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.document.UnknownDocumentFormatException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ObjectAccessor implements IObjectAccessor {

    private static final Logger logger = Logger.getLogger(ObjectAccessor.class);
    
	private final IPersistenceEngine engine;
	private final IDataObjectCache cache;
	private final IObjectResolver resolver;
    private final ISecurityService securityService;
    /**
     * Object name of the system user's subject, compared with local ids in isSystemUser.
     */
    private final String systemUser;
    /**
     * Set when the engine reports the system user's object as unknown; while set, lookups of that
     * object give null without an engine call. A successful load clears it.
     */
    private boolean systemUserUnresolvable = false;

    public ObjectAccessor(IPersistenceEngine engine, IDataObjectCache cache,
            ISecurityService ss, IObjectResolver resolver) {
        this.engine = engine;
        this.cache = cache;
        this.resolver = resolver;
        this.securityService = ss;
        this.systemUser = ss.getSubjectUser(ss.getSystemUserSubject());
        
        // The data service is looked up once here; if none is registered, the installed
        // invalidator ignores every request.
        final IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class); 
        CacheInvalidatorContext.setCacheInvalidator(new CacheInvalidatorContext.ICacheInvalidator() {
            @Override
            public void invalidateCache(@NotNull Set<SubterraURI> omittedInCache) {
                if (dataService != null) {
                    dataService.clearCaches(omittedInCache, true);
                }
            }
        });
            
	}

	@Override
	public IDataObject getObject(SubterraURI uri) {
		// Wraps the URI in a one-element list and returns the first result, which is null when the
		// object is neither cached nor loadable.
		return (IDataObject) CollectionsUtil.getFirst(getObjects(Collections.singletonList(uri)));
	}

	@Override
	public List<IDataObject> getObjects(List uris) {
        // The prototype name of the first URI labels the TxLogger span, and a batch adds "s", so
        // two User URIs give "Users". A null or empty list gives a null label.
        String prototype = uris != null && !uris.isEmpty() ? engine.getObjectResolver()
                .getObjectIdForSubterraURI((SubterraURI) uris.get(0)).getLocalId().getPrototypeName() : null;
        if (uris != null && uris.size() > 1) {
            prototype += "s";
        }
        try {
            TxLogger.began("resolve", prototype);
            return getObjectsImpl(uris);
        } finally {
            TxLogger.ended("resolve", prototype);
        }
	}

    private List<IDataObject> getObjectsImpl(List uris) {
        List<IDataObject> result = new ArrayList<IDataObject>(uris.size());
        List<SubterraURI> uncachedObjects = new ArrayList<SubterraURI>();
        List<Integer> uncachedSlots = new ArrayList<Integer>();
        int s = uris.size();
		for (int i = 0; i < s; i++) {
            SubterraURI uri = (SubterraURI) uris.get(i);
            // On a cache miss the slot stays null without loading when InternalROTxContext already
            // holds the URI as resolved, so a URI found missing is not looked up again while that
            // context holds it.
            IDataObject object = cache.get(uri);
            if (object == null && !InternalROTxContext.containsResolved(uri)) {
                uncachedObjects.add(uri);
                // uncachedSlots.get(j) is the result index of the j-th uncached URI; with URIs [a,
                // b, c] and only b cached, uncachedObjects is [a, c] and the slots are [0, 2].
                uncachedSlots.add(i);
			}
			result.add(object);
		}
        if (!uncachedObjects.isEmpty()) {
            int i = 0;
            // Each loaded object fills the slot of the URI it was loaded for; a null marks a URI
            // that could not be loaded.
            List<IDataObject> loaded = resolveUris(uncachedObjects);
            for (int j = 0; j < loaded.size(); j++) {
                IDataObject object = loaded.get(j);
                if (object == null) {
                    continue;
                }
                // Only prototypes that IgnoreAttachmentNameContext accepts are cached and reported
                // to CacheInvalidatorContext; the others are still returned.
                if (IgnoreAttachmentNameContext.canBeCached(object.getPrototype())) {
                    cache.put(object);
                    CacheInvalidatorContext.cached(object.getId());
                }
                result.set(uncachedSlots.get(j), object);
            }
            // Every slot still null is recorded as resolved to null, whether its load failed or it
            // was skipped above.
            for (i = 0; i < result.size(); i++) {
                if (result.get(i) == null) {
                    InternalROTxContext.putResolved(uris.get(i), null);
                }
            }
			return result;
		}
        return result;
    }
    
    private List<IDataObject> resolveUris(final List<SubterraURI> uris) {
        // Both contexts stay open for the whole load and are closed after the privileged action
        // returns or throws.
        try (DisposableContext ctx = new DisposableContext(); LocationCacheContext cacheContext = new LocationCacheContext(
                null, false)) {
            // The engine is called under the system user identity rather than the caller's.
            return securityService.doAsSystemUser(new PrivilegedAction<List<IDataObject>>() {
                @Override
                public List<IDataObject> run() {
                    return resolveUrisImpl(uris);
                }
            });
        }
    }

    /**
     * Loads one URI per engine call so a failure only drops that object. A URI that is not loaded
     * gets a null entry, so the result keeps the input positions.
     */
    private List<IDataObject> resolveUrisImpl(List<SubterraURI> uris) {
        int resolved = 0;
        int lastI = 0;
        List<IDataObject> result = new ArrayList<>();
        for (SubterraURI id : uris) {
            ++resolved;
            // Logs once per 100 URIs: at resolved 100, 100/100 = 1 > 0, so it logs and lastI
            // becomes 1; the next line comes at 200.
            if (resolved / 100 > lastI) {
                ++lastI;
                logger.info("PROGRESS: " + resolved + " objects from " + uris.size() + " were already loaded, ...");
            }
            boolean isSystemUser = isSystemUser(id);
            if (isSystemUser && systemUserUnresolvable) {
                // optimization in case system user is not present in database
                result.add(null);
                continue;
            }
            // The size before the call lets the finally block see that nothing was added and pad a
            // null.
            int before = result.size();
            ThreadNDC.push("resolving: " + id);
            try {
                result.addAll(engine.getObjects(Collections.singleton(id)));
                if (isSystemUser) {
                    systemUserUnresolvable = false;
                }
            }
            catch (UnknownObjectException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(e.getLocalizedMessage(), e);
                }
                if (isSystemUser) {
                    systemUserUnresolvable = true;
                }
            }
            catch (UnknownDocumentFormatException e) {
                if (logger.isInfoEnabled()) {
                    logger.info(e.getLocalizedMessage(), e);
                }
            }
            catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error(e.getLocalizedMessage(), e);
                }
            }
            finally {
                if (result.size() == before) {
                    result.add(null);
                }
                ThreadNDC.pop();
            }
        }
        // The closing summary is written only when at least one progress line was.
        if (lastI > 0) {
            logger.info("PROGRESS: " + resolved + " objects were loaded.");
        }
        return result;
    }


	/**
	 * Drops each URI from the data object cache only; records in InternalROTxContext stay as they
	 * are.
	 */
	public void invalidateObjects(Collection<SubterraURI> uris) {
		for (SubterraURI uri : uris) {
			cache.invalidateUri(uri);
		}
	}
	
	/* Checks by local id whether the URI denotes the system user's User object. */
    private boolean isSystemUser(SubterraURI id) {
        ILocalId lid = resolver.getObjectIdForSubterraURI(id).getLocalId();
        // The system user's object is matched by object name together with the "User" prototype.
        if (systemUser.equals(lid.getObjectName()) && "User".equals(lid.getPrototypeName())) {
            return true;
        }
        return false;
    }
	
	/**
	 * A SubterraURI comes back as given. A LocalId is compared with the local id of each candidate
	 * URI in iteration order, and the first match wins. Any other type, or no match, gives null.
	 */
	public static SubterraURI locateUri(IObjectResolver resolver, Object objectId, Collection uris) {
		if (objectId instanceof SubterraURI) {
			return (SubterraURI) objectId;	
		} else if (objectId instanceof LocalId) {
			LocalId id = (LocalId)objectId;
			for(Iterator iter = uris.iterator(); iter.hasNext();) {
				SubterraURI uri = (SubterraURI) iter.next();
				IObjectId objectId2 = resolver.getObjectIdForSubterraURI(uri);
				if (id.equals(objectId2.getLocalId())) {
					return uri;
				}
			}
			return null;
		}
		else {
		    return null;
		}
	}
		
}
