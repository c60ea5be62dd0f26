/*
 * Per-transaction view of the cache. Writes and removals go to a private storage and are recorded
 * as added or invalidated keys. Reads fall back to the GlobalHandler unless the key, or the whole
 * cache, was invalidated in this transaction. On commit, afterCompletion hands the recorded
 * changes to the global cache. Then, for any outcome, it clears the thread-local reference and
 * disposes the private storage.
 */
package com.cydevia.platform.internal.cache;

import com.cydevia.platform.spi.cache.ICache;

import java.util.ArrayList;
import java.util.Collection;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.apache.log4j.Logger;

/**
 * Transaction cache handler.
 */
public class TxHandler implements ICache, Synchronization {
	private static final Logger log = Logger.getLogger(TxHandler.class);

	private GlobalHandler global;
	private ThreadLocal reference;
	private Collection addedKeys = new ArrayList();
	private Collection invalidatedKeys = new ArrayList();
	private boolean invalidatedAll = false;
	ICache storage;

	public TxHandler(GlobalHandler global, ThreadLocal reference, ICache storage) {
		this.global = global;
		this.reference = reference;
		this.storage = storage;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cydevia.platform.spi.cache.ICache#get(java.lang.Object)
	 */
	public Object get(Object key) {
		Record rec = (Record) storage.get(key);
		if (rec != null) {
			return rec.value;
		}
		// A key removed in this transaction must read as absent rather than expose the global
		// copy.
		if (!this.invalidatedAll && !this.invalidatedKeys.contains(key)) {
			return this.global.get(key);
		}
		return null;
	}

	public boolean contains(Object key) {
		if (!this.storage.contains(key) && (this.invalidatedAll || this.invalidatedKeys.contains(key) || !this.global.contains(key))) {
			return false;
		} 
			return true;
	}

	public void put(Object key, Object value) {
		this.addedKeys.add(key);
		this.storage.put(key, new Record(value));

	}

	public void remove(Object key) {
		this.invalidatedKeys.add(key);
		// Dropping the key from addedKeys stops a put-then-remove from copying the value at
		// commit. The key stays in invalidatedKeys, so the commit also removes it globally.
		this.addedKeys.remove(key);
		this.storage.remove(key);

	}

	public void removeAll() {
		this.invalidatedAll = true;
		this.storage.removeAll();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.transaction.Synchronization#afterCompletion(int)
	 */
	public void afterCompletion(int status) {
		if (Status.STATUS_COMMITTED == status) {
			if (log.isDebugEnabled()) {
				log.debug("Comitting transactional cache, invalidated " + invalidatedKeys);
			}
			// After removeAll, the commit clears the whole global cache and ignores both key
			// lists, so puts made after removeAll are not copied.
			if (this.invalidatedAll) {
				this.global.removeAll();
			} else {
				this.global.applyTxChanges(addedKeys, invalidatedKeys, this.storage);
			}
		}
		// This runs on rollback as well, so the thread's reference and the private storage are
		// released on every status.
		this.reference.set(null);
		this.storage.dispose();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.transaction.Synchronization#beforeCompletion()
	 */
	public void beforeCompletion() {
		if (log.isDebugEnabled()) {
			log.debug("Pre commit");
		}
	}

	public void dispose() {
		this.storage.dispose();
	}
}
