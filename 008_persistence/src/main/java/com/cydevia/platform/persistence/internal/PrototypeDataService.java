/*
 * Exposes prototype definitions as persistent objects through the generic data-service contract,
 * with an IPrototypeService as its only source of data. URI and object-id lookups resolve to
 * prototypes from that service. The collection and structure factories wrap raw field data of
 * prototype objects in typed lists and structs, whose type descriptors are built once in the
 * static initializer. Most other operations throw UnsupportedOperationException, cache clearing
 * and change notification do nothing, and several lookups return null. The persistence policy it
 * hands out grants every permission check.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.persistence.ICalculatedFieldsService;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumObjectFactory;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IObjectHierarchyProvider;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.ReadOnlyException;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.events.IEventManager;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.model.ITypedList;
import com.cydevia.platform.persistence.spi.IObjectEnumeration;
import com.cydevia.platform.persistence.spi.ModelTypedList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrototypeDataService implements IDataService {

    /**
     * Prototype lookup used by both getInstance overloads and getPrototypeFromObjectURI; set once
     * by the constructor and not reassigned anywhere else in this class.
     */
    private IPrototypeService ps;

    /**
     * Primitive descriptors for a prototype's top-level name and flags: String for the name and
     * Boolean for the three flags. Like every T_ constant, it is assigned in the static
     * initializer.
     */
    public static final IPrimitiveType T_NAME;

    public static final IPrimitiveType T_ALLOWS_CUSTOM_FIELDS;

    public static final IPrimitiveType T_INSTANCE_READONLY;

    public static final IPrimitiveType T_VERSIONED;

    /**
     * List type with id PrototypeSupertypesList whose elements are references to ProtoPrototype
     * objects; used for the "supertypes" key and for the matching type id.
     */
    public static final IListType T_SUPERTYPES;

    /**
     * Element type of T_SUPERTYPES: a reference type naming ProtoPrototype, so each supertype
     * entry points at another prototype object.
     */
    public static final IReferenceType T_SUPERTYPES_LIST;

    /**
     * List type with id PrototypeKeysList holding one PrototypeKeyStruct per declared key; used
     * for the "keys" key.
     */
    public static final IListType T_KEYS;

    /**
     * Struct type with id PrototypeKeyStruct describing one key, with fields name, readOnly,
     * required, type and notCached in that order.
     */
    public static final IStructType T_KEYS_LIST;

    public static final IPrimitiveType T_KEYS_LIST_NAME;

    public static final IPrimitiveType T_KEYS_LIST_READONLY;

    public static final IPrimitiveType T_KEYS_LIST_REQUIRED;

    /**
     * Descriptor for the key struct's "type" field, whose values are IType instances rather than
     * strings.
     */
    public static final IPrimitiveType T_KEYS_LIST_TYPE;

    public static final IPrimitiveType T_KEYS_LIST_NOT_CACHED;

    /**
     * List type with id PrototypeAnnotationsList holding one PrototypeAnotationStruct per
     * annotation; used for the "annotations" key.
     */
    public static final IListType T_ANOTATIONS;

    /**
     * Struct type with id PrototypeAnotationStruct for one annotation: a String name followed by a
     * list of String values.
     */
    public static final IStructType T_ANOTATIONS_LIST;

    public static final IPrimitiveType T_ANOTATIONS_LIST_NAME;

    /**
     * List of Strings with id PrototypeAnnotationsValuesList, holding the values of one annotation
     * and addressed by the key path "annotations.LIST.values".
     */
    public static final IListType T_ANOTATIONS_LIST_VALUES;

    /**
     * Only the URI and object-id lookups and getPrototypeFromObjectURI consult the given service;
     * the factories rely solely on the static type descriptors.
     */
    public PrototypeDataService(IPrototypeService ps) {
        this.ps = ps;
    }

    /**
     * Like most members below, this throws UnsupportedOperationException rather than returning an
     * empty or null result, so any generic search, save, delete or resolve call that reaches this
     * service ends in that exception.
     */
    public ICustomFieldsService getCustomFieldsService() {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public ICalculatedFieldsService getCalculatedFieldsService() {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IObjectHierarchyProvider getObjectHierarchyProvider() {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IPObjectList searchInstances(IPrototype proto, String query, String sort) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IPObjectList searchInstances(String index, String query, String sort) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IPObjectList searchInstances(IPrototype proto, String query, String sort, int resultLimit) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IPObjectList searchInstancesInBaseline(String index, String query, String sort, String revision) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IPObjectList searchInstancesInBaseline(String index, String query, String sort, int resultLimit, String revision) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IPObjectList searchInstances(String index, String query, String sort, int resultLimit) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IPObjectList sqlSearch(String sqlQuery) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IPObjectList sqlSearchInBaseline(String sqlQuery, String revision) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public int getInstancesCount(String proto, String query) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public int getInstancesCount(IPrototype proto, String query) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    /**
     * Passes the URI straight to the prototype service; nothing here checks that it names a
     * prototype, and the result is whatever the service returns.
     */
    public IPObject getInstance(SubterraURI uri) {
        return ps.getPrototype(uri);
    }

    /**
     * Wraps the URI list in a PObjectList bound to this service; each URI is turned into an object
     * through getInstance(SubterraURI), so the entries are prototypes from the prototype service.
     */
    @NotNull
    public IPObjectList getInstances(@NotNull List<SubterraURI> uris) {
        return new PObjectList(this, new Uris2PObjectsList(uris) {
            public IPObject uri2pobject(SubterraURI uri) {
                // The qualified this reaches the outer service's URI overload from inside the
                // anonymous subclass.
                return PrototypeDataService.this.getInstance(uri);
            }
        });
    }

    public IPObject createInstance(String prototypeName) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public void save(IPObject instance) throws ReadOnlyException {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public void save(IPObjectList instances) throws ReadOnlyException {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public void resolve(IPObject instance) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public void resolve(IPObjectList instances) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public void delete(IPObject instance) throws ReadOnlyException {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public void delete(IPObjectList instances) throws ReadOnlyException {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    /**
     * Wraps raw list data for a field of a prototype object, choosing the list type by key path:
     * "keys" gives a T_KEYS list, "supertypes" a T_SUPERTYPES list, "annotations" a T_ANOTATIONS
     * list, and "annotations.LIST.values" the String values list inside one annotation. The same
     * pobject, the flag true and the data list are passed to every ModelTypedList.
     */
    public ITypedList createCollectionForKey(IPObject pobject, String key, List data) {
        // Objects of any other prototype are rejected with IllegalArgumentException; a null
        // pobject, or a null prototype on it, fails here with NullPointerException.
        if (!"ProtoPrototype".equals(pobject.getPrototype().getName())) {
            throw new IllegalArgumentException("Only the prototype fields are handled by this class");
        }
        if ("keys".equals(key)) {
            return new ModelTypedList<IStructure>(pobject, T_KEYS, true, data);
        } else if ("supertypes".equals(key)) {
            return new ModelTypedList<IPObject>(pobject, T_SUPERTYPES, true, data);
        } else if ("annotations".equals(key)) {
            return new ModelTypedList<IStructure>(pobject, T_ANOTATIONS, true, data);
        } else if ("annotations.LIST.values".equals(key)) {
            return new ModelTypedList<>(pobject, T_ANOTATIONS_LIST_VALUES, true, data);
        } else {
            // An unknown key on a prototype object raises UnsupportedOperationException, which is
            // distinct from the IllegalArgumentException for a non-prototype object; for example
            // "keys.LIST" is a struct path and lands here.
            throw new UnsupportedOperationException("Unknown key: " + key);
        }
    }

    /**
     * Builds the same four list types as createCollectionForKey but selects them by the list type
     * ids registered in the static initializer; for example "PrototypeKeysList" yields a T_KEYS
     * list. Unlike the key variant, it does not check the owner's prototype name.
     */
    public ITypedList createCollectionForTypeId(IPObject pobject, String listTypeId, List data) {
        if ("PrototypeKeysList".equals(listTypeId)) {
            return new ModelTypedList<IStructure>(pobject, T_KEYS, true, data);
        } else if ("PrototypeSupertypesList".equals(listTypeId)) {
            return new ModelTypedList<IPObject>(pobject, T_SUPERTYPES, true, data);
        } else if ("PrototypeAnnotationsList".equals(listTypeId)) {
            return new ModelTypedList<IStructure>(pobject, T_ANOTATIONS, true, data);
        } else if ("PrototypeAnnotationsValuesList".equals(listTypeId)) {
            return new ModelTypedList<>(pobject, T_ANOTATIONS_LIST_VALUES, true, data);
        } else {
            throw new UnsupportedOperationException("Unknown listTypeId: " + listTypeId);
        }
    }

    /**
     * Wraps the map of one list element as a struct: "keys.LIST" is a single entry of the keys
     * list and becomes a PrototypeKeyStruct, and "annotations.LIST" becomes a single annotation
     * struct. As in createCollectionForKey, only objects whose prototype is ProtoPrototype are
     * accepted.
     */
    public IStructure createStructureForKey(IPObject pobject, String key, Map data) {
        if (!"ProtoPrototype".equals(pobject.getPrototype().getName())) {
            throw new IllegalArgumentException("Only the prototype fields are handled by this class");
        }
        if ("keys.LIST".equals(key)) {
            return new Structure(pobject, T_KEYS_LIST, true, data);
        } else if ("annotations.LIST".equals(key)) {
            return new Structure(pobject, T_ANOTATIONS_LIST, true, data);
        } else {
            throw new UnsupportedOperationException("Unknown key: " + key);
        }
    }

    /**
     * Struct counterpart of createCollectionForTypeId. It matches struct ids spelled exactly as
     * registered in the static initializer, including "PrototypeAnotationStruct", and it also
     * skips the prototype-name check.
     */
    public IStructure createStructureForTypeId(IPObject pobject, String structureId, Map data) {
        if ("PrototypeKeyStruct".equals(structureId)) {
            return new Structure(pobject, T_KEYS_LIST, true, data);
        } else if ("PrototypeAnotationStruct".equals(structureId)) {
            return new Structure(pobject, T_ANOTATIONS_LIST, true, data);
        } else {
            throw new UnsupportedOperationException("Unknown key: " + structureId);
        }
    }

    public IEnumeration getEnumerationForKey(String prototypeName, String key, IContextId contextId) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    @NotNull
    public IEnumeration getEnumerationForEnumId(@NotNull IEnumType type, @NotNull IContextId contextId) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IPObjectList getObjectHistory(IPObject object) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    /**
     * The URI is ignored. Every object this service returns is a prototype, so the prototype of
     * any of them is the ProtoPrototype definition, looked up by name on each call.
     */
    public IPrototype getPrototypeFromObjectURI(SubterraURI uri) {
        return ps.getPrototype("ProtoPrototype");

    }

    /**
     * This class keeps no mapping between object ids and URIs, so both conversion directions
     * return null.
     */
    public SubterraURI getSubterraURIForObjectId(IObjectId id) {
        return null;
    }

    public IObjectId getObjectIdForSubterraURI(SubterraURI uri) {
        return null;
    }

    public Object adapt(IPObject adaptable, Class targetClass) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public Class[] getSupportedTargetClasses(String protoName) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IPrototype getPrototype(String name) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    /**
     * Uses only the prototype name carried by the id's local part and returns the prototype of
     * that name, so an id whose local id names prototype "X" yields ps.getPrototype("X"). Any
     * other part of the id is ignored, and a null local id raises NullPointerException.
     */
    public IPObject getInstance(IObjectId id) {
        String prototypeName = id.getLocalId().getPrototypeName();
        return ps.getPrototype(prototypeName);
    }

    public IDiffManager getDiffManager() {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }
    public IQueryHelper getQueryHelper() {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    // Policy that permits every operation on prototype objects
    private IPersistencePolicy persistencePolicy = new IPersistencePolicy() {

        // Delegates to the outer getSecurityService, which throws UnsupportedOperationException,
        // so asking this policy for its security service fails as well.
        @NotNull
        public ISecurityService getSecurityService() {
            return PrototypeDataService.this.getSecurityService();
        }

        // Every checkCan method is empty and never throws, so each check passes whatever instance,
        // name, key or context it is given.
        public void checkCanRemoveElementFromKey(@NotNull IPObject instance, @Nullable String key) {
        }
        public void checkCanRemoveElementFromKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
        }
        public void checkCanReadKey(@NotNull IPObject instance, @Nullable String key) {
        }
        public void checkCanReadKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
        }
        public void checkCanReadInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
        }
        public void checkCanReadInstance(@NotNull IPObject instance) {
        }
        public void checkCanModifyKey(@NotNull IPObject instance, @Nullable String key) {
        }
        public void checkCanModifyKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
        }
        public void checkCanModifyInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
        }
        public void checkCanModifyInstance(@NotNull IPObject instance) {
        }
        public void checkCanDeleteInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
        }
        public void checkCanDeleteInstance(@NotNull IPObject instance) {
        }
        public void checkCanCreateInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
        }
        public void checkCanCreateInstance(@NotNull IPObject instance) {
        }
        public void checkCanAddElementToKey(@NotNull IPObject instance, @Nullable String key) {
        }
        public void checkCanAddElementToKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
        }
        // Every canX query returns true regardless of instance, prototype name, key or context.
        public boolean canRemoveElementFromKey(@NotNull IPObject instance, @Nullable String key) {
            return true;
        }
        public boolean canRemoveElementFromKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
            return true;
        }
        public boolean canReadKey(@NotNull IPObject instance, @Nullable String key) {
            return true;
        }
        public boolean canReadKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
            return true;
        }
        public boolean canReadInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
            return true;
        }
        public boolean canReadInstance(@NotNull IPObject instance) {
            return true;
        }
        public boolean canModifyKey(@NotNull IPObject instance, @Nullable String key) {
            return true;
        }
        public boolean canModifyKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
            return true;
        }
        public boolean canModifyInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
            return true;
        }
        public boolean canModifyInstance(@NotNull IPObject instance) {
            return true;
        }
        public boolean canDeleteInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
            return true;
        }
        public boolean canDeleteInstance(@NotNull IPObject instance) {
            return true;
        }
        public boolean canCreateInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
            return true;
        }
        public boolean canCreateInstance(@NotNull IPObject instance) {
            return true;
        }
        public boolean canAddElementToKey(@NotNull IPObject instance, @Nullable String key) {
            return true;
        }
        public boolean canAddElementToKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
            return true;
        }

        // The user-specific overloads ignore userId too, so no user is denied read access through
        // this policy.
        @Override
        public boolean canReadInstance(@Nullable String userId, @NotNull IPObject instance) {
            return true;
        }

        @Override
        public boolean canReadInstances(@Nullable String userId, @Nullable String prototypeName, @Nullable IContextId contextId) {
            return true;
        }

        // Does nothing with the given instances, and a null argument is accepted.
        @Override
        public void preEvaluateCustomSets(@Nullable Iterable<IPObject> instances) {
        }
    };

    static {
        // Runs once at class load. Element and field types are created before the list and struct
        // types built from them, since getListType and getStructType take those descriptors as
        // arguments.
        TypeFactory tf = TypeFactory.getInstance();
        T_NAME = tf.getPrimitiveType(String.class);
        T_ALLOWS_CUSTOM_FIELDS = tf.getPrimitiveType(Boolean.class);
        T_INSTANCE_READONLY = tf.getPrimitiveType(Boolean.class);
        T_VERSIONED = tf.getPrimitiveType(Boolean.class);

        T_SUPERTYPES_LIST = tf.getReferenceType("ProtoPrototype");
        T_SUPERTYPES = tf.getListType("PrototypeSupertypesList", T_SUPERTYPES_LIST);

        T_KEYS_LIST_NAME = tf.getPrimitiveType(String.class);
        T_KEYS_LIST_READONLY = tf.getPrimitiveType(Boolean.class);
        T_KEYS_LIST_REQUIRED = tf.getPrimitiveType(Boolean.class);
        T_KEYS_LIST_TYPE = tf.getPrimitiveType(IType.class);
        T_KEYS_LIST_NOT_CACHED = tf.getPrimitiveType(Boolean.class);
        // LinkedHashMap keeps insertion order, so the key struct's fields are registered in the
        // order name, readOnly, required, type, notCached.
        Map keysKeys = new LinkedHashMap();
        keysKeys.put("name", T_KEYS_LIST_NAME);
        keysKeys.put("readOnly", T_KEYS_LIST_READONLY);
        keysKeys.put("required", T_KEYS_LIST_REQUIRED);
        keysKeys.put("type", T_KEYS_LIST_TYPE);
        keysKeys.put("notCached", T_KEYS_LIST_NOT_CACHED);
        T_KEYS_LIST = tf.getStructType("PrototypeKeyStruct", keysKeys);
        T_KEYS = tf.getListType("PrototypeKeysList", T_KEYS_LIST);

        Map anotKeys = new LinkedHashMap();
        // This first "name" entry is replaced below by T_ANOTATIONS_LIST_NAME under the same key;
        // a LinkedHashMap keeps a key's original position when its value is replaced, so "name"
        // stays ahead of "values".
        anotKeys.put("name", tf.getPrimitiveType(String.class));

        T_ANOTATIONS_LIST_NAME = tf.getPrimitiveType(String.class);
        // The values list type is built before the annotation struct so that it can be placed in
        // the struct's field map.
        T_ANOTATIONS_LIST_VALUES = tf.getListType("PrototypeAnnotationsValuesList", tf.getPrimitiveType(String.class));

        anotKeys.put("name", T_ANOTATIONS_LIST_NAME);
        anotKeys.put("values", T_ANOTATIONS_LIST_VALUES);
        T_ANOTATIONS_LIST = tf.getStructType("PrototypeAnotationStruct", anotKeys);

        // Built last because its element type is the annotation struct just created.
        T_ANOTATIONS = tf.getListType("PrototypeAnnotationsList", T_ANOTATIONS_LIST);
    }

    /**
     * Returns the single allow-all policy instance held by this service; the same object comes
     * back on every call.
     */
    public IPersistencePolicy getPersistencePolicy() {
        return persistencePolicy;
    }

    public IRevision getRevision(IContextId contextId, String revisionId) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IRevision getRevision(String repositoryName, String revisionId) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    /**
     * Also reached through the policy's getSecurityService, which therefore throws as well.
     */
    public ISecurityService getSecurityService() {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    @NotNull
    public IPObject getVersionedInstance(SubterraURI uri, String revision) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public IPObject getVersionedInstance(IObjectId objectId, String revision) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    public boolean isValidId(String id) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    /**
     * Change notifications are ignored, since this class holds no cached state to refresh.
     */
    public void objectsChanged(Collection uris) {
    }

    public IEventManager getEventManager() {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

    /**
     * This class keeps no cache of its own, so every clearCaches overload is a no-op.
     */
    public void clearCaches() {
    }

    public void clearCaches(Collection<SubterraURI> uris) {
    }

    public void clearCaches(Collection<SubterraURI> uris, boolean globalOnly) {
    }

    public void clearCaches(@NotNull String nodeId) {
    }

    /**
     * Returns null instead of throwing, so callers get no registry from this service.
     */
    public IExternalRepositoryProviderRegistry getExternalRepositoryProviderRegistry() {
        return null;
    }

    /**
     * Returns null without running r, so any work passed in is not executed.
     */
    public <T> T doInBaseline(String baselineRevision, RunnableWEx<T> r) {
        return null;
    }

    /**
     * null means no baseline revision is reported.
     */
    public String getCurrentBaselineRevision() {
        return null;
    }

    /**
     * As in doInBaseline, r is not run and null is returned.
     */
    public <T> T doOutsideBaseline(RunnableWEx<T> r) {
        return null;
    }

    /**
     * Throws without a message, unlike the other unsupported members.
     */
    public String getLastRevisionCommitedByCurrentThread() {
        throw new UnsupportedOperationException();
    }

    /**
     * No enumeration object factories are offered: the result is null rather than an empty map.
     */
    public Map<String, IEnumObjectFactory> getEnumerationObjectFactories() {
        return null;
    }

    @NotNull
    public Set<String> getConstantEnumerationIds() {
        return new LinkedHashSet<String>();
    }

    /**
     * These enumeration lookups all return null, so no enumeration option maps back to an object
     * here.
     */
    public IPObject getObjectFromEnumOption(IEnumOption enumOption) {
        return null;
    }

    public IObjectEnumeration getObjectEnumerationForKey(String prototypeName, String key, IContextId contextId) {
        return null;
    }

    public IObjectEnumeration getObjectEnumerationForEnumId(IEnumType type, IContextId contextId) {
        return null;
    }

    /**
     * Throws, unlike the object-enumeration lookups above, which return null.
     */
    public void refreshEnumerations(IContextId contextId) {
        throw new UnsupportedOperationException("Not supported by PrototypeConfig");
    }

}
