package com.cydevia.platform.persistence.internal.calcfields;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.Set;

public interface IFieldsCalculator {
	
	/**
	 * Values returned by getMode. DelegatingCalculatedFieldsListener treats anything other than
	 * async or sync as off.
	 */
	public static final String MODE_OFF = "off";
	public static final String MODE_ASYNC = "async";
	public static final String MODE_SYNC = "sync";
	
	String getMode();

	void startup();

	boolean isStorageCreated();

	/**
	 * Configuration of the given prefix has been changed - recalculate
	 * fields of affected objects.
	 */
	void recalculateAfterCfgChange(String prefix);

	/**
	 * Configuration of the given prefix in the given context has been changed -
	 * recalculate fields of affected objects in that context.
	 */
	void recalculateAfterCfgChange(String prefix, IContextId contextId);

	/**
	 * Index in the specified context has been rebuilt - recalculate all fields of all objects
	 * in that context.
	 */
	void recalculateAfterReindex(IContextId contextId);

	/**
	 * Event from repository.
	 */
	public void processEvent(
			Collection<SubterraURI> createdURIs, Collection<SubterraURI> modifiedURIs,
			Collection<SubterraURI> removedURIs, String revision);
	
	/**
	 * Get prototypes with calculated fields.
	 */
	public Set<String> getPrototypes();
}
