/*
 * Collects URIs into a set that serves as the context value. On close, it hands the whole set to
 * one static invalidator shared by every instance.
 */
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.threads.ThreadValueContext;
import com.cydevia.subterra.base.SubterraURI;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Allows collection of all the cached elements during transaction and then invalidate
 * the cache.
 */
public class CacheInvalidatorContext extends ThreadValueContext<Set<SubterraURI>> {

    @NotNull
    private static Class CTX_ID = CacheInvalidatorContext.class;
    /**
     * Static, so the last setCacheInvalidator call applies to all contexts; while it is null,
     * close discards the collected URIs.
     */
    private static ICacheInvalidator invalidator = null;

    public CacheInvalidatorContext() {
        super(new HashSet<SubterraURI>());
    }

    public static void setCacheInvalidator(@NotNull ICacheInvalidator invalidator) {
        CacheInvalidatorContext.invalidator = invalidator;
    }

    /**
     * Does nothing when getContextValue finds no set under this class's key, so URIs reported
     * outside an open context are dropped.
     */
    public static void cached(@NotNull SubterraURI uri) {
        Set<SubterraURI> uris = (Set) getContextValue(CTX_ID);
        if (uris != null) {
            uris.add(uri);
        }
    }

    @Override
    public void close() {
        // The set is fetched before the inherited close runs and is then passed to the
        // invalidator.
        Set<SubterraURI> uris = ObjectUtils.notNull((Set) getContextValue(CTX_ID));
        super.close();
        if (invalidator != null) {
            invalidator.invalidateCache(uris);
        }
    }

    public interface ICacheInvalidator {
        public void invalidateCache(@NotNull Set<SubterraURI> caches);
    }

}
