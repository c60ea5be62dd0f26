package com.cydevia.platform;

import com.cydevia.platform.core.PlatformContext;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * A port of ThreadLocal used to reflect the current TX.
 * Useful class for transactional caches. Uses {@link Transaction#registerSynchronization(Synchronization)}.
 *
 * The initial value of these variables is determined by
 * overriding the {@link #initialValue()} method.
 * A value is only stored while there is an active transaction.<p>
 *
 * For example, here is a class that generates unique identifiers local to a transaction:
 *
 * <pre>
 * public class UniqueIdService {
 *   private static final TransactionLocal<Integer> uniqueNumTL = new TransactionLocal<Integer>() {
 *       protected Integer initialValue() {
 *           return 0;
 *       }
 *   };
 *
 *   public static int getUniqueForCurrentTX() {
 *       int counter = uniqueNumTL.get().intValue();
 *       Integer newCounter = Integer.valueOf(counter + 1);
 *       uniqueNumTL.set(newCounter);
 *       return counter;
 *   }
 * }
 * </pre>
 *
 * <p> Each time a TX ends, a stored value is removed through {@link #disposeValue(Object)}.
 * If overriden, the method should not throw a {@link RuntimeException}.<p>
 *
 */
public class TransactionLocal<T> {

    /**
     * Holds the value of the current thread, wrapped in a one-element array
     */
    private final ThreadLocal<Object[]> valueRef;

    public TransactionLocal() {
        this.valueRef = new ThreadLocal<>();
    }

    /**
     * The synchronizer used to clean up the variable
     */
    private final Synchronization cleaner = new Synchronization() {
        public void beforeCompletion() {
            // ignored
        }

        public void afterCompletion(int status) {
            // Runs after commit and after rollback alike, because the status is not checked.
            Object[] v = TransactionLocal.this.valueRef.get();
            // Only a stored value is disposed. disposeValue can still receive null if null was
            // explicitly set.
            if (v != null) {
                @SuppressWarnings("unchecked")
                T t = (T) v[0];
                TransactionLocal.this.disposeValue(t);
            }
            // Removal comes after disposal, so an exception from disposeValue skips it and leaves
            // the value on this thread. That is why disposeValue must not throw.
            TransactionLocal.this.remove();
        }
    };

    /**
     * Sets the current thread's copy of this variable to the specified value,
     * if there is an active transaction.
     *
     * @param value the value to be stored in the current thread's copy of
     *              this variable.
     */
    public void set(T value) {
        setImpl(value);
    }

    /**
     * Stores the value and registers a Synchronization to remove storage.
     *
     * @param value the value to store
     */
    private void setImpl(T value) {
        // Without an initialized platform nothing is stored, so get() calls initialValue() again
        // on every call.
        if (PlatformContext.isInitialized()) {
            ITransactionService txService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
            Transaction tx = txService.getTransaction();
            try {
                // Only an active transaction keeps the value. With no transaction, or one marked
                // for rollback, set() silently stores nothing.
                if (tx != null && tx.getStatus() == Status.STATUS_ACTIVE) {
                    // Registering before storing means a value is never held without a cleaner.
                    // Each set() in the same transaction registers the cleaner again, and later
                    // runs find the slot empty and only remove.
                    tx.registerSynchronization(cleaner);
                    // The one-element array lets a stored null be told apart from no value at all.
                    this.valueRef.set(new Object[]{value});
                }
            } catch (RollbackException e) {
                // can't do anything
            } catch (SystemException e) {
                //impossible to retrieve status
            }
        }
    }

    /**
     * Returns the value in the current thread's copy of this
     * variable.  If the variable has no value for the
     * current thread, it is first initialized to the value returned
     * by an invocation of the {@link #initialValue} method.
     *
     * @return the current thread's value of this variable
     */
    @SuppressWarnings("unchecked")
    public T get() {
        Object[] v = this.valueRef.get();
        // A stored null is returned as is. initialValue() runs only when nothing is stored.
        return v != null ? (T) v[0] : this.setInitialValue();
    }

    /**
     * Returns true when a value is available without initialization (when a value has been set).
     */
    public boolean holds() {
        // True even when the stored value is null.
        return this.valueRef.get() != null;
    }

    /**
     * Variant of set() to establish initialValue. Used instead
     * of set() in case user has overridden the set() method.
     *
     * @return the initial value
     */
    private T setInitialValue() {
        // The value is returned even when setImpl stores nothing, so the next get() computes it
        // again.
        T value = initialValue();
        setImpl(value);
        return value;
    }

    /**
     * Removes the current thread's value for this
     * variable.  If this variable is subsequently
     * {@linkplain #get read} by the current thread, its value will be
     * reinitialized by invoking its {@link #initialValue} method,
     * unless its value is {@linkplain #set set} by the current thread
     * in the interim.  This may result in multiple invocations of the
     * {@code initialValue} method in the current thread.
     */
    public void remove() {
        // Does not call disposeValue, and any registered cleaner stays registered.
        this.valueRef.remove();
    }

    /**
     * Method invoked when value is being finalized.  Default implementation does nothing.
     *
     * @param value The value currently stored
     */
    protected void disposeValue(T value) {
        // do nothing
    }

    /**
     * Returns the current thread's "initial value" for this
     * variable.  This method is invoked by {@link #get}
     * when no value is stored for the current thread.
     * <p>
     * This implementation simply returns {@code null}; if the
     * programmer desires variables to have an initial
     * value other than {@code null}, {@code TransactionLocal} must be
     * subclassed, and this method overridden.
     * For example, a {@code TransactionLocal} of type {@code Integer} could be initialized to a random value with:
     *
     * <pre>
     * public class UniqueIdService {
     *   private static Random rnd = new Random();
     *
     *   private static final TransactionLocal&lt;Integer&gt; uniqueNumTL = new TransactionLocal<Integer>() {
     *       protected Integer initialValue() {
     *           return rnd.nextInt();
     *       }
     *   };
     *
     *   public static int getUniqueForCurrentTX() {
     *       return uniqueNumTL.get();
     *   }
     * }
     * </pre>
     *
     * @return the initial value for this variable
     */
    protected T initialValue() {
        return null;
    }
}
