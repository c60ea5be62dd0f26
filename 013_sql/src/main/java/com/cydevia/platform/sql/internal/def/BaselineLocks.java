/*
 * Reference-counts one lock per revision. It runs a create action when a revision is first
 * requested, and a destroy action when an unused revision is evicted because more than a
 * configured number are held. createIfNeeded returns the lock with its count raised, and callers
 * release it with close. Only unused locks are destroyed during eviction, so the map can stay
 * above the limit while older entries are still in use.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.util.variables.ObjectHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BaselineLocks {
	public static final int MAX_BASELINES_DEFAULT = 50;
	
	private static final int MAX_BASELINES = ObjectHelper.getInt(System.getProperty("com.cydevia.platform.sql.maxBaselineSchemasKept"), MAX_BASELINES_DEFAULT); 
	
	static class Lock implements AutoCloseable {
		/**
		 * Starts at 1 because whoever triggered creation holds the first use.
		 */
		private final AtomicInteger usageCount = new AtomicInteger(1);
		private final Runnable destroyAction;
		
		private Lock(Runnable destroyAction) {
			this.destroyAction = destroyAction;
		}
		
		private void incUsage() {
			if (usageCount.incrementAndGet() <= 0) {
				throw new IllegalStateException();
			}
		}
		
		@Override
		public void close() {
			if (usageCount.decrementAndGet() < 0) {
				throw new IllegalStateException();
			}
		}
		
		private boolean maybeDestroy() {
			// Zero means every acquisition has been closed.
			boolean notUsed = usageCount.get() <= 0;
			if (notUsed) {
				destroyAction.run();
			}
			
			return notUsed; 
		}
	}
	
	// access-ordered, so iteration starts at the least recently used revision
	private final Map<Long, Lock> locks = new LinkedHashMap<>(1, 0.75f, true);
	
	public synchronized Lock createIfNeeded(long revision, Runnable createAction, Runnable destroyAction) {
		Lock lock = locks.get(revision);
		if (lock == null) {
			createAction.run();
			locks.put(revision, lock = new Lock(destroyAction));
			// Runs after the put, so the new entry counts toward the size. Its count of 1 keeps it
			// from being destroyed.
			removeEldestEntries();
		} else {
			lock.incUsage();
		}
		
		return lock;
	}
	
	// drops unused entries, oldest first, until the limit is met; entries still in use are kept
	private void removeEldestEntries() {
		Iterator<Lock> eldest = locks.values().iterator();
		// For example, with a limit of 50 and 52 entries, in-use locks are skipped and unused ones
		// are removed until 50 remain or the iterator runs out.
		while (locks.size() > MAX_BASELINES && eldest.hasNext()) {
			if (eldest.next().maybeDestroy()) {
				eldest.remove();
			}
		}
	}
}
