package com.cydevia.core.util.threads;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.jetbrains.annotations.NotNull;

/**
 * Binds the progress monitor of the running operation to the thread, so that code deep below
 * it can stop the operation once the monitor is canceled ({@link #checkCanceled()}).
 */
public class ProgressMonitorContext extends ThreadValueContext<IProgressMonitor>
{
    public ProgressMonitorContext(@NotNull IProgressMonitor monitor)
    {
        super(monitor);
    }

    /**
     * @throws OperationCanceled if the monitor of the innermost open context is canceled; outside
     *             any context nothing happens
     */
    public static void checkCanceled()
    {
        IProgressMonitor monitor = (IProgressMonitor) getContextValue(ProgressMonitorContext.class);
        if (monitor != null && monitor.isCanceled())
        {
            throw new OperationCanceled();
        }
    }

    /**
     * Rethrows the cancellation that the given exception is or was caused by (e.g. an
     * ExecutionException of a task canceled on another thread); returns for any other exception.
     */
    public static void maybeRethrowCanceled(@NotNull Exception e)
    {
        for (Throwable t = e; t != null; t = t.getCause())
        {
            if (t instanceof OperationCanceled)
            {
                throw (OperationCanceled) t;
            }
            if (t.getCause() == t)
            {
                break;
            }
        }
    }

    /**
     * Thrown when the operation of the thread was canceled.
     */
    public static class OperationCanceled extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public OperationCanceled()
        {
            super("Operation canceled");
        }

        /**
         * @return the Eclipse form of this cancellation, caused by it
         */
        @NotNull
        public OperationCanceledException asOCE()
        {
            OperationCanceledException oce = new OperationCanceledException(getMessage());
            oce.initCause(this);
            return oce;
        }
    }
}
