package com.cydevia.platform;

import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

/**
 * This service provides a simple API to work with UserTransaction.<br>
 * NOTE: You have to still call beginTx() before any transaction-related
 * operation regardless of the method used to end the transaction !
 */
public interface ITransactionService {
    /**
     * Gives access to the underlying JTA objects for callers that need more than begin, commit and
     * rollback.
     */
    UserTransaction getUserTransaction();

    /**
     * TransactionLocal stores a value only when this returns a transaction whose status is active.
     */
    Transaction getTransaction();

    boolean txExists();

    /**
     * @return true if we are able to begin a new TX
     */
    boolean canBeginTx();

    /**
     * Begins *NEW* TX. You are responsible for calling {@link #endTx(boolean)}.
     */
    void beginTx();

    /**
     * @throws Exception if the commit fails
     */
    void commitTx() throws Exception;

    /**
     * Rolls back the TX.
     */
    void rollbackTx();

    /**
     * @param forceRollback true to roll the TX back instead of committing it
     * @throws Exception if ending the TX fails
     */
    void endTx(boolean forceRollback) throws Exception;

    /**
     * @param message the message to put the transaction status to
     */
    void setRollbackOnly(String message);

    /**
     * @param cause the cause to add as set-rollback-only reason
     */
    void setRollbackOnly(Throwable cause);
}
