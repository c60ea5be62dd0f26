/*
 * Hands change records from producers to a consumer thread. push appends the created, modified and
 * deleted URI lists and their revision to a FIFO list and wakes a waiter. pop blocks until a
 * record or shutdown arrives, then turns the oldest record into a PersistenceEvent. The list and
 * the shutdown flag are read and written only while holding the list's monitor, which is also the
 * wait/notify object.
 */
package com.cydevia.platform.persistence.internal.events;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.events.IPersistenceEvent;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.shutdown.IShutdownService;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class EventQueue implements IEventQueue {
	
	private static final Logger log = Logger.getLogger(EventQueue.class);
	
	private final IDataService ds;
	private final IRepositoryService rs;
	private final LinkedList queue;
	/**
	 * Set once by shutdown() from the registered hook and never cleared.
	 */
	private volatile boolean shutdown = false;
	
	public EventQueue(IDataService ds, IRepositoryService rs, IShutdownService ss) {
		this.ds = ds;
		this.rs = rs;
		// Without a shutdown service no hook is registered, so pop only ever returns a record or
		// fails on interruption.
		if (ss != null) {
		    ss.registerShutdownHook(new Runnable() {
		    	public void run() {EventQueue.this.shutdown();
		    }});
		}
		this.queue = new LinkedList();
		
	}
	
	private void shutdown() {
		synchronized (queue) {
			this.shutdown = true;
			queue.notify();
		}
	}
	
	@SuppressWarnings("synthetic-access")
    public void push(List createdUris, List modifiedUris,
			List deletedUris, String revision) {
		synchronized (queue) {
		    if (log.isDebugEnabled()) {
		        log.debug("Pushing event for revision " + revision + "\n" +
		        		"created: " + createdUris + "\n" +
		        		"modified: " + modifiedUris + "\n" +
		        		"deleted: " + deletedUris);
		    }
		    queue.addLast(new DataRecord(createdUris, modifiedUris, deletedUris, revision));
			queue.notify();
		}
	}
	
	@SuppressWarnings("synthetic-access")
    public IPersistenceEvent pop() throws ShutdownException {
		synchronized (queue) {
			// The condition is rechecked after every wake-up, so a spurious wake-up sends the
			// thread back to waiting.
			while (queue.isEmpty() && !shutdown)
				try {
				    if (log.isDebugEnabled()) {
				        log.debug("No events in queue, waiting.");
				    }
				    queue.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			// This is checked before removal, so once the flag is set, pop throws even while
			// records remain queued.
			if (shutdown)
				throw new ShutdownException();
			DataRecord dr = (DataRecord) queue.removeFirst();
			if (log.isDebugEnabled()) {
			    log.debug("Popping event for revision " + dr.revision + "\n" +
		        		"created: " + dr.createdUris + "\n" +
		        		"modified: " + dr.modifiedUris + "\n" +
		        		"deleted: " + dr.deletedUris);
			}
			String prevRevison = null;
			String revision = dr.revision;
			if (revision!=null) {
				try {
					// Artificial revisions skip the repository lookup. Any exception from the
					// lookup is logged. In both cases the previous revision stays null.
					if (!EventManager.isArtificialRevision(revision)) {
						prevRevison = this.rs.getReadOnlyConnection("default").getPreviousState(revision);
					}
				} catch (Exception e) {
					log.error("Unable to retrieve previsious revision, will be null.", e);
				}
			}
			// This still runs inside the lock, so push callers wait while the lookup and object
			// resolution finish.
			return new PersistenceEvent(this.ds, dr.createdUris, dr.modifiedUris, dr.deletedUris, revision, prevRevison);
		}
	}
	
	private static class DataRecord {
		private final List createdUris;
		private final List modifiedUris;
		private final List deletedUris;
		private final String revision;
		
		public DataRecord(List createdUris, List modifiedUris, List deletedUris, String revision) {
			this.createdUris = createdUris;
			this.modifiedUris = modifiedUris;
			this.deletedUris = deletedUris;
			this.revision = revision;
		}
	}
}
