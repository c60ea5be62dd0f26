package com.cydevia.core.util.locks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

/**
 * One reentrant lock per key, so work on different keys runs in parallel while work on the same
 * key is serialized. A key's lock exists only while some thread holds or waits for it.
 */
public class KeyLocks<K>
{
    private final Map<K, Holder> locks = new HashMap<K, Holder>();

    /**
     * Waits for the lock of the key and returns it held; closing the result releases it.
     */
    @NotNull
    public KeyLock lock(@NotNull K key)
    {
        Holder holder;
        synchronized (locks)
        {
            holder = locks.computeIfAbsent(key, k -> new Holder());
            holder.users++;
        }
        holder.lock.lock();
        return new KeyLock(() -> release(key, holder));
    }

    private void release(@NotNull K key, @NotNull Holder holder)
    {
        holder.lock.unlock();
        synchronized (locks)
        {
            if (--holder.users == 0)
            {
                locks.remove(key);
            }
        }
    }

    private static final class Holder
    {
        private final ReentrantLock lock = new ReentrantLock();
        /**
         * Threads holding or waiting for the lock, guarded by the map.
         */
        private int users;
    }

    /**
     * A held key lock; {@link #close()} releases it once.
     */
    public static final class KeyLock implements AutoCloseable
    {
        private Runnable release;

        private KeyLock(@NotNull Runnable release)
        {
            this.release = release;
        }

        @Override
        public void close()
        {
            if (release != null)
            {
                release.run();
                release = null;
            }
        }
    }
}
