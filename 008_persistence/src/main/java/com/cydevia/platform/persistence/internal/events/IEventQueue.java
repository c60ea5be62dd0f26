/*
 * Queue contract: push enqueues changed URI lists with their revision, and pop returns the next
 * event or throws ShutdownException.
 */
package com.cydevia.platform.persistence.internal.events;

import com.cydevia.platform.persistence.events.IPersistenceEvent;

import java.util.List;

public interface IEventQueue {
	
	void push(List createdUris, List modifiedUris, List deletedUris,
			String revision);
	
	IPersistenceEvent pop() throws ShutdownException;
	
}
