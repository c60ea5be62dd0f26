/*
 * Describes, as one fixed read-only prototype, the keys that prototype objects carry: name,
 * supertypes, keys, annotations and three flags. The constructor fills a key-to-type map from the
 * type constants in PrototypeDataService and a value map whose "keys" entry holds one read-only,
 * required structure per key. Getters answer from these maps or from constants. Every setter
 * throws ReadOnlyException, several operations throw UnsupportedOperationException, and lifecycle
 * calls such as resolve, save and update do nothing.
 */
package com.cydevia.platform.persistence.internal.model;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.ReadOnlyException;
import com.cydevia.platform.persistence.internal.PrototypeDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectPermissions;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.EmptyTypedList;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProtoPrototype implements IPrototype
{
    /**
     * Key names returned by getKeyNames in this order; isKeyRequired and isKeyReadOnly are true
     * for exactly these seven.
     */
    private static final String[] KEYS = new String[]{"name","supertypes","keys","annotations","allowsCustomFields","instanceReadOnly","versioned"};
    
    /**
     * Shared permissions: reading the object or any key is allowed, while modifying or deleting is
     * not.
     */
    private final static IPObjectPermissions readOnlyCan = new IPObjectPermissions() {
        public boolean read() {return true;}
        public boolean modify() {return false;}
        public boolean delete() {return false;}
        public boolean readKey(@NotNull String key) {return true;}
        public boolean modifyKey(@NotNull String key) {return false;}
    };
    
    private SubterraURI uri;
    
    private Collection keyNames;
    
    /**
     * Holds the seven top-level keys and dotted paths such as "keys.LIST.name", so getKeyType
     * answers both forms; a path not put here gives null.
     */
    private final Map keyTypes; 
    
    /**
     * "versioned" has a type and a key structure but no entry here, so getValue("versioned")
     * returns null.
     */
    private final Map values;
    
    public ProtoPrototype(SubterraURI uri)
    {
        this.uri = uri;
        keyNames = Collections.unmodifiableList(Arrays.asList(KEYS));
        
        keyTypes = new HashMap();
        
        keyTypes.put("name", PrototypeDataService.T_NAME);
        keyTypes.put("allowsCustomFields", PrototypeDataService.T_ALLOWS_CUSTOM_FIELDS);
        keyTypes.put("instanceReadOnly", PrototypeDataService.T_INSTANCE_READONLY);
        keyTypes.put("versioned", PrototypeDataService.T_VERSIONED);
        
        keyTypes.put("supertypes", PrototypeDataService.T_SUPERTYPES);
        // "supertypes.LIST" maps to the same type as "supertypes" itself, while "keys.LIST" and
        // "annotations.LIST" have types of their own.
        keyTypes.put("supertypes.LIST", PrototypeDataService.T_SUPERTYPES);
        
        keyTypes.put("keys", PrototypeDataService.T_KEYS);
        keyTypes.put("keys.LIST", PrototypeDataService.T_KEYS_LIST);
        keyTypes.put("keys.LIST.name", PrototypeDataService.T_KEYS_LIST_NAME);
        keyTypes.put("keys.LIST.readOnly", PrototypeDataService.T_KEYS_LIST_READONLY);
        keyTypes.put("keys.LIST.required", PrototypeDataService.T_KEYS_LIST_REQUIRED);
        keyTypes.put("keys.LIST.type", PrototypeDataService.T_KEYS_LIST_TYPE);
        keyTypes.put("keys.LIST.notCached", PrototypeDataService.T_KEYS_LIST_NOT_CACHED);
        
        keyTypes.put("annotations", PrototypeDataService.T_ANOTATIONS);
        keyTypes.put("annotations.LIST", PrototypeDataService.T_ANOTATIONS_LIST);
        keyTypes.put("annotations.LIST.name", PrototypeDataService.T_ANOTATIONS_LIST_NAME);
        keyTypes.put("annotations.LIST.values", PrototypeDataService.T_ANOTATIONS_LIST_VALUES);
        
        values = new HashMap();
        values.put("name", "ProtoPrototype");
        values.put("allowsCustomFields", Boolean.FALSE);
        values.put("instanceReadOnly", Boolean.TRUE);
        
        // Holds the same seven keys as KEYS but in a different order, with the three flags placed
        // before the list-valued keys.
        List keys = new ArrayList();
        keys.add(createKeyStrut("name", PrototypeDataService.T_NAME));
        keys.add(createKeyStrut("allowsCustomFields", PrototypeDataService.T_ALLOWS_CUSTOM_FIELDS));
        keys.add(createKeyStrut("instanceReadOnly", PrototypeDataService.T_INSTANCE_READONLY));
        keys.add(createKeyStrut("versioned", PrototypeDataService.T_VERSIONED));
        keys.add(createKeyStrut("supertypes", PrototypeDataService.T_SUPERTYPES));
        keys.add(createKeyStrut("keys", PrototypeDataService.T_KEYS));
        keys.add(createKeyStrut("annotations", PrototypeDataService.T_ANOTATIONS));
        // Wrapping in ProtoList makes the "keys" value read-only; supertypes and annotations are
        // empty typed lists.
        values.put("keys", new ProtoList(PrototypeDataService.T_KEYS, keys));
        values.put("supertypes", new EmptyTypedList(PrototypeDataService.T_SUPERTYPES));
        values.put("annotations", new EmptyTypedList(PrototypeDataService.T_ANOTATIONS));
        
    }
    
    /**
     * Every key structure reports the key as read-only, required and cacheable, which agrees with
     * isKeyReadOnly, isKeyRequired and canKeyBeCached.
     */
    private IStructure createKeyStrut(String name, IType type)
    {
        Map values = new HashMap();
        values.put("name", name);
        values.put("readOnly", Boolean.TRUE);
        values.put("required", Boolean.TRUE);
        values.put("type", type);
        values.put("notCached", Boolean.FALSE);
        return new ProtoStructure(PrototypeDataService.T_KEYS_LIST, values);
    }
    
    public String getName() 
    {
        // Same text as the "name" entry in values and as the label.
        return "ProtoPrototype";
    }
    
    @NotNull
    public String getLabel() 
    {
        return "ProtoPrototype";
    }

    public Collection getSupertypes() 
    {
        return Collections.EMPTY_LIST;
    }

    public boolean isEachInstanceReadOnly()
    {
        return true;
    }

    public boolean allowsCustomFields()
    {
        return false;
    }

    public Collection getKeyNames()
    {
        return keyNames;
    }

    /**
     * With no supertypes every key is defined here, so the inherited and non-inherited key names
     * are the same collection.
     */
    public Collection getNonInheritedKeyNames()
    {
        return getKeyNames();
    }

    public boolean isKeyDefined(String key)
    {
        return getKeyNames().contains(key);
    }

    public boolean canKeyBeCached(String key)
    {
        return true;
    }

    public boolean isVersioned()
    {
        return false;
    }

    public boolean isKeyNonInherited(String key)
    {
        return isKeyDefined(key);
    }

    /**
     * Returns this even for a key it does not define.
     */
    public IPrototype getPrototypeDefiningKey(String key)
    {
        return this;
    }

    /**
     * Returns null for any key or path not registered in the constructor.
     */
    public IType getKeyType(String key)
    {
        return (IType)keyTypes.get(key);
    }

    public boolean isKeyRequired(String key)
    {
        return keyNames.contains(key);
    }

    public boolean isKeyReadOnly(String key)
    {
        return keyNames.contains(key);
    }

    public String getPrimaryKey()
    {
        return "name";
    }

    public boolean isPrimaryKey(String key)
    {
        return "name".equals(key);
    }

    /**
     * Delegates to getAnnotationKeys, so both names give the same empty list.
     */
    public Collection getAnotationKeys()
    {
        return getAnnotationKeys();
    }

    public Collection getAnnotationKeys()
    {
        return Collections.EMPTY_LIST;
    }

    public Collection getAnnotationValues(String key)
    {
        return Collections.EMPTY_LIST;
    }

    public String getAnnotationValue(String key)
    {
        return null;
    }

    public IPrototype getPrototype()
    {
        return this;
    }

    /**
     * Reports itself as persisted and resolved even though its object id, local id, revisions and
     * context id are all null.
     */
    public boolean isPersisted()
    {
        return true;
    }

    public SubterraURI getUri()
    {
        return uri;
    }

    public IObjectId getObjectId()
    {
        return null;
    }

    public ILocalId getLocalId()
    {
        return null;
    }

    public String getRevision()
    {
        return null;
    }

    public String getDataRevision()
    {
        return null;
    }
    
    public String getLastRevision()
    {
        return null;
    }
    
    public Object getValue(String key)
    {
        return values.get(key);
    }

    public void setValue(String key, Object value)
    {
        throw new ReadOnlyException("Prototype is read-only.");
    }

    public Object getCustomField(String key)
    {
        // A key defined by the prototype cannot be read as a custom field and throws; any other
        // key yields null because no custom fields exist.
        if(isKeyDefined(key)) throw new IllegalArgumentException("Keys is defined by proto "+key);
        return null;
    }

    public void setCustomField(String key, Object value)
    {
        throw new ReadOnlyException("Prototype is read-only.");
    }

    public Collection getCustomFieldsList()
    {
        return Collections.EMPTY_LIST;
    }

    public Set<String> getIncompatibleCustomFieldsList()
    {
        return Collections.EMPTY_SET;
    }

    public Object getIncompatibleCustomField(String key)
    {
        return null;
    }
    
    public ICustomField getIncompatibleCustomFieldPrototype(String key)
    {
        return null;
    }

    public boolean isReadOnly()
    {
        return true;
    }

    public boolean isModified()
    {
        return false;
    }

    public IStructure createStructureForKey(String key)
    {
        throw new UnsupportedOperationException();
    }

    public boolean isUnresolvable() 
    {
        return false;
    }

    public boolean isResolved()
    {
        return true;
    }

    public void resolve()
    {
        // nop
    }

    public void save()
    {
        // nop
    }

    public void update() 
    {
        // nop
    }

    public void forget() 
    {
        // nop
    }

    public void markChanged() 
    {
        // nop
    }
    
    public Object adapt(Class targetClass) 
    {
        return null;
    }

    public IContextId getContextId() 
    {
        return null;
    }

    public ICustomField getCustomFieldPrototype(String key)
    {
        return null;
    }

    /**
     * No data service backs this instance, so callers cannot reach one through it.
     */
    public IDataService getDataSvc() 
    {
        throw new UnsupportedOperationException("Proto prototype does not support this");
    }

    @Override
    public void setEnumerationValue(String key, String value) 
    {
        throw new ReadOnlyException("Prototype is read-only.");
    }

    @Override
    public IEnumOption getEnumerationOptionForField(String key, String value) 
    {
        return null;
    }

    @Override
    public void copyTo(@NotNull IPObject dest, @Nullable Set<String> includeKeys, @Nullable Set<String> excludeKeys,
            boolean includeCustomFields, @Nullable Set<String> notCopiedCustomFields,
            @Nullable Set<String> convertedCopiedCustomFields) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IType getFieldType(String key) {
        return null;
    }

    @Override
    @NotNull
    public IPObjectPermissions can() 
    {
        // Same permissions instance for every call and every instance.
        return readOnlyCan;
    }

    @NotNull
    @Override
    public String getFieldLabel(@NotNull String fieldId) 
    {
        // No labels are kept, so a field id serves as its own label.
        return fieldId;
    }
}
