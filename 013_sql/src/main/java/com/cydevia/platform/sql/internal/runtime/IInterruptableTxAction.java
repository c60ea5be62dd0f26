package com.cydevia.platform.sql.internal.runtime;

/**
 * Interface for interruptable transaction actions.
 *
 */
public interface IInterruptableTxAction<T>  extends ITxAction<T> {
    /**
     * Interrupts this transaction.
     */
    void interrupt();
}
