package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.platform.spi.cache.ReadOnlyTransactionContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * 
 * Implementation of connection manager that assures one connection per transaction
 * and removes corresponding connection on commit
 *
 */
class ConnectionManager implements Synchronization {

    private final ITransactionService txService;

    private ListenerManager listenerManager;

    /**
     * Maps a Transaction to a map of repository name to Connection. It is changed only while
     * holding the lock on this map.
     */
    private final Map connections = new HashMap();

    /**
     * The transaction service is looked up once, so the platform must already be running when this
     * is constructed.
     */
    public ConnectionManager() {
        this.txService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
    }

    public void setListenerManager(ListenerManager manager) {
        this.listenerManager = manager;
    }

    /**
     * 
     * Gets the current connection associated with the transaction. Uses the current transaction via platform
     * to obtain this information
     * 
     * @param info repository info
     * 
     * @return IRepositoryConnection
     *  
     * @throws RepositoryException if the connection can't be gotten in this transaction context, like there is no active tx
     */
    public synchronized IRepositoryConnection getConnection(RepositoryInfo info)
            throws RepositoryException {
        try {
            Transaction tx = txService.getTransaction();
            if (tx == null || tx.getStatus() != Status.STATUS_ACTIVE) { //we require the active state as enlisting is not possible in other states
                throw new RepositoryException("Transaction problem: the connection can be created in active transaction context only");
            }

            // Reusing the stored connection keeps one connection per transaction and repository.
            Connection conn = getConnection(tx, info.getRepositoryName());
            
            if (conn == null) {
                // if the conn is null, then associate this tx with a new conn and add this conn as a tx resource
                
                // the following detects if we are inside a read-only tx wrapper
                if (ReadOnlyTransactionContext.isIn()) {
                    conn = new ReadOnlyConnectionImpl(info);
                } else {                       
                    conn = new Connection(info);
                }
                // A refused enlistment stores nothing, so a later call tries again.
                // RollbackException comes from enlisting or registering on a transaction that is
                // marked for rollback.
                if (!tx.enlistResource(conn)) {
                    throw new RepositoryException("Transaction problem: cannot enlist connection");
                }
                // also register the pulling job synchronization so that it is triggered on completion of the tx
                if (listenerManager != null) {
                    tx.registerSynchronization(listenerManager);
                }
                // Registered so that afterCompletion removes the entries of finished transactions.
                tx.registerSynchronization(this);
                // The connection is stored only after enlistment and both registrations succeed;
                // if any of them throws, nothing is kept for this transaction.
                putConnection(tx, info.getRepositoryName(), conn);
            }
            return conn;
        } catch (SystemException e) {
            throw new RepositoryException("Transaction problem: " + e.getLocalizedMessage(), e);
        } catch (RollbackException e) {
            throw new RepositoryException("Transaction problem: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Gets a read-only connection. If there is a currently running tx already, the connection is bound to the tx
     */
    public IRepositoryReadOnlyConnection getReadOnlyConnection(RepositoryInfo info)
            throws RepositoryException {
        try {
            Transaction tx = txService.getTransaction();
            // This method is not synchronized itself. Inside an active transaction it returns the
            // same transaction-bound connection that getConnection gives.
            if (tx == null || tx.getStatus() != Status.STATUS_ACTIVE) {
                // no active tx: a standalone read-only connection is used
                return new ReadOnlyConnection(info);
            } else {
                // we are in the tx
                return getConnection(info);
            }

        } catch (SystemException e) {
            throw new RepositoryException("Transaction problem: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * 
     * 
     * @see javax.transaction.Synchronization#afterCompletion(int)
     */
    public void afterCompletion(int arg0) {
        // delete all connections of transactions which status != active
        // we synchronize on connections to prevent concurrent modification on transactions map
        synchronized (connections) {
            // Every stored transaction that is not active is removed, not only the one completing.
            // A transaction marked for rollback loses its entry too; getConnection rejects it
            // anyway.
            for (Iterator iter = connections.keySet().iterator(); iter.hasNext();) {
                Transaction tr = (Transaction) iter.next();
                try {
                    if (tr.getStatus() != Status.STATUS_ACTIVE) {
                        iter.remove();
                    }
                } catch (SystemException e) {
                    // status unknown, the entry is kept
                }
            }
        }

    }

    /**
     * 
     * 
     * @see javax.transaction.Synchronization#beforeCompletion()
     */
    public void beforeCompletion() {
        //nothing

    }

    private Connection getConnection(Transaction tx, String repoName) {
        return (Connection) getTransactionMap(tx).get(repoName);
    }

    private void putConnection(Transaction tx, String repoName, Connection conn) {
        getTransactionMap(tx).put(repoName, conn);
    }

    // each entry in the connections map maps a transaction to a map of repository names to connections
    private Map getTransactionMap(Transaction tx) {
        // synchronized on the connections map
        synchronized (connections) {
            // Entries are created lazily. getConnection calls this while holding the lock on this
            // manager, so the lock order is manager, then map; afterCompletion takes only the map
            // lock.
            Map res = (Map) connections.get(tx);
            if (res == null) {
                res = new HashMap();
                connections.put(tx, res);
            }
            return res;
        }
    }

}
