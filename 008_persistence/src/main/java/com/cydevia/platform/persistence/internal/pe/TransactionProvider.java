/*
 * Adapts ITransactionService to the persistence layer's ITransactionProvider by forwarding each
 * getTransaction call to the service given at construction, adding no logic.
 */
package com.cydevia.platform.persistence.internal.pe;

import com.cydevia.platform.ITransactionService;
import com.cydevia.subterra.persistence.ITransactionProvider;

import javax.transaction.Transaction;

public class TransactionProvider implements ITransactionProvider {
    private final ITransactionService transactionService;

    public TransactionProvider(ITransactionService transactionService) {
        this.transactionService = transactionService;
    }

    @Override
    public Transaction getTransaction() {
        return transactionService.getTransaction();
    }
}
