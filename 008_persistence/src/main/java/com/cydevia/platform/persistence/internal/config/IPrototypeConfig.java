/*
 * Looks up prototype definitions by name and lists all registered prototype names.
 */
package com.cydevia.platform.persistence.internal.config;

import com.cydevia.platform.persistence.internal.config.prototypes.IPrototypeData;

import java.util.Collection;

public interface IPrototypeConfig
{
	IPrototypeData resolve( String prototype );
	
	Collection getPrototypeNames();
	
}
