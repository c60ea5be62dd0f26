/*
 * Exposes a revision's stored metadata (creation date, message, author, name, repository name,
 * internal-commit flag) by reading named values of the underlying persistent object. For the rest
 * of its behaviour it finds the external repository registered under the context's cluster name.
 * The view URL, the location URLs, the location diffs and the list of changed locations all come
 * from that repository, with the revision name as the key.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Date;
import java.util.List;

/**
 * Placeholder for Revision meta-data.
 *
 */
public class Revision extends PObject implements IRevision {

  public Revision(IDataService dataSvc, IPrototype prototype) {
    super(dataSvc, prototype);
  }
  
  public Revision(IDataService dataSvc, SubterraURI uri) {
    super(dataSvc, uri);
  }
  
  public Revision(IDataService dataSvc, SubterraURI uri, IDataObject dao)
  {
    super(dataSvc, uri, dao);
  }
  
  /**
   * @see IRevision#getCreated() 
   */
  public Date getCreated() {
    return (Date)getValue("created");
  }

  /**
   * @see IRevision#getMessage() 
   */
  public String getMessage() {
    return (String)getValue("message");
  }

  /**
   * @see IRevision#getStringAuthor()
   */
  public String getStringAuthor() {
    return (String)getValue("author");
  }
  
  /**
   * @see IRevision#getName()
   */
  public String getName(){
    return (String)getValue("name");
  }

	  /**
	   * @see IRevision#getRepositoryName()
	   */
  public String getRepositoryName()
  {
	  return (String) getValue("repositoryName");
  }
  
  /**
   * @see IRevision#isInternalCommit()
   */
  public boolean isInternalCommit()
  {
	  // The stored value is unboxed to a primitive boolean.
	  return (Boolean) getValue("internalCommit");
  }
	  

  /**
   * The repository is found through the data service's registry, using the cluster name of this
   * object's context id as its unique id; with no cluster name, the result is null.
   */
  private IExternalRepositoryProvider.IExternalRepository getRepository() {
	  IExternalRepositoryProviderRegistry providersRegistry = getDataSvc().getExternalRepositoryProviderRegistry();
	  String repoId = this.getContextId().getClusterName();
	  IExternalRepositoryProvider.IExternalRepository repository = repoId != null ? providersRegistry.getRepositoryByUniqueId(repoId) : null;
	  return repository;
  }
  
  /**
   * @see IRevision#isExternal()
   */
  public boolean isExternal() {	 
	  IExternalRepositoryProvider.IExternalRepository repository = getRepository();
	  
	  // A revision counts as internal only when its repository is found and its provider id is
	  // "default"; an unresolved repository makes it external.
	  if (repository != null && "default".equals(repository.getConfiguration().getProviderId())){
			return false;
      }
	  return true;
  }
  
  /**
   * @see IRevision#getViewURL()
   */
  public String getViewURL(){
	  IExternalRepositoryProvider.IExternalRepository repository = getRepository();

      // The revision name is passed to the repository as the revision identifier; with no
      // repository, the view URL is null.
      return repository != null ? repository.getRevisionViewURL(getName()) : null;
  }  
    
  /**
   * @see IRevision#getLocationDiffURL(ILocationChangeMetaData)
   */
  public String getLocationDiffURL( ILocationChangeMetaData locationChangeMetaData){  
	  IExternalRepositoryProvider.IExternalRepository repository = getRepository();
	  // The location diff URL comes straight from the resolved repository.
	  return repository.getViewLocationDiffURL(locationChangeMetaData);
  }

  /**
   * @see IRevision#getLocationURL(ILocationChangeMetaData)
   */
  public String getLocationURL( ILocationChangeMetaData locationChangeMetaData){  
	  IExternalRepositoryProvider.IExternalRepository repository =   getRepository();
	  return repository.getViewLocationURL(locationChangeMetaData);
  }
  
  /**
   * @see IRevision#getChangedLocations()
   */
  public List<ILocationChangeMetaData> getChangedLocations(){

	  IExternalRepositoryProvider.IExternalRepository repository =   getRepository();
	  // Changed locations are looked up in the resolved repository by the revision name.
	  return repository.getChangedLocations(getName());	
  }

}
