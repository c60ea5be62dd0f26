/*
 * Mutable bean holding the five change flags and the from and to locations of one location change;
 * it is filled through setters and read through the interface getters. Equality and hashing cover
 * every flag and both locations, so beans that describe the same change match in sets and maps.
 * Because every field can be changed, calling a setter after the bean is in a hashed collection
 * changes its hash.
 */
package com.cydevia.platform.internal.service.repository;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;

/**
 * 
 * Bean implementation of location change
 *
 */
public class LocationChangeMetaData implements ILocationChangeMetaData, Serializable {
	private boolean created;
	private boolean moved;
	private boolean copied;
	private boolean removed;
	private ILocation fromLoc;
	private ILocation toLoc;
	private boolean modified;
	
	@Override
	public boolean isCreated() {
		return created;
	}


	@Override
	public boolean isMoved() {
		return moved;
	}


	@Override
	public boolean isCopied() {
		return copied;
	}


	@Override
	public boolean isRemoved() {
		return removed;
	}

	@Override
	public ILocation getChangeLocationFrom() {
		return fromLoc;
	}

	@Override
	public ILocation getChangeLocationTo() {
		return toLoc;
	}


	public void setCopied(boolean copied) {
		this.copied = copied;
	}


	public void setCreated(boolean created) {
		this.created = created;
	}


	public void setFromLoc(ILocation loc) {
		this.fromLoc = loc;
	}


	public void setToLoc(ILocation loc) {
		this.toLoc = loc;
	}


	public void setMoved(boolean moved) {
		this.moved = moved;
	}


	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	@Override
	public boolean isModified() {
		return this.modified;
	}
	
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	// all change flags packed into one bit mask
	private int bState() {
		return (created?1<<4:0) | (moved?1<<3:0) | (copied?1<<2:0) | (removed?1<<1:0) | (modified?1:0);
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LocationChangeMetaData)) {
			return false;
		}
		LocationChangeMetaData that = (LocationChangeMetaData) o;
		// Only instances of this class can be equal, so another ILocationChangeMetaData with the
		// same values does not match; locations are compared with null counting as equal to null.
		return bState() == that.bState() && ObjectUtils.equalsWithNull(fromLoc, that.fromLoc) 
				&&  ObjectUtils.equalsWithNull(toLoc, that.toLoc);
	}


	@Override
	public int hashCode() {
		// A null location contributes 0, and XOR combines both location hashes with the flag mask,
		// which keeps the hash consistent with equals.
		return (fromLoc != null?fromLoc.hashCode():0) ^ (toLoc!=null?toLoc.hashCode():0) ^ bState();
	}
	
}
