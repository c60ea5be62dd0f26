/*
 * Immutable event whose created, modified and deleted object lists are resolved from URI lists
 * once, at construction, through the data service. It also carries the current and previous
 * revision strings.
 */
package com.cydevia.platform.persistence.internal.events;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.events.IPersistenceEvent;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.Collections;
import java.util.List;

public class PersistenceEvent implements IPersistenceEvent {
	
	private final IPObjectList created;
	private final IPObjectList modified;
	private final IPObjectList deleted;
	private final String revision;
	private final String previousRevision;
	
	public PersistenceEvent(IDataService ds, List createdUris, List modifiedUris,
			List deletedUris, String revision, String previousRevision) {
		// Each URI list is passed as an unmodifiable view, so getInstances cannot change the
		// caller's list through it. A null URI list throws NullPointerException here.
		this.created = ds.getInstances(Collections.unmodifiableList(createdUris));
		this.modified = ds.getInstances(Collections.unmodifiableList(modifiedUris));
		this.deleted = ds.getInstances(Collections.unmodifiableList(deletedUris));
		this.revision = revision;
		this.previousRevision = previousRevision;
	}
	
	public IPObjectList getCreated() {
		return this.created;
	}
	
	public IPObjectList getDeleted() {
		return this.deleted;
	}
	
	public IPObjectList getModified() {
		return this.modified;
	}
	
	public String getPreviousRevision() {
		return this.previousRevision;
	}
	
	public String getRevision() {
		return this.revision;
	}

	/**
	 * Builds one labelled line per field, with the closing bracket after the deleted list.
	 */
	public String toString() {
		return "PersistenceEvent[\n" +
			"  Revision: " + getRevision() + "\n" +
			"  Previous Revision: " + getPreviousRevision() + "\n" +
			"  Created: " + getCreated() + "\n" +
			"  Modified: " + getModified() + "\n" +
			"  Deleted: " + getDeleted() + "]";
	}

}
