package com.cydevia.core.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Scope on the current thread that owns the {@link IDisposable} objects registered while it is
 * open and disposes them, newest first, when it is closed. Scopes nest; a registration goes to
 * the innermost open one.
 */
public class DisposableContext implements AutoCloseable
{
    private static final Logger log = Logger.getLogger(DisposableContext.class);

    private static final ThreadLocal<DisposableContext> current = new ThreadLocal<DisposableContext>();

    private final DisposableContext outer;
    private final List<IDisposable> disposables = new ArrayList<IDisposable>();

    public DisposableContext()
    {
        outer = current.get();
        current.set(this);
    }

    /**
     * Hands the object to the innermost open context of the current thread.
     *
     * @return false when no context is open, so the caller stays responsible for disposing
     */
    public static boolean register(@NotNull IDisposable disposable)
    {
        DisposableContext context = current.get();
        if (context == null)
        {
            return false;
        }
        context.disposables.add(disposable);
        return true;
    }

    /**
     * Ends the scope and disposes its objects. A failing dispose is logged and the others are
     * still disposed.
     */
    @Override
    public void close()
    {
        if (current.get() == this)
        {
            if (outer != null)
            {
                current.set(outer);
            }
            else
            {
                current.remove();
            }
        }
        for (int i = disposables.size() - 1; i >= 0; i--)
        {
            try
            {
                disposables.get(i).dispose();
            }
            catch (RuntimeException e)
            {
                log.error("Failed to dispose " + disposables.get(i), e);
            }
        }
        disposables.clear();
    }
}
