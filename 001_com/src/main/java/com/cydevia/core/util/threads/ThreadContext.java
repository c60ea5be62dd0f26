package com.cydevia.core.util.threads;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the per-thread contexts opened in try-with-resources: creating one puts it on the
 * calling thread's stack of open contexts, close() takes it off again.
 */
public abstract class ThreadContext implements AutoCloseable
{
    /**
     * The open contexts of each thread, innermost first; no entry while a thread has none open.
     */
    private static final ThreadLocal<Deque<ThreadContext>> openContexts = new ThreadLocal<>();

    /**
     * The stack this context was put on, so close() finds it even if called from another thread.
     */
    @NotNull
    private final Deque<ThreadContext> stack;

    protected ThreadContext()
    {
        Deque<ThreadContext> contexts = openContexts.get();
        if (contexts == null)
        {
            contexts = new ArrayDeque<>();
            openContexts.set(contexts);
        }
        contexts.push(this);
        stack = contexts;
    }

    /**
     * Leaves the context; closing it twice does nothing more.
     */
    @Override
    public void close()
    {
        stack.removeFirstOccurrence(this);
        if (stack.isEmpty() && openContexts.get() == stack)
        {
            openContexts.remove();
        }
    }

    /**
     * @return the innermost context of the given class open on the calling thread, or null
     */
    @Nullable
    static ThreadContext findInnermost(@NotNull Class<?> ctxClass)
    {
        Deque<ThreadContext> contexts = openContexts.get();
        if (contexts != null)
        {
            for (ThreadContext context : contexts)
            {
                if (ctxClass.isInstance(context))
                {
                    return context;
                }
            }
        }
        return null;
    }
}
