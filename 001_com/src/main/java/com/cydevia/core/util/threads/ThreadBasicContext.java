package com.cydevia.core.util.threads;

import org.jetbrains.annotations.NotNull;

/**
 * A marker context: while one is open, the calling thread is "in" its class (see {@link #isIn(Class)}).
 */
public abstract class ThreadBasicContext extends ThreadContext
{
    /**
     * @return true while a context of the given class (or a subclass) is open on the calling thread
     */
    public static boolean isIn(@NotNull Class<?> ctxClass)
    {
        return findInnermost(ctxClass) != null;
    }
}
