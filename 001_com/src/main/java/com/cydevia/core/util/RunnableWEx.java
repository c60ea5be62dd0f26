/*
 * Lets a task return a value and throw checked exceptions while still running as a plain Runnable.
 * Any exception from runWEx is rethrown unchecked.
 */
package com.cydevia.core.util;

public abstract class RunnableWEx<T> implements Runnable {

    /**
     * Adapts a plain Runnable, and the wrapper always returns null.
     */
    public static RunnableWEx wrap(final Runnable r) {
        return new RunnableWEx() {

            @Override
            public Object runWEx() throws Exception {
                r.run();
                return null;
            }
        };
    }

    @Override
    public final void run() {
        // The result of runWEx is discarded here.
        runWRet();
    }

    public final T runWRet() {
        try {
            return runWEx();
        }
        catch (Exception ex) {
            ThrowableUtils.rethrowAsUnchecked(ex, new RunnableException(ex));
            // This throw lets the catch branch compile without a return value.
            throw new ThrowableUtils.UnreachableStatementError();
        }
    }

    public abstract T runWEx() throws Exception;

    public static class RunnableException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public RunnableException(Throwable cause) {
            super(cause);
        }

    }

}
