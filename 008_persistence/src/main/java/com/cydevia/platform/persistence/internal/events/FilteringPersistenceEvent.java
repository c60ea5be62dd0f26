/*
 * Wraps another persistence event and exposes only the changed objects that match an optional set
 * of prototype names and an optional context id. The revision and previous revision pass straight
 * through. Each list is filtered on its first request and cached in a field, so later calls return
 * the same list.
 */
package com.cydevia.platform.persistence.internal.events;

import com.cydevia.platform.persistence.events.IPersistenceEvent;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FilteringPersistenceEvent implements IPersistenceEvent {
	
	private final IPersistenceEvent source;
	private final Set prototypes;
	private final IContextId contextId;
	private IPObjectList created;
	private IPObjectList modified;
	private IPObjectList deleted;
	
	public FilteringPersistenceEvent(IPersistenceEvent source, Set prototypes, IContextId contextId) {
		super();
		this.source = source;
		this.prototypes = prototypes;
		this.contextId = contextId;
	}
	
	/**
	 * An object must satisfy every non-null criterion. For example, with prototypes {"A"} and a
	 * null context, an object whose prototype is named "B" is skipped. With both criteria null,
	 * the source list itself is returned.
	 */
	private IPObjectList filterList(IPObjectList source) {
		if (source.isEmpty())
			return IPObjectList.EMPTY_POBJECTLIST;
		if (this.prototypes == null && this.contextId == null)
			return source;
		List filtered = new ArrayList();
		for (Iterator iter = source.iterator(); iter.hasNext();) {
			IPObject pobject = (IPObject) iter.next();
			if (this.prototypes != null && !this.prototypes.contains(pobject.getPrototype().getName()))
				continue;
			if (this.contextId != null && !this.contextId.equals(pobject.getContextId()))
				continue;
			filtered.add(pobject);
		}
		return new PObjectList(source.getDataService(), filtered, true);
	}
	
	public IPObjectList getCreated() {
		if (this.created==null)
			this.created = filterList(this.source.getCreated());
		return this.created;
	}
	
	public IPObjectList getDeleted() {
		if (this.deleted==null)
			this.deleted = filterList(this.source.getDeleted());
		return this.deleted;
	}
	
	public IPObjectList getModified() {
		if (this.modified==null)
			this.modified = filterList(this.source.getModified());
		return this.modified;
	}
	
	public String getPreviousRevision() {
		return this.source.getPreviousRevision();
	}
	
	public String getRevision() {
		return this.source.getRevision();
	}
	

}
