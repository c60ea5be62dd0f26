/*
 * Runs a callback inside a transaction from the platform's ITransactionService and ends the
 * transaction with rollback only when the callback throws; executeSafely runs the callback
 * directly when no transaction can be begun.
 */
package com.cydevia.platform;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;

public class TransactionExecuter {
    public static <T> T execute(RunnableWEx<T> runnable) {
        ITransactionService tx = PlatformContext.getPlatform().lookupService(ITransactionService.class);
        tx.beginTx();
        // Starts true so an exception from runWRet leaves it set and the finally block rolls back;
        // it turns false only after a normal return.
        boolean rollback = true;
        try {
            T result = runnable.runWRet();
            rollback = false;
            return result;
        }
        finally {
            try {
                tx.endTx(rollback);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    public static <T> T executeSafely(RunnableWEx<T> runnable) {
        ITransactionService tx = PlatformContext.getPlatform().lookupService(ITransactionService.class);
        if (tx.canBeginTx()) {
            return execute(runnable);
        }
        else {
            return runnable.runWRet();
        }
    }
}
