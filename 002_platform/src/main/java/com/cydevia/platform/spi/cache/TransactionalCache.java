/*
 * Routes cache calls either to one global store shared by all threads or to a per-thread
 * transactional handler layered over it. getHandler chooses the handler once the thread has one or
 * a transaction exists. It creates the handler lazily and registers it as a synchronization on the
 * current transaction. Subclasses choose the backing stores and can copy values on the way in and
 * out through cloneIfNeeded.
 */
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.SimpleCache;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.internal.cache.GlobalHandler;
import com.cydevia.platform.internal.cache.TxHandler;
import com.cydevia.subterra.base.data.identification.IObjectResolver;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TransactionalCache implements ICache {

    protected GlobalHandler globalHandler;
    private ITransactionService txService;
    /**
     * Holds this thread's TxHandler; the same ThreadLocal is also passed to every TxHandler it
     * creates.
     */
    private ThreadLocal txHandlers = new ThreadLocal(); // <-- TxHandler

    ///////////////////////  EXTERNAL API  /////////////////////////

    public TransactionalCache(ITransactionService txService, IObjectResolver objectResolver) {
        this.txService = txService;
        globalHandler = new GlobalHandler(createGlobalStorage(), objectResolver);
    }

    @Override
    public Object get(Object key) {
        Object value = getHandler().get(key);
        // Null is returned as-is; other values pass through cloneIfNeeded, so callers may receive
        // a copy rather than the stored object.
        return (value == null) ? null : cloneIfNeeded(value);
    }

    @Override
    public boolean contains(Object key) {
        return getHandler().contains(key);
    }

    @Override
    public void put(Object key, Object value) {
        if (value != null) {
            value = cloneIfNeeded(value);
        }
        getHandler().put(key, value);
    }

    @Override
    public void remove(Object key) {
        getHandler().remove(key);
    }

    /**
     * Goes straight to the global store, bypassing any transactional handler of the current
     * thread.
     */
    public void removeFromGlobal(Object key) {
        getGlobalHandler().remove(key);
    }

    @Override
    public void removeAll() {
        getHandler().removeAll();
    }

    @Override
    public void dispose() {
        //do nothing
    }

    /////////////////////// INTERNAL  /////////////////////////

    private ICache getHandler() {
        // A handler already bound to the thread is used even when no transaction exists; the
        // global store serves the call only when neither is present.
        if (txHandlers.get() == null && !txService.txExists()) {
            return getGlobalHandler();
        }
        return getTxHandler();
    }

    private GlobalHandler getGlobalHandler() {
        return globalHandler;
    }

    private TxHandler getTxHandler() {
        TxHandler handler = (TxHandler) txHandlers.get();
        if (handler == null) {
            handler = new TxHandler(getGlobalHandler(), txHandlers, createTransactionalStorage());
            try {
                // If registration fails, the exception is wrapped and the handler is not stored,
                // so the next call tries again with a new one.
                txService.getTransaction().registerSynchronization(handler);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            txHandlers.set(handler);
        }
        return handler;
    }

    /////////////////////// TO BE OVERRIDDEN  /////////////////////////

    protected ICache createGlobalStorage() {
        return new MapStorage();
    }

    protected ICache createTransactionalStorage() {
        return new MapStorage();
    }

    /**
     * Returns the same object by default; an override makes get and put work on copies.
     */
    protected Object cloneIfNeeded(Object value) {
        return value;
    }

    /////////////////////// STORAGE  /////////////////////////

    public static class MapStorage implements ICache {

        /**
         * Plain HashMap, so null keys and values are accepted and there is no locking.
         */
        private final Map map = new HashMap();

        @Override
        public Object get(Object key) {
            return map.get(key);
        }

        @Override
        public boolean contains(Object key) {
            return map.containsKey(key);
        }

        @Override
        public void put(Object key, Object value) {
            map.put(key, value);
        }

        @Override
        public void remove(Object key) {
            map.remove(key);
        }

        @Override
        public void removeAll() {
            map.clear();
        }

        @Override
        public void dispose() {
            //do nothing
        }

    }

    /**
     * Delegates to a SimpleCache whose size is read once, when the storage is constructed.
     */
    public static class SimpleCacheStorage implements ICache {
        private final SimpleCache sc;

        public SimpleCacheStorage() {
            // Size comes from the system property com.cydevia.platform.spi.cache.maxsize, default
            // 500. An unparsable value is logged and 500 is kept.
            int s = 500;
            try {
                s = Integer.parseInt(System.getProperty("com.cydevia.platform.spi.cache.maxsize", String.valueOf(s)));
            } catch (NumberFormatException nfe) {
                Logger.getLogger(SimpleCacheStorage.class).error("Cannot parse maxsize: ", nfe);
            }
            sc = new SimpleCache("TransactionalCache.SimpleCacheStorage", s);
        }

        @Override
        public Object get(Object key) {
            return sc.get(key);
        }

        @Override
        public boolean contains(Object key) {
            return sc.contains(key);
        }

        @Override
        public void put(Object key, Object value) {
            sc.put(key, value);
        }

        @Override
        public void remove(Object key) {
            sc.remove(key);
        }

        @Override
        public void removeAll() {
            sc.purge();
        }

        @Override
        public void dispose() {
        }
    }
   
}
