/*
 * Describes one key of a prototype: its name, type, flags and owning prototype.
 */
package com.cydevia.platform.persistence.internal.config.prototypes;

import com.cydevia.subterra.base.data.model.IType;

public interface IKeyData
{
	String getName();
	
	boolean isReadOnly();

	boolean isRequired();

	IType getType();

	String getPrototype();

	boolean isNotCached();
	
}
