/*
 * Presents one revision's data and one location's change as a single object by forwarding each
 * call to one of two wrapped parts. Name, author, description and date come from the revision
 * part, while the created, moved, copied, removed and modified flags and the from and to locations
 * come from the location change part. Neither part is checked for null, so a null constructor
 * argument only shows up when a method that forwards to it is called.
 */
package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.service.repository.IExtendedRevisionMetaData;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Date;

/**
 * Combines revision meta data with location change meta data.
 */
public class ExtendedRevisionMetaData implements IExtendedRevisionMetaData {

	private final IRevisionMetaData revMeta;
	private final ILocationChangeMetaData locMeta;

	public ExtendedRevisionMetaData(IRevisionMetaData revMeta, ILocationChangeMetaData locMeta) {
		this.revMeta = revMeta;
		this.locMeta = locMeta;
	}
	
	@Override
	public boolean isCreated() {
		return locMeta.isCreated();
	}

	@Override
	public boolean isMoved() {
		return locMeta.isMoved();
	}

	@Override
	public boolean isCopied() {
		return locMeta.isCopied();
	}

	@Override
	public boolean isRemoved() {
		return locMeta.isRemoved();
	}

	@Override
	public ILocation getChangeLocationFrom() {
		return locMeta.getChangeLocationFrom();
	}

	@Override
	public ILocation getChangeLocationTo() {
		return locMeta.getChangeLocationTo();
	}

	@Override
	public String getName() {
		return revMeta.getName();
	}

	@Override
	public String getAuthor() {
		return revMeta.getAuthor();
	}

	@Override
	public String getDescription() {
		return revMeta.getDescription();
	}

	@Override
	public Date getDate() {
		return revMeta.getDate();
	}

	@Override
	public boolean isModified() {
		return locMeta.isModified();
	}

	/**
	 * These package-private accessors give code in this package the two wrapped parts exactly as
	 * they were passed to the constructor.
	 */
	IRevisionMetaData getRevisionMetaData() {
		return revMeta;
	}

	ILocationChangeMetaData getLocationChangeMetaData() {
		return locMeta;
	}
	
}
