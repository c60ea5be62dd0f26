/*
 * Registry of prototype definitions keyed by name. setPrototypes copies the supplied map, gives
 * every prototype a back-reference to this registry so each can resolve its parent names through
 * resolve, and then drops any prototype whose inheritance fails check. setAnnotations and setKeys
 * hand each annotation or key to the prototype it names, so they must run after setPrototypes.
 * getPrototypeNames exposes the names that survived the consistency check.
 */
package com.cydevia.platform.persistence.internal.config;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.persistence.internal.config.prototypes.IAnnotation;
import com.cydevia.platform.persistence.internal.config.prototypes.IKeyData;
import com.cydevia.platform.persistence.internal.config.prototypes.IPrototypeData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PrototypeConfig implements IPrototypeConfig
{

	private Map prototypes;
	
	public void setPrototypes( Map configuredPrototypes ) {
		// Copy, so that entries removed in checkConsistency leave the caller's map untouched.
		this.prototypes = new HashMap( configuredPrototypes );
		Iterator iter = configuredPrototypes.values().iterator();
		while ( iter.hasNext() ) {
			IPrototypeData prototype = (IPrototypeData) iter.next();
			// Must come before checkConsistency, because check resolves parents lazily through
			// this translator.
			prototype.setTypeTranslator( this );
		}
		checkConsistency();
	}
	
	/* Drops prototypes whose inheritance cannot be resolved */
	private void checkConsistency() {
		Collection namedTypes = prototypes.values();
		
		Iterator iter = namedTypes.iterator();
		while ( iter.hasNext() ) {
			IPrototypeData prototype = (IPrototypeData) iter.next();
			// A fresh set per prototype holds only the current inheritance path. Removing through
			// the values iterator also removes the map entry, so later parent lookups no longer
			// find a dropped prototype.
			if ( !prototype.check( new HashSet() ) )
			{
				iter.remove();
				Logger.getLogger( this ).error( "Incorrect prototype " + prototype.getName() +
				                                ". The possible causes: cycles in inheritance" );
			}
		}
	}

	@Override
	public IPrototypeData resolve( String prototype )
	{
		return (IPrototypeData) prototypes.get( prototype );
	}
	
	
	@Override
	public Collection getPrototypeNames()
	{
		// Read-only view of the live key set, so it also reflects later removals.
		return Collections.unmodifiableCollection( prototypes.keySet() );
	}
	
	

	public void setAnnotations(List annotations) {
		Iterator iter = annotations.iterator();
		while ( iter.hasNext() )
		{
			IAnnotation annotation = (IAnnotation) iter.next();
			String name = annotation.getPrototype();
			// The named prototype must be in the map; resolve returns null for an unknown or
			// dropped name.
			IPrototypeData data = resolve( name );
			data.addAnnotation( annotation );
		}
	}

	public void setKeys( List keys )
	{
		Iterator iter = keys.iterator();
		while ( iter.hasNext() )
		{
			IKeyData keyData = (IKeyData) iter.next();
			String name = keyData.getPrototype();
			// As in setAnnotations, the named prototype must already be registered.
			IPrototypeData data = resolve( name );
			data.addKey( keyData );
		}

	}

	

}
