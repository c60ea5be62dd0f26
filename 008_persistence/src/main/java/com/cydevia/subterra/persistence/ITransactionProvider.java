package com.cydevia.subterra.persistence;

import javax.transaction.Transaction;

/**
 * Gives the transaction of the current thread, in which the engine's writes take part.
 */
public interface ITransactionProvider
{
    /**
     * @return the current transaction, or null when none is active
     */
    Transaction getTransaction();
}
