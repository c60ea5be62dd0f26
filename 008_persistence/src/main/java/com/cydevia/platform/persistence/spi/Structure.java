package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.ReadOnlyException;
import com.cydevia.platform.persistence.UnknownKeyException;
import com.cydevia.platform.persistence.internal.pobjects.ChangeHandler;
import com.cydevia.platform.persistence.model.IChangeListener;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Cydevia implementation of a structure. The structure keeps the values as 
 * key/value pairs, where the key is the name of the key, and the value is the 
 * Cydevia object, representing the value.
 * 
 * This type acts as a structure and as transaction to manage the contained values.
 * The implementation responds for the correct tracking of what's changed
 * (only when a value is assigned or 'markChanged' is called).
 */
public class Structure implements IStructure {
    
  /**
   * The data service, to which this structure belongs.
   */
  private final IDataService dataSvc;
  /**
   * The modifiable raw map of this structure's values (represents the DAO for it).
   */
  private final Map rawData;
	/**
	 * The client's context id.
	 */
	private final IContextId contextId;
  /**
   * The prototype of the structure.
   */
  private final IStructType prototype;
  /**
   * Tell if this structure is read only instance.
   */
  private final boolean readOnly;
  /**
   * The structure creates and holds a map of strongly typed values.
   * First the request for value must come to the typed values.
   * If the typed values do not have the value, then the structure gets
   * the raw value from rawData map and generates a typed one, in turn
   * also stores it in the map for future.
   */
  private Map highData;
  /**
   * The surrounding object, or POBject. Used to regenerate the high data.
   */
  private final IPObject pobject; 
	
	/**
	 * Creates a structure type piece of data, guarded by the structure type of
	 * its prototype.
	 * @param pobject the containing object for this POJO instance
	 * @param prototype the prototype of the structure type
	 * @param readOnly if true, it's immutable instance
	 * @param data the map of key - values
	 */
	public Structure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
		this.dataSvc = pobject.getDataSvc();
		this.contextId = pobject.getContextId();
		this.prototype = prototype;
		this.readOnly = readOnly;
		this.rawData = data;
		this.pobject = pobject;
	}
  
  protected IPObject getPObject() {
    return pobject;
  }
  
  public Map getRawData() {
    return rawData;
  }
  
  private Map getHighData() {
    if (highData == null)
      highData = new HashMap();
    return highData;
  }
    
  /**
   * @see com.cydevia.platform.persistence.model.IStructure#getPrototype()
   */
  public IStructType getPrototype() {
    return prototype;
  }

  /**
   * @see com.cydevia.platform.persistence.model.IStructure#getValue(java.lang.String)
   */
  public Object getValue(String key) {
    if (!prototype.hasKey(key))
      throw new UnknownKeyException("Key name: "+key);
    Object result = null;
    
    // Uses containsKey, so a cached null is returned as is and not wrapped again.
    if (getHighData().containsKey(key)) {
      result = getHighData().get(key);
    } else {
      Object raw = rawData.get(key);
      result = wrap(key, raw);
      
  		// pass the security referee on to the typed collections and nested structures.
  		if (result instanceof AbstractTypedList) {
        // The referee is handed over only when the value is first wrapped. A later
        // setSecurityReferee does not reach children already cached.
        AbstractTypedList typedList = (AbstractTypedList) result;
        typedList.setSecurityReferee(securityReferee);
      } else if (result instanceof Structure) {
        Structure structure = (Structure) result;
        structure.setSecurityReferee(securityReferee);
      }

    	getHighData().put(key, result);
    }
    
    return result;
  }
  
  /**
   * Wraps the given raw value into a typed one.
   */
  private Object wrap(String key, Object raw) {
    IType keyType = prototype.getKeyType(key);
    
    // if the key type is list, we provide an empty list
    if (raw == null)
    {
      // The empty list is written back to rawData, so later reads of the raw map see a list
      // instead of null.
      if (keyType instanceof IListType)
      {
        raw = new ArrayList();
        rawData.put(key, raw);
      }
	  // The false default is not written to rawData, which stays null for this key.
	  if (TypeFactory.getInstance().isBoolean(keyType))
	  {
		//boolean does not have a null concept, thus, if raw is null we deal
		//with a boolean key that has never been assigned, thus has to be false.
		raw = Boolean.FALSE;  
	  }
    }
    
    Object result = ValueHelper.wrap(pobject, null, keyType, raw);
    
    // Wrapped values are registered with the change handler, as values assigned through setValue
    // are.
    getChangeHandler().addChangeGenerator(result);
    
    return result;
  }

  /**
   * @see com.cydevia.platform.persistence.model.IStructure#setValue(java.lang.String, java.lang.Object)
   */
  public void setValue(String key, Object value) {
    if (!prototype.hasKey(key))
      throw new UnknownKeyException("Key name: "+key);
    if (isReadOnly(key))
      throw new ReadOnlyException("The key "+key+"is read only.");
    // The old value comes only from the typed cache. It is null if the key was never read, even
    // when rawData holds a value. The security check runs before any write, so a rejection leaves
    // both maps unchanged.
    Object oldValue = getHighData().get(key);
	// run the security hook to check if the operation is allowed.
	checkModify(key, oldValue, value);
    
    Object raw = unwrap(key, value);
    
    // rawData and the typed cache are updated together to keep them consistent.
    rawData.put(key, raw);
    Object orig = getHighData().put(key, value);
    
    // The replaced value is no longer tracked for changes.
    getChangeHandler().removeChangeGenerator(orig);
    getChangeHandler().addChangeGenerator(value);
    
    markChanged();
  }

  private Object unwrap(String key, Object value) {
    return ValueHelper.unwrap(dataSvc, prototype
        .getKeyType(key), value);
  }
  
  /**
   * @see com.cydevia.platform.persistence.model.IStructure#isReadOnly()
   */
  public boolean isReadOnly() {
    return readOnly;
  }
  
  /**
   * @see com.cydevia.platform.persistence.model.IStructure#isReadOnly(java.lang.String)
   */
  public boolean isReadOnly(String key) {
    // The key is ignored. Every key shares the read-only state of the whole structure.
    return readOnly;
  }

  /**
   * @see com.cydevia.platform.persistence.model.IStructure#markChanged()
   */
  public void markChanged() {
    getChangeHandler().markChanged();
  }

  /**
   * @see com.cydevia.platform.persistence.model.IStructure#isModified()
   */
  public boolean isModified() {
    return getChangeHandler().isChanged();
  }
  
  public void setChangeOwner(IChangeListener owner) {
    getChangeHandler().setChangeOwner(owner);
  }
  
  private ChangeHandler changeHandler = null;
  
  private ChangeHandler getChangeHandler() {
    if (changeHandler == null) {
      changeHandler = new ChangeHandler();
    }
    
    return changeHandler;
  }
  
  /**
   * @see com.cydevia.platform.persistence.model.IStructure#getEnumeration(java.lang.String)
   */
  public IEnumeration getEnumeration(String forKey) {
    // Throws ClassCastException when the key's type is not an enumeration type.
    IEnumType enumType = (IEnumType) prototype.getKeyType(forKey);
		return dataSvc.getEnumerationForEnumId(enumType, contextId);
  }

	/**
	 * @see com.cydevia.platform.persistence.model.IStructure#equals(Object)
	 */
	public boolean equals(Object other) {
		if (super.equals(other)) {
			return true;
		}
		
		if (other instanceof Structure) {
			// Equality compares only the raw maps. Prototype and read-only state are ignored.
			return rawData.equals(((Structure)other).getRawData());
		}
		
		return false;
	}

  
  public String toString() {
  	// make sure they are SORTED
    List keys = new ArrayList(rawData.keySet());
    // Sorting makes equal raw maps produce the same string. That keeps hashCode consistent with
    // equals. It requires every key to be a String.
    Collections.sort(keys);
    
    StringBuffer result = new StringBuffer();
    for (Iterator iter = keys.iterator(); iter.hasNext();) {
      String rawKey = (String) iter.next();
      result.append(rawKey+":"+rawData.get(rawKey)+";");
    }
    
    return result.toString();
  }
  
  public int hashCode() {
    return toString().hashCode();
  }
  
  
	/******************************************************************
	 * Security routines
	 */
   
  /**
   * The security context for this structure.
   */
  private ISecurityReferee securityReferee = null;
  
  public void setSecurityReferee(ISecurityReferee securityReferee) {
    this.securityReferee = securityReferee;
  }
   
  @Nullable
  protected ISecurityReferee getSecurityReferee() {
    return securityReferee;
  }

  /**
   * Checks if the modifications can be done to the structure or not with certain values set.
   * If operations are not allowed, a runtime exception is expected to be thrown
   * by the security referee.
   *
   * @param key To store the values to
   * @param oldValue is the current value. It is wrapped, thus always must be type casted. Can be null if it wasn't set yet.
   * @param newValue is the wrapped value, you must unwrap, if needed. Can be null.
   */
  protected void checkModify(@NotNull String key, @Nullable Object oldValue, @Nullable Object newValue) {
    if (securityReferee != null) {
      // The referee receives the structure itself, not the key.
      securityReferee.checkModify(this, oldValue, newValue);
    }
  }

  public IContextId getContextId() {
    return contextId;
  }

}
