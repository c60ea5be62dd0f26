/*
 * Wraps a JOTM transaction manager to hand out user transactions that apply a timeout, log begin
 * and end through TxLogger, and run a thread-dump watchdog while a transaction stays open. begin
 * starts delayed sampling and stores its handle in a per-thread field, and commit or rollback stop
 * it. beginTx, commitTx and rollbackTx each build a fresh wrapper, which works because the
 * transaction and the handle belong to the current thread, not to the wrapper. setRollbackOnly
 * records reasons in thread locals; commitTx uses them to throw a more descriptive
 * RollbackException, and commitTx and rollbackTx clear them.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.boot.StatusFile;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.spi.cache.DoNotDumpThreadsContext;

import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionRolledbackException;
import javax.transaction.UserTransaction;

import org.objectweb.jotm.Jotm;

public class TransactionService implements ITransactionService {
    
    /**
     * Matches only this cause chain: a RollbackException caused by a
     * TransactionRolledbackException, caused by a plain Exception (not a subclass) with the exact
     * message "setRollbackOnly". Any other shape returns false.
     */
    private static boolean isSetRollbackOnly(RollbackException re) {
        if (re.getCause() instanceof TransactionRolledbackException) {
            TransactionRolledbackException tre = (TransactionRolledbackException) re.getCause();
            if (tre.getCause() instanceof Exception) {
                Exception e = (Exception) tre.getCause();
                if (e.getClass().equals(Exception.class) && "setRollbackOnly".equals(e.getMessage())) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * Static and per-thread, shared by all instances. They must be cleared when each transaction
     * ends, or the next transaction on a pooled thread would report a stale reason.
     */
    private static ThreadLocal<String> rollbackOnlyReason = new ThreadLocal<String>();
    private static ThreadLocal<Throwable> rollbackOnlyReasonTh = new ThreadLocal<Throwable>();
    
    private Jotm jotm;
    private int timeout;
    
    /**
     * In seconds, as setTransactionTimeout expects, so the default is one hour.
     */
    public static final int DEFAULT_TX_TIMEOUT = 3600;
    public static final String TIMEOUT_PROPERTY = "com.cydevia.platform.transaction.timeout";

    /**
     * Holds the watchdog handle for the current thread's transaction. begin sets it, and commit or
     * rollback clear it.
     */
    private final ThreadLocal<Object> samplingHandle = new ThreadLocal<Object>();
    
    /**
     * Milliseconds, read once per instance. The defaults give the first dump after two minutes,
     * then one each minute.
     */
    private final int delayMillis = Integer.getInteger("com.cydevia.txwatchdog.delay", 120000);
    private final int periodMillis = Integer.getInteger("com.cydevia.txwatchdog.period", 60000);
    
    private final ISecurityService ss;
    
    public TransactionService(ISecurityService ss) throws NamingException {
        jotm = new Jotm(true, false);
        timeout = Integer.getInteger(TIMEOUT_PROPERTY, DEFAULT_TX_TIMEOUT);
        this.ss = ss;
    }
    
    @Override
    public UserTransaction getUserTransaction() {
        final UserTransaction userTx = jotm.getUserTransaction();
        try {
            userTx.setTransactionTimeout(timeout);
        } catch (SystemException e) {
            throw new RuntimeException(e);
        }
        
        return new UserTransaction() {
            
            // Removing the handle after stopping lets the next transaction on this thread start
            // clean. A null handle, when begin started no watchdog, is a no-op.
            private void stopSampling() {
                ThreadDumper.stopSampling(samplingHandle.get());
                samplingHandle.remove();
            }
            
            // Uses the thread's current transaction as the identifier in logs and dump headings.
            private Object getXid() {
                return getTransaction();
            }
            
            @Override
            public void begin()
                    throws NotSupportedException, SystemException {
                userTx.begin();
                
                // Read after begin so it names the new transaction.
                Object xid = getXid();
                TxLogger.txBegan(xid);
                
                // The watchdog runs only once the status file reports a started platform and
                // outside DoNotDumpThreadsContext; otherwise no handle is stored.
                boolean cydeviaIsStarted = "Started OK".equals(StatusFile.getInstance().getStatus()); 
                if (cydeviaIsStarted && !DoNotDumpThreadsContext.isIn()) {
                    final String thName = Thread.currentThread().getName();
                    // Built now, so the heading names the thread that began the transaction rather
                    // than the timer thread.
                    String mess = "Transaction " + xid + " initiated by \"" + thName + "\" takes too long, thread dump follows:";

                    samplingHandle.set(ThreadDumper.startDelayedSampling(mess, Logger.getLogger(this), delayMillis, periodMillis));
                }
            }

            @Override
            public void commit() throws RollbackException,
                    HeuristicMixedException, HeuristicRollbackException,
                    SecurityException, IllegalStateException, SystemException {

                // Captured before commit, because after commit the thread is no longer associated
                // with the transaction.
                Object xid = getXid();
                // Stays true if commit throws, so TxLogger records a failed commit as a rollback.
                // The finally block stops the watchdog on every outcome.
                boolean rollback = true;
                try {
                    userTx.commit();
                    rollback = false;
                } finally {
                    stopSampling();
                    TxLogger.txEnded(xid, rollback);
                }
            }

            @Override
            public void rollback() throws IllegalStateException,
                    SecurityException, SystemException 
            {
                Object xid = getXid(); 
                try {
                    userTx.rollback();
                } finally {
                    stopSampling();
                    TxLogger.txEnded(xid, true);
                }
            }

            @Override
            public void setRollbackOnly() throws IllegalStateException,
                    SystemException {
                // Passes no reason, so commitTx has nothing extra to report for it.
                userTx.setRollbackOnly();
            }

            @Override
            public void setTransactionTimeout(int timeout)
                    throws SystemException {
                userTx.setTransactionTimeout(timeout);
            }

            @Override
            public int getStatus() throws SystemException {
                return userTx.getStatus();
            }
        };
    }
    
    @Override
    public boolean txExists() {
        try {
            Transaction transaction = jotm.getTransactionManager().getTransaction();
            // Only an active transaction counts; one already marked for rollback returns false.
            if (transaction != null && transaction.getStatus() == Status.STATUS_ACTIVE) {
                return true;
            }
            return false;
        } catch (SystemException e) {
            Logger.getLogger(this).error("Can't get transaction status", e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean canBeginTx() {
        try {
            Transaction transaction = jotm.getTransactionManager().getTransaction();
            // Any associated transaction, whatever its status, blocks a new begin.
            if (transaction == null) {
                return true;
            }
            return false;
        } catch (SystemException e) {
            Logger.getLogger(this).error("Can't get transaction status", e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Transaction getTransaction() {
        try {
            return jotm.getTransactionManager().getTransaction();
        } catch (SystemException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void beginTx() {
        try {
            // Checked exceptions are rethrown unchecked.
            getUserTransaction().begin();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void commitTx() throws Exception {
        try {
            getUserTransaction().commit();
        } 
        catch (RollbackException e)
        {

            //check for exception causing rollback
            Throwable th = rollbackOnlyReasonTh.get();
            // When a throwable was recorded and the failure came from a rollback-only mark, it
            // becomes the cause. For example, setRollbackOnly(new IllegalStateException("bad"))
            // makes commitTx throw RollbackException("bad"). Otherwise the throwable is only
            // logged, and the string reason is checked next.
            if (th != null)
            {
                // check if setRollbackOnly was from user
                if (isSetRollbackOnly(e)) {
                    throw (RollbackException) new RollbackException(th.getMessage()).initCause(th);
                }
                // otherwise only log the throwable that caused the rollback
                Logger.getLogger(this).error("rollbackOnlyReasonTh", th);
            }
            
            // check if rollbackOnly was called with rollback reason
            String reason = rollbackOnlyReason.get();
            // For example, setRollbackOnly("quota exceeded") turns the failure into
            // RollbackException("quota exceeded") caused by the original exception.
            if (reason != null)
            {
                throw (RollbackException) new RollbackException(reason).initCause(e);
            }
            
            throw e;
        }
        finally
        {
            // Cleared on every outcome, including success and exceptions other than
            // RollbackException.
            rollbackOnlyReason.remove();
            rollbackOnlyReasonTh.remove();
        }
    }

    @Override
    public void rollbackTx() {
        try {
            getUserTransaction().rollback();
        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            rollbackOnlyReason.remove();
            rollbackOnlyReasonTh.remove();
        }
    }

    @Override
    public void endTx(boolean rollback) throws Exception {
        if (rollback) {
            rollbackTx();
        } else {
            commitTx();
        }
    }
    
    @Override
    public void setRollbackOnly(String reason) {
        try {
            // Stored before marking. A later string call overwrites an earlier reason.
            rollbackOnlyReason.set(reason);
            getTransaction().setRollbackOnly();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setRollbackOnly(Throwable th) {
        try {
            rollbackOnlyReasonTh.set(th);
            // An earlier string reason takes precedence over the throwable's message. A throwable
            // with no message leaves the reason null.
            if (rollbackOnlyReason.get() == null)
            {
                rollbackOnlyReason.set(th.getMessage());
            }
            getTransaction().setRollbackOnly();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
