package com.cydevia.platform.persistence.model;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Schema independent access interface to all kind of typed 
 * subterra data objects. 
 * <p>
 * This interface is used for all complex return types of service calls,
 * or as parameter type.
 * 
 */
public interface IPObject extends IChangeListener, IAdaptable, IHasValues {
	public IPrototype getPrototype();
	public IDataService getDataSvc();

	public boolean isPersisted();	
	public SubterraURI getUri();
	public IObjectId getObjectId();
	public ILocalId getLocalId();
	public IContextId getContextId();
	public String getRevision();
	public String getDataRevision();
	public String getLastRevision();
	
	/**
	 * Redeclared from IHasValues; here the id is a field id of this object's prototype.
	 */
	public Object getValue(String fieldId);
	public void setValue(String fieldId, Object value);

	public void setEnumerationValue(String fieldId, String optionId);
	public IEnumOption getEnumerationOptionForField(String fieldId, String optionId);

	/**
	 * Custom fields are addressed by key id; getCustomFieldsList lists the keys and
	 * getCustomFieldPrototype describes one key.
	 */
	public Object getCustomField(String keyId);
	public void setCustomField(String keyId, Object value);
	public Collection<String> getCustomFieldsList();
	public ICustomField getCustomFieldPrototype(String keyId);
	public Set<String> getIncompatibleCustomFieldsList(); // returns keyIds of incompatible custom fields
	public ICustomField getIncompatibleCustomFieldPrototype(String key); // for a custom field, which is incompatible, get prototype
	public Object getIncompatibleCustomField(String keyId); // for a custom field, which is incompatible, get value
	
	public boolean isReadOnly();
	public boolean isModified();
	
	public IStructure createStructureForKey(String key);
	
	/**
	 * ChangeInfo treats an unresolvable versioned instance as a revision in which the object does
	 * not exist, and requires its before and after objects to be resolved.
	 */
	public boolean isUnresolvable();
	public boolean isResolved();
	public void resolve();
	/**
	 * No transactions are needed when calling this method
	 */
	public void save();
	/**
	 * Update needs a transaction
	 */
	public void update();
	/**
	 * ChangeInfo.forget calls this on each of its current, before and after objects.
	 */
	public void forget();
	
	/**
	 * Copies this object to the {@code target} object.
	 *
	 * @param dest an object to which copy this object.
	 * @param includeKeys a set of field names to be copied.
	 *
	 */
	public void copyTo(@NotNull IPObject dest, @Nullable Set<String> includeKeys, @Nullable Set<String> excludeKeys,
			boolean includeAllCustomFields, @Nullable Set<String> notCopiedCustomFields, @Nullable Set<String> convertedCopiedCustomFields);

	/**
	  * It is different from Subterra's {@link IProperty} type, which contains domain types used in DB
	  */
	public IType getFieldType(String fieldId);
	/**
	 * Access control for the current user; never null, so calls like can().read() can be chained.
	 */
	@NotNull IPObjectPermissions can();
	@NotNull String getFieldLabel(@NotNull String fieldId);
}
