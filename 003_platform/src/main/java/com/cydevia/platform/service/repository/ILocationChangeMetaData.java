/*
 * Describes one change to a location: five flags for its kind, plus its source and target
 * locations.
 */
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

public interface ILocationChangeMetaData {
	boolean isCreated();

	boolean isModified();

	boolean isMoved();

	boolean isCopied();

	boolean isRemoved();

	ILocation getChangeLocationFrom();

	ILocation getChangeLocationTo();
}
