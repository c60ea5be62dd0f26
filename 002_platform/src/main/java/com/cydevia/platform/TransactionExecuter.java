package com.cydevia.platform;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;

/**
 * Runs callbacks inside a transaction obtained from the platform's ITransactionService.
 */
public class TransactionExecuter {
    /**
     * Executes the <code>runner</code> inside Transaction.
     * Returns runner.runWRet() if runner succeeded or throws exception if runner failed.
     * Rollbacks the Transaction if an exception is thrown.
     *
     * @param runner Callback to be executed.
     * @param <T>    The result type of the runner.
     * @return Returns runner.runWRet() if runner succeeded.
     */
    public static <T> T execute(RunnableWEx<T> runner) {
        ITransactionService tx = PlatformContext.getPlatform().lookupService(ITransactionService.class);
        tx.beginTx();
        // Starts true so that any exception or error from the runner ends the transaction with a
        // rollback. It is cleared only after runWRet returns normally.
        boolean rollback = true;
        try {
            T retValue = runner.runWRet();
            rollback = false;
            return retValue;
        } finally {
            try {
                // A failure while ending the transaction is wrapped in RuntimeException. If the
                // runner also threw, this exception replaces the runner's.
                tx.endTx(rollback);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Executes the <code>runner</code> inside Transaction if possible.
     * Returns runner.runWRet() if runner succeeded or throws exception if runner failed.
     * Rollbacks the Transaction if an exception is thrown.
     * No Transaction is started if a new one cannot be begun.
     *
     * @param runner Callback to be executed.
     * @param <T>    The result type of the runner.
     * @return Returns runner.runWRet() if runner succeeded.
     */
    public static <T> T executeSafely(RunnableWEx<T> runner) {
        ITransactionService tx = PlatformContext.getPlatform().lookupService(ITransactionService.class);
        // When no new transaction can be begun, the runner runs directly, and nothing here commits
        // or rolls back its work.
        if (tx.canBeginTx()) {
            return execute(runner);
        } else {
            return runner.runWRet();
        }
    }
}
