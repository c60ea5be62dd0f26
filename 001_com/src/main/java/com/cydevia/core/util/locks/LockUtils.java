package com.cydevia.core.util.locks;

import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Runs code under a lock.
 */
public final class LockUtils
{
    private LockUtils()
    {
    }

    /**
     * Takes the lock, returns what the action returns, and releases the lock also when the action
     * throws.
     */
    public static <T> T doWithLock(@NotNull Lock lock, @NotNull Supplier<T> action)
    {
        lock.lock();
        try
        {
            return action.get();
        }
        finally
        {
            lock.unlock();
        }
    }
}
