/*
 * List over URIs whose elements are converted into persistent objects by the subclass's
 * uri2pobject only when first read, then kept in a parallel cache list. size and getUris come
 * straight from the URI list, and AbstractList leaves the list read-only.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.SubterraURI;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * List backed by URIs; each element is converted to its persistent object lazily on first access.
 */
public abstract class Uris2PObjectsList extends AbstractList {

	private final List uris;
	private List pobjs;
	
	public Uris2PObjectsList(List uris) {
		this.uris = uris;
	}
	
	private List getObjList() {
		// The cache gets one null slot per URI, sized from the URI count at first access.
		if (pobjs == null) {
			int size = uris.size();
			pobjs = new ArrayList(size);
			for (int i=0; i< size; i++) {
				pobjs.add(null);
			}
		}
		return pobjs;
	}
	
	public Object get(int index) {
		Object result = getObjList().get(index);
		// A null slot means not yet converted; null URIs stay null, and a conversion that returns
		// null is tried again on the next get.
		if (result == null) {
			SubterraURI uri = (SubterraURI) uris.get(index);
			if (uri != null) {
				result = uri2pobject(uri);
				getObjList().set(index, result);
			}
		}
		return result;
	}
	
	public int size() {
		return uris.size();
	}
	
	public List getUris() {
		return uris;
	}

	public abstract IPObject uri2pobject(SubterraURI uri);

}
