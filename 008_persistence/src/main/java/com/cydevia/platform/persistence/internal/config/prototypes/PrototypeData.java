/*
 * Holds one prototype's flags, keys, annotations and parent names, and turns the parent names into
 * prototype objects on demand through the translator given by setTypeTranslator. check walks the
 * inheritance graph depth first, sharing one set of the prototypes on the current path. It fails
 * on a cycle, an unresolvable parent name or a failing ancestor. Parents are resolved once and
 * cached; a failed resolution leaves the cache null, so the next call tries again.
 */
package com.cydevia.platform.persistence.internal.config.prototypes;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.persistence.internal.config.IPrototypeConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrototypeData implements IPrototypeData
{
	public static final String WELLKNOWN_ID = "prototype.provider";

	private String name;
	private boolean readOnly;
	private boolean allowsCustomFields;

	@Override
	public String toString()
	{
		return "Prototype: " + name;
	}

	/**
	 * Defaults to true unless set otherwise; readOnly and allowsCustomFields default to false.
	 */
	private boolean versioned = true;
	private IPrototypeConfig translator;
	
	/**
	 * Whether two keys count as duplicates is decided by the key objects' own equals and hashCode.
	 */
	private Set keys = new HashSet();
	private Map annotations = new HashMap();
	/**
	 * Filled by addParent; being a set, adding the same name twice keeps it once.
	 */
	private Set parentsNames = new HashSet();
	/**
	 * Null until getParents has resolved every name.
	 */
	private Set parents;
	
	@Override
	public boolean check( Set parents4check )
	{
		// A prototype reached again while it is still on the current inheritance path fails. That
		// happens only through a cycle.
		if ( !parents4check.add( this ) )
		{
			Logger.getLogger( this ).error( "The prototype " + name + " has incorrect inheritance (it can't be a parent for itself)" );
			return false;
		}
		// Null here means at least one parent name could not be resolved.
		Collection prototypes = getParents();
		
		if ( prototypes == null )
		{
			Logger.getLogger( this ).error( "Can't resolve the paren prototypes of " + name );
			return false;
		}

		Iterator iter = prototypes.iterator();
		while ( iter.hasNext() )
		{
			IPrototypeData data = (IPrototypeData) iter.next();
			// The same path set is passed down, so any parent chain that leads back to a prototype
			// already on the path fails.
			if ( data == null || !data.check( parents4check ) )
			{
				Logger.getLogger( this ).error( "The prototype " + name + " was ignored due to incorrect parent" );
				return false;
			}
		}
		
		// Popping this prototype on success lets a shared ancestor be reached along several paths:
		// for A with parents B and C that both extend D, the path grows to {A,B,D}, shrinks back
		// to {A}, then grows to {A,C,D} without a false cycle.
		parents4check.remove( this );
		return true;
	}
	
	

	@Override
	public void setTypeTranslator( IPrototypeConfig translator )
	{
		this.translator = translator;
	}
	
	@Override
	public String getName()
	{
		return name;
	}

	@SuppressWarnings("unused")
	public void setName( String name )
	{
		this.name = name;
	}

	@Override
	public void addKey( IKeyData keyData ) {
		// HashSet.add keeps the earlier key and rejects the new one.
		if ( !keys.add( keyData ) ) {
			Logger.getLogger( this ).error( "Duplicate keys with name " + keyData.getName() + " in prototype " + name +
			                                ". One of them will be ignored" );
		}
	}

	@Override
	public void addAnnotation( IAnnotation annotation ) {
		String key = annotation.getName();
		// Values are grouped by annotation name in arrival order: adding (label, x) and then
		// (label, y) gives label -> [x, y].
		List values = (List) annotations.get( key );
		if ( values == null )
		{
			values = new ArrayList(); 
			annotations.put( key, values );
		}
		values.add( annotation.getValue() );
	}

	@Override
	public boolean isReadOnly()
	{
		return readOnly;
	}

	@SuppressWarnings("unused")
	public void setReadOnly( boolean readOnly )
	{
		this.readOnly = readOnly;
	}

	@Override
	public boolean isAllowsCustomFields()
	{
		return allowsCustomFields;
	}

	@SuppressWarnings("unused")
	public void setAllowsCustomFields( boolean allowsCustomFields )
	{
		this.allowsCustomFields = allowsCustomFields;
	}

	@Override
	public boolean isVersioned()
	{
		return versioned;
	}

	@SuppressWarnings("unused")
	public void setVersioned( boolean versioned )
	{
		this.versioned = versioned;
	}

	public void addParent( String parent )
	{
		parentsNames.add( parent );
	}

	@Override
	public Collection getParents()
	{
		// Resolution happens only while the cache is null, so a successful result is reused and
		// parent names added afterwards are not picked up.
		if ( parents == null )
		{
			resolveParents();
		}
		return parents;
	}

	/* Leaves parents null if any parent name cannot be resolved */
	private boolean resolveParents() {
		parents = new HashSet( parentsNames.size() );
		Iterator iter = parentsNames.iterator();
		while ( iter.hasNext() )
		{
			String parentName = (String) iter.next();
			// Requires setTypeTranslator to have been called first.
			IPrototypeData parent = translator.resolve( parentName );
			
			if ( parent == null )
			{
				Logger.getLogger( this ).error( "Can't find prototype for name: " + parentName );
				parents = null;
				return false;
			}
			
			parents.add( parent );
		}
		return true;
	}


	@Override
	public Map getAnnotations() {
		// Returns the internal map itself, so later addAnnotation calls show through to callers.
		return annotations;
	}

	@Override
	public Collection getKeys() {
		// The internal set itself, not a copy.
		return keys;
	}
	
}
