package com.cydevia.platform.repository.internal.config;

import com.cydevia.core.util.threads.ThreadValueContext;
import com.cydevia.subterra.base.location.ILocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread context holding a non-transactional temporary map for caching results of data handlers, keyed by lists of locations.
 */
public class DataHandlerResultsCachingContext extends ThreadValueContext<Map<List<ILocation>, Object>> {

    @NotNull
    private static final Class               CTX_ID = DataHandlerResultsCachingContext.class;

    /**
     * Construct non-transactional caching context with empty underlying {@link HashMap} instance.
     */
    public DataHandlerResultsCachingContext() {
        super(new HashMap<List<ILocation>, Object>());
    }

    /**
     * Retrieve caching map for this thread.
     * 
     * @return non-transactional temporary map for data handlers results caching, <code>null</code> if called out of any
     *         caching context.
     */
    @Nullable
    public static Map<List<ILocation>, Object> getCache() {
        return (Map<List<ILocation>, Object>) getContextValue(CTX_ID);
    }
    
}
