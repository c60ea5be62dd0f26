/*
 * Adds a per-read-only-transaction layer in front of a TransactionalCache. Reads return an object
 * already resolved in InternalROTxContext when present. Otherwise they read the inner cache and
 * record any non-null result in the context. Every write and removal updates the context before
 * the inner cache, so the two stay consistent.
 */
package com.cydevia.platform.persistence.internal.cache;

import com.cydevia.platform.spi.cache.ICache;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.platform.spi.cache.TransactionalCache;

import org.jetbrains.annotations.NotNull;

/**
 * Cache in front of a TransactionalCache that also keeps the resolved objects
 * in the current read-only transaction context.
 */
public class ROTxCache implements ICache
{
    @NotNull
    private final TransactionalCache inner;

    public ROTxCache(@NotNull TransactionalCache inner)
    {
        this.inner = inner;
    }

    public Object get(Object key)
    {
        // A context hit skips the inner cache entirely, and with it the cloning done there.
        if (InternalROTxContext.containsResolved(key))
            return InternalROTxContext.getResolved(key);
        Object ret = inner.get(key);
        // Only hits are recorded, so a miss is looked up again in the inner cache on the next get.
        if (ret != null)
            InternalROTxContext.putResolved(key, ret);
        return ret;
    }

    public boolean contains(Object key)
    {
        // True if either layer holds the key.
        if (InternalROTxContext.containsResolved(key) || inner.contains(key))
            return true;
        else
            return false;
    }

    public void put(Object key, Object value)
    {
        InternalROTxContext.putResolved(key, value);
        inner.put(key, value);
    }

    public void remove(Object key)
    {
        // The context entry is dropped as well, so a later get cannot return a stale resolved
        // object.
        InternalROTxContext.removeResolved(key);
        inner.remove(key);
    }

    public void removeFromGlobal(Object key)
    {
        InternalROTxContext.removeResolved(key);
        inner.removeFromGlobal(key);
    }

    public void removeAll()
    {
        InternalROTxContext.removeAllResolved();
        inner.removeAll();
    }

    public void dispose()
    {
        InternalROTxContext.removeAllResolved();
        inner.dispose();
    }
}
