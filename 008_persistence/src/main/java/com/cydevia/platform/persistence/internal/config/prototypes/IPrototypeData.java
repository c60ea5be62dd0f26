package com.cydevia.platform.persistence.internal.config.prototypes;

import com.cydevia.platform.persistence.internal.config.IPrototypeConfig;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IPrototypeData
{
	public static final String PROTO_PROTOTYPE = "ProtoPrototype";
	
	String getName();

	/*
	 * used to resolve parent prototypes by name
	 */
	void setTypeTranslator( IPrototypeConfig typeTranslator );

	/*
	 * Checks that this prototype and all its parents are resolvable and free of cycles.
	 */
	boolean check( Set parents4check );
	
	boolean isReadOnly();

	boolean isAllowsCustomFields();

	boolean isVersioned();

	/**
	 * PrototypeData returns null when a parent name cannot be resolved.
	 */
	Collection getParents();

	void addKey( IKeyData keyData );

	Collection getKeys();

	void addAnnotation( IAnnotation annotation );

	/**
	 * PrototypeData maps each annotation name to a list of its values.
	 */
	Map getAnnotations();
	
}
