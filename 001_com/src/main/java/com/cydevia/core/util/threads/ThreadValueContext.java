package com.cydevia.core.util.threads;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A context that binds a value to the calling thread while it is open. Contexts of one class
 * nest: the innermost one's value is seen until it closes, then the enclosing one's again.
 */
public abstract class ThreadValueContext<T> extends ThreadBasicContext
{
    @Nullable
    private final T value;

    protected ThreadValueContext(@Nullable T value)
    {
        this.value = value;
    }

    /**
     * @return the value of the innermost open context of the given class on the calling thread,
     *         or null outside any such context
     */
    @Nullable
    public static Object getContextValue(@NotNull Class<?> ctxClass)
    {
        ThreadContext context = findInnermost(ctxClass);
        return context instanceof ThreadValueContext ? ((ThreadValueContext<?>) context).value : null;
    }
}
