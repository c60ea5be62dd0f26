package com.cydevia.platform.persistence;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.events.IEventManager;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.model.ITypedList;
import com.cydevia.platform.persistence.spi.IObjectEnumeration;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.IEnumType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Base interface for a service providing access to the data instances of Cydevia.
 * Use PlatformContext to get an instance.
 */
public interface IDataService
{
    /**
     * List of characters denoting are not allowed in id's.
     */
    String ID_INVALID_CHARS = "!\"#$%&'()*+,/: ;<=>?[\\]^`{|}~\t\n\r";
    
    /**
     * Checks if the id is valid, this means it does not contain 
     * invalid characters and may be used to create a new instance.
     * @param id the id to test
     * @return true if valid
     */
    boolean isValidId(String id);
    
    /**
     * Get access to a prototype. May be a standard prototype like
     * cydevia.document.workitem or some custom type like
     * com.cydevia.alm.custom.issue.
     * @param typeId the type id of the prototype
     * @return the prototype or null, if the prototype is not defined
     */
    IPrototype getPrototype(String typeId);

    /**
     * 
     * @see ICustomFieldsService
     * @return instance of {@link ICustomFieldsService}
     */
    public ICustomFieldsService getCustomFieldsService();
    
    /**
     * 
     * @see ICalculatedFieldsService
     * @return instance of {@link ICalculatedFieldsService}
     */
    public ICalculatedFieldsService getCalculatedFieldsService();
    
    /**
     * 
     * @see IObjectHierarchyProvider
     * @return instance of {@link IObjectHierarchyProvider}
     */
    public IObjectHierarchyProvider getObjectHierarchyProvider();
    
    /**
     * Returns a query helper that allows easy creation of queries with special syntax.
     *
     * @return query helper, never null
     */
    public IQueryHelper getQueryHelper();
    
    /**
     * Returns the event manager. See also {@link IEventManager}
     * @return the event manager, never null.
     */
    public IEventManager getEventManager();

    /**
     * Executes a search with base prototype 'cydevia.base' 
     * @param query lucene query
     * @param sort sort field
     * @return list of found objects, never null
     */
    public IPObjectList searchInstances(IPrototype basePrototype, String query, String sort);
    
    /**
     * Executes a search with base prototype 'cydevia.base' 
     * @param query the query
     * @param sort the sort field, may be null
     * @param limit number of instances to return
     * @return list of found objects
     */
    public IPObjectList searchInstances(IPrototype basePrototype, String query, String sort, int limit);
    
    /**
     * Executes a search with base prototype 'cydevia.base'.
     * By default the result is limited upto 1000 instances
     * @param query the query
     * @param sort the sort field, may be null
     * @return list of found objects
     */
    public IPObjectList searchInstances(String basePrototypeTypeId, String query, String sort);
    
    /**
     * Executes a search with base prototype 'cydevia.base' from given baseline.
     * By default the result is limited upto 1000 instances.
     * The workflow actions are disabled.
     * 
     * @param basePrototypeTypeId
     * @param query
     * @param sort
     * @param baselineRevision - baseline revision where the search is executed.
     * @return list of found objects
     */
    public IPObjectList searchInstancesInBaseline(final String basePrototypeTypeId, final String query, final String sort, final String baselineRevision);

    /**
     * Executes an search with base prototype 'cydevia.base' 
     * @param query the query
     * @param sort the sort field, may be null
     * @param limit number of instances to return
     * @return list of found objects
     */
    public IPObjectList searchInstances(String basePrototypeTypeId, String query, String sort, int limit);
    
    /**
     * Executes an search with base prototype 'cydevia.base' from given baseline.
     * The workflow actions are disabled.
     * 
     * @param basePrototypeTypeId the search base prototype
     * @param query lucene query
     * @param sort sort field
     * @param limit number of instances to return
     * @param baselineRevision - baseline revision where the search is executed.
     * @return list of found objects, never null
     */
    public IPObjectList searchInstancesInBaseline(final String basePrototypeTypeId, final String query, final String sort, final int limit, final String baselineRevision);

    /**
     * Executes an SQL query returning a collection of objects.
     * The sql query must have as first result column the id prefixed with
     * "URI" like "URI.cydevia_id" and also return a result column with
     * the prototype like "type". To access properties of the secondary events
     * which are not directly in the main table of the prototype the subselect
     * syntax must be used. See lucene query etc for details on how to do this,
     * the subquery must be in parenthesis like:
     * <pre>
     * (SELECT status FROM eventproperties e WHERE e.uri=t.object_uri AND e.eventclass='com.cydevia.alm.tracker.internal.events.CommitLogEvent' AND e.enumname=1 AND e.ordernumber=0 LIMIT 1)
     * </pre>
     * @param sql the query. Note that result mapping is done by metadata, not by position.
     * @return list of objects
     */ 
    public IPObjectList sqlSearch(String sql);
    
    /**
     * Executes an SQL search in baseline.
     * @param sql
     * @param baselineRevision - baseline revision
     * @return list of objects
     */
    IPObjectList sqlSearchInBaseline(String sql, String baselineRevision);
    
    /**
     * Gets the count of instances matching the search criteria.
     * @param basePrototype the search base prototype
     * @param query the lucene query
     * @return the number of instances 
     */
    public int getInstancesCount(IPrototype basePrototype, String query);
    
    /**
     * Gets the count of instances matching the search criteria. This uses the base prototype
     * 'cydevia.base', that is it can search on all types.
     * @param basePrototypeTypeId the search base prototype
     * @param query the lucene query
     * @return the number of instances 
     */
    public int getInstancesCount(String basePrototypeTypeId, String query);
    
    /**
     * Get an object by its Subterra URI. An exception is thrown
     * if the URI is not well formed, that is only URI scheme
     * cydeviaObject is allowed.
     * @param objectURI the URI of the object
     */
    public IPObject getInstance(SubterraURI objectURI);
    
    /**
     * Get an object by its Subterra Id
     * @param objectId Object id
     * @return the object or null, if the object does not exist or is of
     * unknown type
     */
    public IPObject getInstance(IObjectId objectId);
    
    /**
     * Resolve a list of URIs upto 255 URIs. Note that the query is done on
     * a search digest, it is possible that the objects are not yet available.
     * @param uris the uris
     * @return the list of objects
     */
    @NotNull
    public IPObjectList getInstances(@NotNull List<SubterraURI> uris);
    
    /**
     * Creates a new and empty instance of the prototype. The calling code must 
     * use the save method to save the created object. To actually use this object
     * the application code the user has to know the id of the created object,
     * which is returned by object.getId();
     * <p>
     * Note that it is not possible to create standalone objects of a type that
     * relies on a master object, such as reports which must be attached to a test run. 
     * @param typeId the prototype type id like "cydevia.document.workitem" 
     */
    public IPObject createInstance(String typeId);
    
    /**
     * Save object, this is somethimes required to persist the data into the database.
     * The database access is isolated in a transaction. That is several 
     * data changes in different IPObjects are either all commited or 
     * none.
     * @param object the saved and modified object.
     */
    public void save(IPObject object) throws ReadOnlyException;
    
    /**
     * Save objects, this is somethimes required to persist the data into the database.
     * The database access is isolated in a transaction. That is several data changes 
     * in different IPObjects are either all commited or none.
     * @param objects the saved and modified objects.
     */
    public void save(IPObjectList objects) throws ReadOnlyException;
    
    /**
     * Should be called once and only once after an object has been found or loaded from 
     * another IPObject.  Must not be called on objects which have been created via 
     * createIntance(). By default this is not required since the DataService does 
     * lazy resolving which means one instance of the IPObject returned equals the 
     * database row and in other method calls a new IPObject is returned reflecting the
     * current database row. The main use case are repeated things like displaying in
     * a loop, in this case you get out-of-date objects because of the lazy resolving.
     * And it may be the objects can be found but not resolved when an inter-IPObject
     * relation is created some statements before this code. Beware that an exception may
     * be thrown later, this is the case when an object is not found.
     * @param object the previously existing object.
     * @throws PException if the object could not be resolved
     */
    public void resolve(IPObject object);
    /**
     * List form of the single-object resolve above. Each element falls under the same rules:
     * resolve it at most once, and never when it came from createInstance.
     */
    public void resolve(IPObjectList object);
    

    /**
     * Delete object. Deleting an object is done as a part of a 
     * transaction which is either all commited or none.
     * <p> Note: if an object being deleted, its versions are deleted too.</p>
     * @param object the deleted object. The actual delete is only done
     * when the delete is commited or the record set of the object
     * has no more entries. After an object has been deleted
     * it is no longer usable in any way.
     */
    public void delete(IPObject object) throws ReadOnlyException;
    
    /**
     * Delete objects, see {@link #delete(IPObject)}.
     * @param objects the deleted objects.
     */
    public void delete(IPObjectList objects) throws ReadOnlyException;
    
    /**
     * Creates a new collection referencing the specified objects. A 
     * created collection is always new, if the objects has already
     * attributes of the specified key/type id they are discarded.
     * @param object the persistent object
     * @param key the key specifying the collection
     * @param values the values of the collection, values must be of supported types
     * @return the new collection.
     */
    public ITypedList createCollectionForKey(IPObject object, String key, List values);
    
    /**
     * Creates a new list referencing the specified objects. A
     * created list is not persisted yet, this has to be done using
     * the add or add all method of the object to which the list is
     * added.
     * @param object the pobject to which the list will be added
     * @param typeId the type id of the list
     * @param values the values of the list, values must be of supported type
     * @return the new list
     */
    public ITypedList createCollectionForTypeId(IPObject object, String typeId, List values);
    
    
    /**
     * Creates a new structure referencing the specified objects. A 
     * created structure is always new, if the objects has already
     * attributes of the specified key/type id they are discarded.
     * @param object the persistent object
     * @param key the key specifying the collection
     * @param values the values of the collection, values must be of supported types
     * @return the new structure
     */
    public IStructure createStructureForKey(IPObject object, String key, Map values);
    
    /**
     * Creates a new structure referencing the specified objects. A
     * created structure is not persisted yet, this has to be done using
     * the add or add all method of the object to which the structure is
     * added.
     * @param object the pobject to which the structure will be added
     * @param typeId the type id of the structure
     * @param values the values of the list, values must be of supported type
     * @return the new structure
     */
    public IStructure createStructureForTypeId(IPObject object, String typeId, Map values);
        
    /**
     * Gets an enumeration object for a key in a prototype. The key may
     * be an enum key or a key whose first list/collection attribute is
     * a enum+list. The enumeration is on the default language of the 
     * revision, that is if an enumeration exists for the revision then
     * this is used and otherwise the default HEAD revision is used.
     * @param typeId the name of the prototype, e.g. cydevia.document.workitem
     * @param key the name of the prototype key
     * @param contextId the context specifying the enumeration
     */
    public IEnumeration getEnumerationForKey(String typeId, String key, IContextId contextId);
    public IObjectEnumeration getObjectEnumerationForKey(String typeId, String key, IContextId contextId);
    /**
     * Gets an enumeration object for an enumeration type. The enum id is
     * without language information, language is used from the context.
     * @param type the enumeration type e.g. cydevia.document.workitem.status
     * @param contextId context
     */
    @NotNull
    public IEnumeration getEnumerationForEnumId(@NotNull IEnumType type, @NotNull IContextId contextId);
    public IObjectEnumeration getObjectEnumerationForEnumId(IEnumType type,  IContextId contextId);

    /**
     * Get available object enumeration factories.
     * @return list of object factories
     */
    public Map<String, IEnumObjectFactory> getEnumerationObjectFactories();
    
    /**
     * Returns list of static enumeration ids (without revision).
     * @return set of enumeration ids
     */
    @NotNull
    public Set<String> getConstantEnumerationIds();
    
    /**
     * Get the object this option represents, may return null if
     * the is no object. This may be a user or a custom enumeration
     * object, an example is enum type objects, which are actually
     * enumerations, but are fetched to database for later reference or
     * mapping. Another use are group id enumerations. These service 
     * enumerations have a category of SERVICE. Use
     * {@link IEnumOption#getCategory()} and {@link IEnum#getCategories(String)}
     * to find out the category of an enumeration options.
     * @param option the enum option, must not be null
     * @return the object or null
     */
    public IPObject getObjectFromEnumOption(IEnumOption option);
    
    /**
     * Return all versions of an object in the versioned table.
     * <p> Note: Only available if HecMac framework is installed</p>
     * @param object
     * @return list of objects of the same type and sorted by version field.
     */
    public IPObjectList getObjectHistory(IPObject object);
    
    /**
     * Returns an object of the given type identified by its id and its version.
     * <p> Note: Only available if HecMac framework is installed</p>
     * @param objectURI URI of the object.
     * @param version version of the object, may be null (then searched in current objects table)
     * @return Versioned object, never null.
     * @throws NotFoundException if object is not found
     */
    @NotNull
    public IPObject getVersionedInstance(SubterraURI objectURI, String version);
    
    /**
     * Returns an object of the given type identified by its id and its version.
     * <p> Note: Only available if HecMac framework is installed</p>
     * @param objectId object id
     * @param version version of the object, may be null (then searched in current objects table)
     * @return Versioned object, never null.
     * @throws NotFoundException if object is not found
     */
    public IPObject getVersionedInstance(IObjectId objectId, String version);
    
    /**
     * Returns the {@link IPrototype} of the object identified
     * by the given URI.
     * 
     * @param objectURI URI of the object to find prototype of.
     * @return Prototype of object identified by objectURI.
     *         <code>null</code> if such an object does not exist
     *         or if its type is unknown.
     */
    public IPrototype getPrototypeFromObjectURI(SubterraURI objectURI);
    
    /**
     * Converts an object id to its Subterra URI.
     * @param objectId
     * @return the URI of the object
     */
    public SubterraURI getSubterraURIForObjectId(IObjectId objectId);
    
    /**
     * Converts a Subterra URI to its object id.
     * @param objectURI
     * @return the id of the object
     */
    public IObjectId getObjectIdForSubterraURI(SubterraURI objectURI);
    /**
     * Adapts object to target class.
     * 
     * @param object Object to adapt.
     * @param targetClass Target class.<br>
     * 
     * @return Adapted object instance or <code>null</code>. Use of {@link #getSupportedTargetClasses(String)}
     *         is recommended for retrieval of supported target classes.<br>
     *         Supported target classes 
     *         <ul>
     *             <li> {@link IContextId}
     *             <li> {@link IObjectId}
     *             <li> {@link IHyperlink}
     *         </ul>
     */
    public Object adapt(IPObject object, Class targetClass);
    
    /**
     * Gets supported target classes for adapt.
     *  
     * @param typeId type to adapt.
     * 
     * @return Array of supported target classes.
     * 
     */
    public Class[] getSupportedTargetClasses(String typeId);
    
    /**
     * Retrieves diff manager service.
     * 
     * @return Diff manager service
     * @see IDiffManager
     */
    public IDiffManager getDiffManager();
  
    /**
     * Retrieves persistence policy.
     * 
     * @return persistence policy
     */
    public IPersistencePolicy getPersistencePolicy();
    
    /**
     * Retrieves security service.
     * 
     * @return security service
     */
    public ISecurityService getSecurityService();

    /**
     * Gets objects revision.
     *  
     * @param contextId
     * @param typeId
     * 
     * @return the revision
     * 
     */
    public IRevision getRevision(IContextId contextId, String typeId);
    
    /**
     * Gets objects revision.
     *  
     * @param revision
     * @param typeId
     * 
     * @return the revision
     * 
     */
    public IRevision getRevision(String revision, String typeId);
    
    /**
     * Notifies the data service about changes in passed objects.
     *  
     * @param col collection of changed objects.
     * 
     */
    public void objectsChanged(Collection col);
    
    /**
     * Clears caches.
     */
    public void clearCaches();
    
    /**
     * Clears caches.
     *  
     * @param uris collection of changed object URIs.
     * 
     */
    public void clearCaches(Collection<SubterraURI> uris);
    
    /**
     * Clears caches.
     *  
     * @param uris collection of changed object URIs.
     * @param clearInstances true to clear instances or false to clear only
     * metadata caches 
     * 
     */
    public void clearCaches(Collection<SubterraURI> uris, boolean clearInstances);
    
    /**
     * Clears caches.
     *  
     * @param context prefix of caches to be cleared, not null. 
     * 
     */
    public void clearCaches(@NotNull String context);
    
    /**     
     * @return external repository provider registry
     */
    public IExternalRepositoryProviderRegistry getExternalRepositoryProviderRegistry();
    
    /**
     * Executes runnable object in a baseline.<br>
     * Make sure the runnable code makes use of data service instance received as
     * a parameter.<br>
     * Returns result of the execution returned by runnable. 
     * @param <T> - type of runnable return result. 
     * @param baselineRevision
     * @param runnable a runnable piece of code to be executed in baseline context
     * @return result of the execution returned by runnable
     */    
    public <T> T doInBaseline(String baselineRevision, RunnableWEx<T> runnable);
    
    /**
     * Executes runnable object outside a baseline (in live mode).
     * In case of null baseline Revision root data service should be called.<br>
     * Make sure the runnable code makes use of data service instance received as
     * a parameter.<br>
     * Returns result of the execution returned by runnable. 
     * @param <T> - type of runnable return result. 
     * @param runnable a runnable piece of code to be executed outside a baseline context
     * @return result of the execution
     */ 
    public <T> T doOutsideBaseline(RunnableWEx<T> runnable);
    
    /**
     * Returns a revision to which current data service is attached to.<br>
     * In case it is attached to HEAD returns null.
     * @return a revision to which current data service is attached to.
     */
    public String getCurrentBaselineRevision();
    
    /**
     * Used for transactions tracking 
     */
    public String getLastRevisionCommitedByCurrentThread();
    
    /**
     * This is used only to force evaluation of enumerations in the absence of any actual project.
     */
    public void refreshEnumerations(IContextId context);
}
