package com.cydevia.platform.persistence.spi;

import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.collection.MemorySavingMap;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.TransactionLocal;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.security.CustomSet;
import com.cydevia.platform.internal.security.FieldReadDeniedContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.ReadOnlyException;
import com.cydevia.platform.persistence.UnknownKeyException;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.persistence.internal.DataService;
import com.cydevia.platform.persistence.internal.ILowLevelPersistence;
import com.cydevia.platform.persistence.internal.IQueryExpandersCollector;
import com.cydevia.platform.persistence.internal.PObjectPermissions;
import com.cydevia.platform.persistence.internal.model.IFieldCopier;
import com.cydevia.platform.persistence.internal.pobjects.ChangeHandler;
import com.cydevia.platform.persistence.internal.pobjects.ProjectsAwareResolver;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPObjectPermissions;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.ICodeType;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.ext.DataObjectIndexUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PObject implements IPObject, Serializable {
    private static final long serialVersionUID = 7631426747161440150L;

    /**
     * Contains {@link IPObject}s that were created in transaction. These objects doesn't reach lucene index and will not be
     * discoverable from search. When a call to custom field set will search from them we need to simulate this search on
     * {@link #rawData} directly
     */
    protected static final TransactionLocal<Collection<PObject>> objectsCreatedInTx = new TransactionLocal<Collection<PObject>>() {
        @Override
        protected Collection<PObject> initialValue() {
            // Each transaction gets its own empty list, so objects saved in one transaction are
            // not seen by another; save() appends to it and isInCustomSetLucene scans it.
            return new ArrayList<PObject>();
        }
    };

    /**
     * Handles lookups, resolving, saving, searching and the persistence policy for this object;
     * fixed at construction.
     */
    private final IDataService dataSvc;

    /**
     * Decides which keys are defined, their types, whether custom fields are allowed and which
     * keys may be cached; null when the data service finds no prototype for the URI.
     */
    private IPrototype prototype;

    private SubterraURI uri; // is null iff this pobject is not persisted.

    /**
     * Derived lazily from uri by getObjectId and reset by setURI, so it is recomputed after the
     * URI changes.
     */
    private IObjectId objId = null;

    /**
     * Null means unresolved (see isResolved); a persisted object fills it through resolve(), and a
     * temporary object gets an empty one in its constructor.
     */
    private IDataObject rawData;

    /**
     * Holds cached read wrappers and the values passed to setValue or setCustomField, keyed by
     * field name; replaced by an empty map whenever the raw data is replaced.
     */
    @SuppressWarnings({"RawUseOfParameterizedType", "rawtypes"})
    protected Map highData;

    /**
     * Cached only when taken from the object id; the fallback through context reference keys in
     * getContextId is recomputed on each call.
     */
    private IContextId contextId = null;

    /**
     * Set by markUnresolvable or when a resolve attempt inside isUnresolvable throws; nothing in
     * this class clears it.
     */
    private boolean unresolvable = false;
    /**
     * Rethrown by checkResolved in preference to a generic UnresolvableObjectException; only
     * markUnresolvable sets it.
     */
    private RuntimeException unresolvableCause = null;

    /**
     * Permission view bound to this object, consulted before reading or modifying individual keys.
     */
    private final IPObjectPermissions can = new PObjectPermissions(this);

    /**
     * Keeps track of object-level custom set checks.
     * <p>
     * Intended for use during unresolved persistent instances and temporary instances
     */
    private Map<String, Boolean> customSetsCache = null;

    /**
     * Values of the context reference annotation on the prototype; null when the prototype is
     * null.
     */
    private final Collection<String> contextReferenceKeys;

    public PObject(IDataService dataSvc, IPrototype prototype)
    {
        // Creates a temporary object: uri stays null so isPersisted() is false, and an empty data
        // object for the prototype makes it count as resolved from the start.
        this.dataSvc = dataSvc;
        this.prototype = prototype;
        this.contextReferenceKeys = prototype.getAnnotationValues("com.cydevia.platform.persistence.context.ref");
        // this temporary object must have a dao, else lot of stuff will fail
        setDao(new DataObject(null, prototype.getUri()));
    }

    /**
     * Constructor to use when it's undesirable to have the full dao right away.
     */
    public PObject(IDataService dataSvc, SubterraURI uri)
    {
        // Leaves the object unresolved; its raw data is loaded later by resolve() on first access.
        this(dataSvc, uri, null);
    }

    public PObject(IDataService dataSvc, IDataObject dao)
    {
        // The URI is taken from the data object itself, so the matching-id check in setDao passes.
        this(dataSvc, dao.getId(), dao);
    }

    public PObject(IDataService dataSvc, SubterraURI uri, IDataObject dao)
    {
        this.dataSvc = dataSvc;
        this.uri = uri;
        // The prototype comes from the URI rather than from the data object; a null result also
        // leaves contextReferenceKeys null.
        this.prototype = dataSvc.getPrototypeFromObjectURI(uri);
        this.contextReferenceKeys = prototype != null ? prototype.getAnnotationValues("com.cydevia.platform.persistence.context.ref")
                : null;
        // A null dao leaves the object unresolved but still creates highData through
        // disposeStructures.
        setDao(dao);
    }

    /**
     * Sets the DAO associated with this object, and disposes the high level structures built on top of previous value.
     * <p>
     * If dao is null, keeps the current URI
     */
    public final void setDao(IDataObject dao)
    {
        // Returning to the unresolved state keeps uri and objId, so a later resolve() can reload;
        // memberships stored in the old data object are lost with it.
        if (dao == null) {
            rawData = null;
            disposeStructures();
            return;
        }
        // A temporary object accepts any dao; a persisted one requires the dao id to equal its
        // URI.
        if (uri != null && !uri.equals(dao.getId())) {
            throw new IllegalArgumentException(
                              "Given dao has different URI (" + dao.getId() + "than this pobject (" + uri + ")");
        }
        // Old wrappers are detached before the new raw data is installed, so stale wrappers stop
        // feeding this object's change tracking.
        disposeStructures();
        rawData = dao;
        // Memberships recorded while unresolved are pushed into the new data object.
        copyCustomSetsCacheToDataObject();
    }

    private void copyCustomSetsCacheToDataObject()
    {
        if (customSetsCache == null) {
            return;
        }
        // The cast requires the concrete DataObject type; isInCustomSet and setInCustomSet make
        // the same assumption.
        DataObject dataObject = (DataObject) rawData;
        for (Map.Entry<String, Boolean> entry : customSetsCache.entrySet()) {
            dataObject.setInCustomSet(entry.getKey(), entry.getValue());
        }
        // Dropped after the copy so later lookups consult the data object only.
        customSetsCache = null;
    }

    public final void setURI(SubterraURI uri)
    {
        // A new URI invalidates the cached object id and the loaded data; with a non-null URI the
        // object becomes persisted but unloaded.
        this.uri = uri;
        this.objId = null;
        setDao(null);
    }

    public final IDataObject getData()
    {
        return rawData;
    }

    public boolean isPersisted()
    {
        // Persisted means only that a URI is set; the raw data may still be unloaded.
        if (uri != null) {
            return true;
        }

        return false;
    }

    /**
     * Intended to be used only from {@link #setDao}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void disposeStructures()
    {
        // The bypass flag belongs to the current data, so it returns to its unset state, which
        // reads as false.
        bypassInstanceModificationSecurityCheck = null;

        // Per-user dynamic role results are tied to the old data and are dropped as well.
        clearCaches();

        // highData is null only during construction, before the first call of this method.
        if (highData != null) {
            for (Iterator iter = highData.values().iterator(); iter.hasNext();) {
                Object value = iter.next();
                // Each cached wrapper is removed from the change handler before the map is
                // dropped, and the change state is then reset.
                getChangeHandler().removeChangeGenerator(value);
            }
            getChangeHandler().resetChanges();
        }

        highData = new HashMap();
    }

    public IPrototype getPrototype()
    {
        return prototype;
    }

    private String getProtoName()
    {
        return prototype.getName();
    }

    public SubterraURI getUri()
    {
        // Temporary objects have no URI; toString and isReadOnly test isPersisted() first for this
        // reason.
        if (uri == null) {
            throw new IllegalStateException("This is a temporary object, without URI.");
        }
        return uri;
    }

    public IObjectId getObjectId()
    {
        // Computed once from the URI and cached until setURI clears it; a temporary object makes
        // getUri() throw here.
        if (objId == null) {
            objId = dataSvc.getObjectIdForSubterraURI(getUri());
        }
        return objId;
    }

    public ILocalId getLocalId()
    {
        return getObjectId().getLocalId();
    }

    /**
     * Can be overriden, but this presently suffices.
     * 
     * @return Key names to be used.
     */
    protected Collection<String> getContextReferenceKeys()
    {
        return contextReferenceKeys;
    }

    public IContextId getContextId()
    {
        // Primary path: for a persisted object the context comes from its object id and is cached
        // in the field.
        if (isPersisted() && contextId == null) {
            IObjectId objectId = getObjectId();

            if (objectId != null) {
                contextId = objectId.getContextId();
            }
        }

        // Fallback for objects without a usable id, such as one still being created: the first
        // context reference key whose raw value is a non-null URI decides the context.
        if (contextId == null) {
            // Code notes: Above is the primary way to go. However, objects
            // in the process of getting created cannot be got using that yet.
            Collection<String> contextRefKeys = getContextReferenceKeys();

            for (String contextRefKey : contextRefKeys) {
                if (contextRefKey != null) {
                    // Reads the raw data directly, without permission checks or wrapping; the
                    // stored value must be a SubterraURI or the cast fails.
                    SubterraURI contextRefURI = (SubterraURI) getData().getValue(contextRefKey);
                    if (contextRefURI != null) {
                        // This fallback result is not cached, so it follows later changes to the
                        // reference field.
                        return getDataSvc().getObjectIdForSubterraURI(contextRefURI).getContextId();
                    }
                }
            }
        }

        // Null when neither path yields a context; searchInLowLevelPersistence then uses the
        // global context.
        return contextId;
    }

    public String getRevision()
    {
        // The revision is part of the object id, not of the data; null for an object addressed
        // without a revision.
        return getObjectId().getLocalId().getRevision();
    }

    public String getDataRevision()
    {
        // Unlike getRevision this loads the data, and resolve() throws for a temporary object.
        this.resolve();
        if (rawData != null) {
            return (String) rawData.getValue("revision");
        }
        return null;
    }

    public String getLastRevision()
    {
        if (isPersisted()) {
            IPObject nonRevisionObject = this;
            // A revision-pinned object is swapped for the instance without a revision, so the
            // history is requested for that instance.
            if (getRevision() != null) { //url has revision number
                IObjectId objId = getObjectId().setLocalId(getObjectId().getLocalId().removeRevision());
                nonRevisionObject = getDataSvc().getInstance(objId);
            }
            IPObjectList objectHistory = getDataSvc().getObjectHistory(nonRevisionObject);
            if (!objectHistory.isEmpty()) {
                // The last history entry is taken as the newest, e.g. a history of three entries
                // yields the revision of the entry at index 2.
                IPObject lastRevisionObject = (IPObject) objectHistory.get(objectHistory.size() - 1);
                return lastRevisionObject.getRevision();
            }
        }
        // Temporary objects and objects with an empty history give null.
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object getValue(String key)
    {
        // Loads the raw data first and throws if the object cannot be resolved.
        checkResolved();

        // On denial, a field-read-denied scope yields an empty value instead of failing; otherwise
        // the policy check decides, and if it returns normally the read continues.
        if (!can().readKey(key)) {
            if (FieldReadDeniedContext.isIn()) {
                return getEmptyValue(key);
            }
            getDataSvc().getPersistencePolicy().checkCanReadKey(this, key);
        }

        Object result;
        // A cached wrapper, or the value last passed to setValue, is returned as is, so repeated
        // reads of a cacheable key return the same instance.
        if (highData.containsKey(key)) {
            result = highData.get(key);
        } else {
            // Prototype-defined keys read the plain raw value; other keys are treated as custom
            // fields when the prototype allows them.
            if (prototype.isKeyDefined(key)) {
                Object raw = rawData.getValue(key);
                IType type = prototype.getKeyType(key);

                if (raw == null) {
                    // A missing list is created and written into the raw data before wrapping, so
                    // the key has a stored list from then on.
                    if (type instanceof IListType) {
                        raw = new ArrayList();
                        rawData.setValue(key, raw);
                    }

                    // A missing boolean reads as false; the raw data is left unchanged for it.
                    if (TypeFactory.getInstance().isBoolean(type)) {
                        raw = Boolean.FALSE;
                    }
                }

                result = ValueHelper.wrap(this, key, type, raw);
            } else if (prototype.allowsCustomFields()) {
                Object raw = rawData.getCustomValue(key);
                // The custom field definition is looked up with this object as input, and its type
                // drives the defaults and wrapping below.
                ICustomField cf = dataSvc.getCustomFieldsService().getCustomField(this, key);
                IType type = cf.getType();

                if (raw == null) {
                    if (type instanceof IListType) {
                        raw = new ArrayList();
                        // Keys held in the incompatible store are not written back; the new list
                        // is used only for the returned wrapper.
                        if (!rawData.getIncompatibleCustomKeySet().contains(key)) {
                            rawData.setCustomValue(key, raw);
                        }
                    }
                    if (TypeFactory.getInstance().isBoolean(type)) {
                        raw = Boolean.FALSE;
                    }
                }

                // A single stored value for a list-typed field is promoted to a one-element list,
                // e.g. a raw "x" becomes ["x"], and written back unless the key is incompatible.
                if (type instanceof IListType && raw != null && !(raw instanceof List)) {
                    Object oldRaw = raw;
                    raw = new ArrayList();
                    ((List) raw).add(oldRaw);
                    if (!rawData.getIncompatibleCustomKeySet().contains(key)) {
                        rawData.setCustomValue(key, raw);
                    }
                }

                result = ValueHelper.wrapCustomField(this, key, type, raw);
            } else {
                // A key that is neither defined nor custom-capable is rejected with
                // IllegalArgumentException, while setValue throws UnknownKeyException for the same
                // case.
                throw new IllegalArgumentException("Unknown key: " + key);
            }

            // List and structure wrappers get a referee that runs the policy checks when their
            // elements are added, removed or modified.
            if (result instanceof AbstractTypedList) {
                final AbstractTypedList typedList = (AbstractTypedList) result;
                typedList.setSecurityReferee(this.getSecurityReferee(key));
            } else if (result instanceof Structure) {
                final Structure structure = (Structure) result;
                structure.setSecurityReferee(getSecurityReferee(key));
            }

            // Keys the prototype marks as non-cacheable are wrapped anew on each read, yet every
            // wrapper made here is still registered with the change handler.
            if (prototype.canKeyBeCached(key)) {
                highData.put(key, result);
            }
            getChangeHandler().addChangeGenerator(result);
        }

        return result;
    }

    @Nullable
    private Object getEmptyValue(@NotNull String key)
    {
        // A denied list field reads as an empty wrapped list so callers can still iterate; other
        // types read as null.
        IType type = getType(key);
        if (type != null && type instanceof IListType) {
            return ValueHelper.wrap(this, key, type, Collections.EMPTY_LIST);
        }
        return null;
    }

    @Nullable
    private IType getType(@NotNull String key)
    {
        // Same key classification as getValue: prototype key first, then custom field, else null.
        if (prototype.isKeyDefined(key)) {
            return prototype.getKeyType(key);
        }

        if (prototype.allowsCustomFields()) {
            ICustomField cf = dataSvc.getCustomFieldsService().getCustomField(this, key);
            return cf.getType();
        }

        return null;
    }

    public ISecurityReferee getSecurityReferee(String key)
    {
        // The policy is captured once when the referee is created, not looked up at each check.
        final IPersistencePolicy persistencePolicy = this.getDataSvc().getPersistencePolicy();

        // Each check throws through the policy if the operation is denied; on success it sets the
        // bypass flag to false, which also blocks later attempts to turn bypass on until the
        // structures are disposed.
        return new ISecurityReferee() {
            public void checkRemove(Object owner, Object value)
            {
                persistencePolicy.checkCanRemoveElementFromKey(PObject.this, key);
                PObject.this.setBypassInstanceModificationSecurityCheck(false);
            }

            public void checkModify(Object owner, Object oldValue, Object newValue)
            {
                persistencePolicy.checkCanModifyKey(PObject.this, key);
                PObject.this.setBypassInstanceModificationSecurityCheck(false);
            }

            public void checkAdd(Object owner, Object value)
            {
                persistencePolicy.checkCanAddElementToKey(PObject.this, key);
                PObject.this.setBypassInstanceModificationSecurityCheck(false);
            }
        };
    }

    /**
     * Three states: null is unset and reads as false, TRUE means bypass, and FALSE is sticky; only
     * disposeStructures resets it to null.
     */
    private Boolean bypassInstanceModificationSecurityCheck = null;

    public void setBypassInstanceModificationSecurityCheck(boolean bypass)
    {
        // Once bypass has been turned off, a request to turn it on is ignored, e.g. set(true)
        // after set(false) keeps FALSE, while set(false) always takes effect.
        if (bypass && Boolean.FALSE.equals(bypassInstanceModificationSecurityCheck)) {
            return;
        }
        this.bypassInstanceModificationSecurityCheck = bypass ? Boolean.TRUE : Boolean.FALSE;
    }

    public boolean isBypassingInstanceModificationSecurityCheck()
    {
        return bypassInstanceModificationSecurityCheck == null ? false : bypassInstanceModificationSecurityCheck.booleanValue();
    }

    protected void checkCanSetKey(String key, Object value)
    {
        // The quick permission view is tried first; the policy is consulted only on denial.
        if (!can().modifyKey(key)) {
            getDataSvc().getPersistencePolicy().checkCanModifyKey(this, key);
            // Outside a baseline view the denial is logged and raised as
            // PermissionDeniedException; with a baseline revision set, a denial the policy did not
            // throw for lets the method return normally.
            if (getDataSvc().getCurrentBaselineRevision() == null) {
                Logger.getLogger(this).error("User " + getDataSvc().getSecurityService().getCurrentUser()
                        + " cannot modify the key " + key
                        + (uri != null ? " for the object " + uri : " for the temporary object"));
                // The message reports that a persisted object cannot be modified, or that an
                // object of the prototype's label cannot be created for a temporary one.
                throw new PermissionDeniedException(getDataSvc().getSecurityService().getCurrentUser(), null, this.getContextId(),
                        uri != null ? Localization.getString("security.cannotModify") : Localization.getString("security.cannotCreate",
                                        new String[] {prototype.getLabel()}));
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setValue(String key, Object value)
    {
        // Read-only persisted objects, whether revision-pinned or of a read-only prototype, refuse
        // any write before resolving.
        if (isReadOnly()) {
            throw new ReadOnlyException("This object is read only: " + getUri());
        }

        // Read-only keys bind only persisted objects, so a temporary object can still fill them
        // during creation.
        if (isPersisted() && prototype.isKeyReadOnly(key)) {
            throw new ReadOnlyException("The key '" + key + "' is read only in this object: " + getUri());
        }

        checkResolved();
        boolean wasOrigHigh = false;
        Object oriHigh; /* as oldValue*/

        // A value equal to the current high value, or both null, ends the call with no permission
        // check and no change mark.
        if (highData.containsKey(key)) {
            wasOrigHigh = true;
            oriHigh = highData.get(key);

            if ((oriHigh != null && oriHigh.equals(value)) || (oriHigh == null && value == null)) {
                return;
            }
        } else {
            oriHigh = null;
        }

        if (prototype.isKeyDefined(key)) {
            IType keyType = prototype.getKeyType(key);

            // Lists are edited through the wrapper returned by getValue, never replaced as a
            // whole.
            if (keyType instanceof IListType) {
                throw new IllegalArgumentException("List fields can never be set");
            }

            Object raw = ValueHelper.unwrap(dataSvc, keyType, value);
            Object oriRaw = rawData.getValue(key);

            // Only a raw value that differs from the stored one is written; different wrappers
            // with equal raw values only log a warning.
            if ((raw != null && raw.equals(oriRaw)) || (raw == null && oriRaw == null)) {
                if (wasOrigHigh) {
                    Logger.getLogger(this).warn("The high objects are different, but the low are equal.", new RuntimeException());
                }
            } else {
                // On a temporary object, context reference keys skip the permission check; every
                // other key, and any key on a persisted object, is checked.
                if (isPersisted() || !getContextReferenceKeys().contains(key)) {
                    checkCanSetKey(key, value);
                }
                rawData.setValue(key, raw);
                getChangeHandler().markChanged();
            }
        } else if (prototype.allowsCustomFields()) {
            setCustomField(key, value, wasOrigHigh);
        } else {
            throw new UnknownKeyException("Key '" + key + "' is not defined.");
        }

        // The given value becomes the cached high value even when the raw value was unchanged, so
        // the next getValue returns exactly what was set.
        highData.put(key, value);
        // A direct write ends any bypass and blocks turning it on again (see
        // setBypassInstanceModificationSecurityCheck).
        setBypassInstanceModificationSecurityCheck(false);

        // The replaced value stops generating changes and the new one starts; oriHigh is null when
        // the key was not cached.
        getChangeHandler().removeChangeGenerator(oriHigh);
        getChangeHandler().addChangeGenerator(value);
    }

    private void checkResolved()
    {
        // Only unresolved objects pay for resolve(); a temporary object built from a prototype is
        // already resolved through its constructor.
        if (!isResolved()) {
            resolve();
            if (isUnresolvable()) {
                // The cause stored by markUnresolvable is rethrown as is; otherwise a generic
                // exception naming the URI is thrown.
                if (unresolvableCause != null) {
                    throw unresolvableCause;
                }
                throw new UnresolvableObjectException("uri: " + getUri());
            }
        }
    }

    public Object getCustomField(String key)
    {
        return getCustomField(key, false);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object getCustomField(String key, boolean incompatible)
    {
        // Objects without custom fields read any key as null here rather than failing.
        if (!prototype.allowsCustomFields()) {
            return null;
        }

        if (prototype.isKeyDefined(key)) {
            throw new IllegalArgumentException("Given key '" + key + "' is defined by prototype, not custom one.");
        }
        checkResolved();

        if (!can().readKey(key)) {
            if (FieldReadDeniedContext.isIn()) {
                return getEmptyValue(key);
            }
            getDataSvc().getPersistencePolicy().checkCanReadKey(this, key);
        }

        Object result;
        // Incompatible values bypass highData in both directions, so they never shadow or replace
        // a compatible value cached under the same key.
        if (!incompatible && highData.containsKey(key)) {
            result = highData.get(key);
        } else {
            Object raw;
            ICustomField cf;
            // The incompatible store keeps its own field definition, so the type comes from there
            // instead of from the custom fields service.
            if (incompatible) {
                raw = rawData.getIncompatibleCustomValue(key);
                cf = rawData.getIncompatibleCustomField(key);
            } else {
                raw = rawData.getCustomValue(key);
                cf = dataSvc.getCustomFieldsService().getCustomField(this, key);
            }
            IType type = cf.getType();

            // Here the empty or promoted list is written back through setCustomValue,
            // except for keys held in the incompatible store.
            if (type instanceof IListType) {
                if (raw == null) {
                    raw = new ArrayList();
                    if (!rawData.getIncompatibleCustomKeySet().contains(key)) {
                        rawData.setCustomValue(key, raw);
                    }
                } else if (!(raw instanceof List)) {
                    // For example, a stored 5 for a list-typed field becomes the list [5].
                    Object oldRaw = raw;
                    raw = new ArrayList();
                    ((List) raw).add(oldRaw);
                    if (!rawData.getIncompatibleCustomKeySet().contains(key)) {
                        rawData.setCustomValue(key, raw);
                    }
                }
            }

            result = ValueHelper.wrapCustomField(this, key, type, raw);
            // Incompatible wrappers are registered for change tracking but not cached, so each
            // call wraps the raw value again.
            if (!incompatible) {
                highData.put(key, result);
            }
            getChangeHandler().addChangeGenerator(result);
        }

        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setCustomField(String key, Object value)
    {
        // Same guards and equality short-circuit as setValue, but restricted to keys the prototype
        // does not define.
        if (isReadOnly()) {
            throw new ReadOnlyException("This object is read only.");
        }

        if (!prototype.allowsCustomFields()) {
            throw new UnknownKeyException("Custom fields are not allowd for this object");
        }

        if (prototype.isKeyDefined(key)) {
            throw new IllegalArgumentException("Given key '" + key + "' is defined by prototype, not custom one.");
        }
        checkResolved();

        boolean wasOrigHigh = false;
        Object oriHigh;

        if (highData.containsKey(key)) {
            wasOrigHigh = true;
            oriHigh = highData.get(key);

            if ((oriHigh != null && oriHigh.equals(value)) || (oriHigh == null && value == null)) {
                return;
            }
        } else {
            oriHigh = null;
        }

        setCustomField(key, value, wasOrigHigh);
        // As in setValue, the caller's value becomes the cached high value whether or not the raw
        // value changed.
        highData.put(key, value);

        getChangeHandler().removeChangeGenerator(oriHigh);
        getChangeHandler().addChangeGenerator(value);
    }

    private void setCustomField(String key, Object value, boolean wasOrigHigh)
    {
        // The old raw value comes from whichever store holds the key, so an incompatible key is
        // compared against its incompatible value.
        Object oriRaw = rawData.getIncompatibleCustomKeySet().contains(key) ? rawData.getIncompatibleCustomValue(key)
                : rawData.getCustomValue(key);

        ICustomFieldsService cfSvc = dataSvc.getCustomFieldsService();
        ICustomField cf = cfSvc.getCustomField(this, key);
        IType type = cf.getType();
        Object raw = ValueHelper.unwrapCustomField(dataSvc, type, value);

        // Equal raw values skip the permission check and the change mark.
        if ((raw != null && raw.equals(oriRaw)) || (raw == null && oriRaw == null)) {
            if (wasOrigHigh) {
                Logger.getLogger(this).warn("The high objects are different, but the low are equal.",
                        new RuntimeException());
            }
        } else {
            checkCanSetKey(key, value);
            // Text values of code-typed fields are transformed for saving, using this object's
            // context, before they are stored.
            if (type instanceof ICodeType && raw instanceof Text) {
                raw = ((ICodeType) type).transformForSave((Text) raw, getContextId());
            }
            // The write goes to the regular custom store even when the old value came from the
            // incompatible store.
            rawData.setCustomValue(key, raw);
            getChangeHandler().markChanged();
        }
    }

    @SuppressWarnings("rawtypes")
    public Collection getCustomFieldsList()
    {
        if (!prototype.allowsCustomFields()) {
            return Collections.EMPTY_LIST;
        }

        checkResolved();

        // Valid field ids come first in the service's order, followed by stored keys not already
        // listed, e.g. defined [a, b] and stored [b, c] yield [a, b, c].
        Collection defined = dataSvc.getCustomFieldsService().getValidCustomFieldIds(this);
        Set<String> existing = rawData.getCustomKeySet();

        Set result = new LinkedHashSet(defined);
        result.addAll(existing);

        return result;
    }

    public ICustomField getCustomFieldPrototype(String key)
    {
        // Neither resolves the object nor checks custom field support; the service decides the
        // result for any key.
        ICustomFieldsService cfSvc = dataSvc.getCustomFieldsService();
        return cfSvc.getCustomField(this, key);
    }

    public Object getIncompatibleCustomField(String key)
    {
        return getCustomField(key, true);
    }

    public ICustomField getIncompatibleCustomFieldPrototype(String key)
    {
        // Null for prototypes without custom fields; otherwise the definition is read from the raw
        // data's incompatible store.
        if (!prototype.allowsCustomFields()) {
            return null;
        }

        checkResolved();
        return rawData.getIncompatibleCustomField(key);
    }

    public Set<String> getIncompatibleCustomFieldsList()
    {
        if (!prototype.allowsCustomFields()) {
            return Collections.emptySet();
        }

        checkResolved();
        return rawData.getIncompatibleCustomKeySet();
    }

    public boolean isReadOnly()
    {
        // A temporary object is writable.
        if (!isPersisted()) {
            return false;
        }

        // A persisted object is writable only when its prototype does not mark every instance
        // read-only and its id carries no revision; an object addressed at a past revision is
        // read-only.
        if (!prototype.isEachInstanceReadOnly() && getRevision() == null) {
            return false;
        }

        return true;
    }

    public boolean isModified()
    {
        return this.getChangeHandler().isChanged();
    }

    public IStructure createStructureForKey(String key)
    {
        // Builds a new structure from an empty map through the data service; it is not stored
        // under the key here.
        IStructure st = dataSvc.createStructureForKey(this, key, new HashMap());

        return st;
    }

    public void markUnresolvable(RuntimeException cause)
    {
        // The flag is never cleared, so isUnresolvable reports true from then on.
        unresolvable = true;
        unresolvableCause = cause;
    }

    /**
     * @return true if this object cannot be resolved.
     */
    public boolean isUnresolvable()
    {
        if (unresolvable) {
            return true;
        }

        // The probe resolves the object as a side effect; any exception marks it unresolvable
        // without storing the cause.
        if (!isResolved()) {
            try {
                resolve();
            } catch (Exception e) {
                unresolvable = true;
            }
        }

        return unresolvable;
    }

    public boolean isResolved()
    {
        if (rawData != null) {
            return true;
        }

        return false;
    }

    public void resolve()
    {
        // The baseline check only logs, so it does not stop the load.
        checkRevisionInBaseline();

        if (!isPersisted()) {
            throw new IllegalStateException("resolve() can't be called on temporary object.");
        }

        if (!isResolved()) {
            // Loading runs through the project-aware resolver under the prototype name, with the
            // data service installing the raw data on this object.
            ProjectsAwareResolver.resolve(getProtoName(), new Runnable() {
                public void run()
                {
                    PObject.this.dataSvc.resolve(PObject.this);
                }
            });
        }
    }

    protected void checkRevisionInBaseline()
    {
        String baseline = this.dataSvc.getCurrentBaselineRevision();

        // Only in a baseline view: a versioned object with no revision, or with one outside the
        // baseline, is logged as an error and the call continues.
        if (baseline != null) {
            String revision = getRevision();

            if (this.getPrototype().isVersioned()
                    && (revision == null || !DataService.isValidRevisionInBaseline(revision, baseline))) {
                String message = String.format("Unexpected revision in baseline: revision=%s, baseline=%s, object=%s",
                        revision, baseline, getObjectId());

                Logger.getLogger(this).error(new IllegalStateException(message));
            }
        }

    }

    /**
     * @see com.cydevia.platform.persistence.model.IPObject#save()
     */
    public void save()
    {
        // Captured before the save, because the save can change whether the object counts as
        // persisted.
        boolean created = !isPersisted();

        dataSvc.save(this);
        // The change state is reset only after the save returns; if the save throws, the object
        // stays modified.
        this.getChangeHandler().resetChanges();

        if (created) {
            // Newly created objects are recorded for this transaction so custom set checks can
            // avoid the index for them.
            objectsCreatedInTx.get().add(this);
        }
    }

    /**
     * @see com.cydevia.platform.persistence.model.IPObject#update()
     */
    public void update()
    {
        if (!isPersisted()) {
            throw new IllegalStateException("update() can't be called on temporary object.");
        }

        // Drops the loaded data and wrappers, then reloads straight from the data service, without
        // the baseline check and resolver wrapping that resolve() adds.
        forget();
        dataSvc.resolve(this);
    }

    /**
     * @see com.cydevia.platform.persistence.model.IPObject#forget()
     */
    public void forget()
    {
        if (!isPersisted()) {
            throw new IllegalStateException("forget() can't be called on temporary object.");
        }

        // Keeps the URI, so the next access reloads the data through resolve().
        setDao(null);
    }

    public void markChanged()
    {
        getChangeHandler().markChanged();
    }

    /**
     * Created on first use; disposeStructures and save reset it rather than replace it.
     */
    private ChangeHandler changeHandler = null;

    private ChangeHandler getChangeHandler()
    {
        if (changeHandler == null) {
            changeHandler = new ChangeHandler();
        }
        return changeHandler;
    }

    public Object adapt(Class targetClass)
    {
        return dataSvc.adapt(this, targetClass);
    }

    @Override
    public int hashCode()
    {
        // Persisted objects hash by URI, matching equals, so two instances for one URI share a
        // hash; temporary ones use identity.
        if (uri != null) {
            return uri.hashCode();
        }
        return super.hashCode();

    }

    @Override
    public boolean equals(Object obj)
    {
        if (uri != null) {

            if (obj instanceof PObject) {
                // Compares the other object's uri field directly, so a persisted object never
                // equals a temporary one.
                return uri.equals(((PObject) obj).uri);
            }
            return false;

        }
        return super.equals(obj);

    }

    public IDataService getDataSvc()
    {
        return dataSvc;
    }

    /**
     * For debugging purposes.
     * 
     * @return The string.
     */
    @Override
    public String toString()
    {
        String uriStr;

        // Avoids getUri(), which throws for a temporary object.
        if (isPersisted()) {
            uriStr = uri.toString();
        } else {
            uriStr = "Not-persisted";
        }

        return new StringBuilder("PObject(").append(getProtoName()).append("; ").append(uriStr).append(")").toString();
    }

    // Caching
    private void clearCaches()
    {
        // Only the dynamic roles cache is cleared here; custom set results live in the data object
        // and go with it.
        dynamicRolesCache.clear();
    }

    /**
     * Role names per user, filled through setCachedDynamicRoles and valid only for the current raw
     * data.
     */
    private Map<String, Collection<String>> dynamicRolesCache = new HashMap<String, Collection<String>>();

    public void setCachedDynamicRoles(String user, Collection<String> roles)
    {
        dynamicRolesCache.put(user, roles);
    }

    public Collection<String> getCachedDynamicRoles(String user)
    {
        // Null means nothing is cached for that user.
        return dynamicRolesCache.get(user);
    }

    /**
     * In-memory cache for custom set query evaluation.
     * <p>
     * This caching allows to save on lucene search as well as on {@link ILowLevelPersistence} query expanders and field
     * resolving.
     * 
     * @see #setInCustomSet(String, boolean)
     */
    public boolean isInCustomSet(@Nullable String customSet)
    {
        if (customSet == null) {
            return false;
        }

        // Memberships recorded while unresolved take precedence over any computation.
        if (customSetsCache != null) {
            Boolean isIn = customSetsCache.get(customSet);
            if (isIn != null) {
                return isIn;
            }
        }

        // Enriched set names depend on a feature value of this object, so they force the raw data
        // to load.
        boolean enriched = CustomSet.isEnriched(customSet);

        if (enriched && !isResolved()) {
            resolve();
        }

        if (isResolved()) {
            if (enriched) {
                return isInCustomSetEnriched(customSet);
            } else {
                // Plain sets use the result stored in the data object, computing it by search on
                // first use and storing it for later calls.
                Boolean isIn = ((DataObject) rawData).isInCustomSet(customSet);

                if (isIn == null) {
                    isIn = isInCustomSetLucene(customSet);
                    ((DataObject) rawData).setInCustomSet(customSet, isIn);
                }

                return isIn;
            }
        } else {
            // Only a persisted, unresolved object reaches this branch; it is answered by an index
            // search without loading the data.
            if (!isPersisted()) {
                throw new IllegalStateException();
            }
            return isInCustomSetLucene(customSet);
        }
    }

    /**
     * If it is known that a particular custom set applies to the raw data of this object, this method can be used to store
     * it.
     * <p>
     * If this object is still unresolved, the value will be stored in memory.
     * 
     * @see #isInCustomSet(String)
     */
    public void setInCustomSet(@NotNull String customSet, boolean isIn)
    {
        if (rawData != null) {
            ((DataObject) rawData).setInCustomSet(customSet, isIn);
        } else {
            if (customSetsCache == null) {
                // A synchronized map, so threads can record results concurrently while the object
                // is unresolved.
                customSetsCache = Collections.synchronizedMap(new MemorySavingMap());
            }
            customSetsCache.put(customSet, isIn);
        }
    }

    /**
     * Evaluates the custom set by an index search, or directly on the raw data for objects that are not yet in the index.
     * 
     * @see PObject#objectsCreatedInTx
     */
    private boolean isInCustomSetLucene(@NotNull String customSet)
    {
        if (isPersisted()) {
            IObjectId oid = getObjectId();
            // The revision is stripped from the id before building the URI that the query matches
            // on.
            SubterraURI uri = dataSvc.getSubterraURIForObjectId(oid.setLocalId(oid.getLocalId().removeRevision()));
            // The query requires both the exact URI and the custom set to match; any hit means
            // membership.
            String query = dataSvc.getQueryHelper().andQuery("SUBTERRA_URI:\"" + uri + "\"", customSet);
            if (!objectsCreatedInTx.get().isEmpty()) {
                // check if this uri has been created in transaction: searching this tx object in index will not work
                for (PObject obj : objectsCreatedInTx.get()) {
                    if (uri.equals(obj.getUri())) {
                        return searchInLowLevelPersistence(customSet);
                    }
                }
            }
            return !dataSvc.searchInstances(prototype, query, null).isEmpty();
        } else {
            // Temporary objects are checked against their own raw data.
            return searchInLowLevelPersistence(customSet);
        }
    }

    private boolean searchInLowLevelPersistence(@NotNull String customSet)
    {
        IQueryExpandersCollector queryExpandersCollector = PlatformContext.getPlatform().lookupService(IQueryExpandersCollector.class);
        // The set is expanded for this prototype and then evaluated against the raw data in the
        // object's context, or the global one when it has none; a null expansion or missing raw
        // data gives false.
        String transformed = queryExpandersCollector.expandQuery(prototype.getName(), customSet);
        ILowLevelPersistence llp = PlatformContext.getPlatform().lookupService(ILowLevelPersistence.class);
        IContextId ctxId = getContextId();
        return (transformed != null && rawData != null) ? llp.satisfiesQuery(rawData, ctxId == null ? ContextId.getGlobalContextId() : ctxId, transformed) : false;
    }

    private boolean isInCustomSetEnriched(@NotNull String customSet)
    {
        // The enriched name is split into a feature name and the remaining set text.
        String featName = CustomSet.getFeatureNameFromEnriched(customSet);
        customSet = CustomSet.removeFeatureNameFromEnriched(customSet);

        // Only the first value of the feature is used; the flag tells the lookup whether the
        // feature is one of this object's stored custom keys.
        Object value = CollectionsUtil.getFirst(DataObjectIndexUtils.getFeatureValueAsObject(rawData, featName,
                rawData.getCustomKeySet().contains(featName), PlatformContext.getPlatform().lookupService(IObjectAccessor.class)));

        // A reference value delegates to the referenced object, which is checked against the
        // remaining set and may itself be enriched.
        if (value instanceof SubterraURI) {
            return ((PObject) getDataSvc().getInstance((SubterraURI) value)).isInCustomSet(customSet);
        }

        // A null value is replaced by a fixed marker string so it can be compared with the set
        // text below.
        if (value == null) {
            value = "######NULL";
        }

        // Any other value matches when its string form equals the remaining set text exactly.
        return value.toString().equals(customSet);
    }

    public void setEnumerationValue(String key, String value)
    {
        // The id is converted to an option first, so a null id sets the key to null through the
        // normal setValue checks.
        setValue(key, getEnumerationOptionForField(key, value));
    }

    public IEnumOption getEnumerationOptionForField(String key, String value)
    {
        if (value == null) {
            return null;
        }

        IEnumeration enumeration;

        // Defined keys take the enumeration bound to the key for the prototype and context; custom
        // keys must be an enum or a list of enums.
        if (prototype.isKeyDefined(key)) {
            enumeration = dataSvc.getEnumerationForKey(getProtoName(), key, getContextId());
        } else {
            if (prototype.allowsCustomFields()) {
                ICustomField cf = getCustomFieldPrototype(key);
                if (cf.getType() instanceof IEnumType) {
                    IEnumType enumType = (IEnumType) cf.getType();
                    enumeration = dataSvc.getEnumerationForEnumId(enumType, getContextId());
                } else if (cf.getType() instanceof IListType) {
                    IListType listType = (IListType) cf.getType();
                    if (!(listType.getItemType() instanceof IEnumType)) {
                        throw new UnknownKeyException("Key '" + key + "' is not enumeration list, but '" + cf.getType() + "'.");
                    }
                    IEnumType enumType = (IEnumType) listType.getItemType();
                    enumeration = dataSvc.getEnumerationForEnumId(enumType, getContextId());
                } else {
                    throw new UnknownKeyException("Key '" + key + "' is not enumeration, but '" + cf.getType() + "'.");
                }
            } else {
                throw new UnknownKeyException("Key '" + key + "' is not defined.");
            }
        }

        // The option is wrapped relative to this object.
        return enumeration.wrapOption(value, this);
    }

    /**
     * Fill default values of custom fields for newly created (not persisted) PObjects. Does nothing for persisted objects.
     */
    protected void fillCustomFieldDefaultValues()
    {
        if (isPersisted()) {
            return;
        }
        // Covers both valid field ids and keys already present in the raw data.
        Collection<String> customKeyNames = getCustomFieldsList();
        for (String key : customKeyNames) {
            fillCustomFieldDefaultValue(key);
        }
    }

    private void fillCustomFieldDefaultValue(String key)
    {
        checkResolved();
        if (prototype.isKeyDefined(key)) {
            // skip defined in prototype
            return;
        }
        // check if it is set, in other case set according to defalt value from customfield prototype/enumeration
        // and only if default value exists
        Object value = null;
        try {
            // Reading through getValue also stores an empty list in the raw data for an unset
            // compatible list field.
            value = getValue(key);
        } catch (ClassCastException e) {
            // just don't process exception when ArrayList from storage cannot be cast to AbstractTypedList
            return;
        }
        // Checked on the raw data, not on the wrapped value, because an unset boolean reads as
        // false.
        boolean wasSet = rawData.getCustomValue(key) != null;
        ICustomField customField = getCustomFieldPrototype(key);
        if (customField.getType() instanceof IListType) {
            // custom fields that are lists - check if there is no elements -
            // only then add defaul value
            if (value instanceof Collection) {
                Collection multiValue = (Collection) value;
                // Only an empty list receives the default, as a single element.
                if (multiValue.isEmpty()) {
                    Object defaultValue = getCustomFieldDefaultValue(customField);
                    if (defaultValue != null) {
                        multiValue.add(defaultValue);
                    }
                }
            }
        } else {
            if (!wasSet) {
                Object defaultValue = getCustomFieldDefaultValue(customField);
                if (defaultValue != null) {
                    // setValue routes a custom key through setCustomField, including its
                    // permission check.
                    setValue(key, defaultValue);
                }
            }
        }
    }

    private Object getCustomFieldDefaultValue(ICustomField customField)
    {
        // get default values from cf first
        Object result = customField.getDefaultValue();
        if (result == null) {
            // no default value in custom field - try to take it from enumeration - get default option upon context id
            // only if there is no value from custom field and this custom field is of enumeration type
            IType type = customField.getType();
            // For lists the item type decides, so a list of enums receives the enumeration's
            // default option.
            if (type instanceof IListType) {
                IListType listType = (IListType) type;
                type = listType.getItemType();
            }
            if (type instanceof IEnumType) {
                IEnumeration enumeration = getDataSvc().getEnumerationForEnumId((IEnumType) type, getContextId());
                // The prototype's control field annotation is passed to select the default option.
                result = enumeration.getDefaultOption(prototype.getAnnotationValue("com.cydevia.platform.persistence.custom.fields.control.field"));
            }
        }
        return result;
    }

    @NotNull
    public <T extends IPObject> IFieldCopier<T> copy()
    {
        // Unchecked cast; the caller picks T.
        return (IFieldCopier<T>) new FieldCopier(this);
    }

    /**
     * Implementation of {@link IPObject#copyTo(IPObject, Set, Set, boolean, Set, Set)} using {@link IFieldCopier}.
     */
    public void copyTo(@NotNull IPObject dest, @Nullable Set<String> includeKeys, @Nullable Set<String> excludeKeys, boolean includeAllCustomFields,
            @Nullable Set<String> notCopiedCustomFields, @Nullable Set<String> convertedCopiedCustomFields)
    {
        // Builds one copier chain; null include and exclude sets are passed to the copier
        // unchanged.
        final IFieldCopier.IResult result = this.copy().includeKeys(includeKeys).excludeKeys(excludeKeys)
                .includeAllCustomFields(includeAllCustomFields).to(dest);
        // Ids of custom fields converted during the copy are added to the caller's set when one is
        // given.
        if (convertedCopiedCustomFields != null) {
            convertedCopiedCustomFields.addAll(result.convertedCopiedCustomFields());
        }
    }

    /**
     * Hook with no effect here; being protected, it can be overridden.
     */
    protected void modifyExcludeKeysForCopyTo(Set<String> excludeKeys)
    {
        // do nothing silently
    }

    protected void copyToInternal(IPObject dest, Set<String> keys)
    {
        // do nothing silently
    }

    public IType getFieldType(String key)
    {
        // Unlike getType, the custom lookup is not gated on allowsCustomFields; a null custom
        // field gives null.
        if (getPrototype().isKeyDefined(key)) {
            return getPrototype().getKeyType(key);
        } else {
            // check if it is custom field
            ICustomField customField = getCustomFieldPrototype(key);
            return customField != null ? customField.getType() : null;
        }
    }

    @NotNull
    public IPObjectPermissions can()
    {
        return can;
    }

    protected Object writeReplace()
    {
        // Serialization writes a small record instead of this object, so the service reference and
        // caches are not serialized.
        return new SerializedPObject(this);
    }

    /**
     * Carries the object id, the loaded data if any and the modified flag; calling getObjectId()
     * in its constructor requires a persisted object.
     */
    public static class SerializedPObject implements Serializable {
        private static final long serialVersionUID = 5365801960686204585L;
        private IObjectId objectId;
        private IDataObject dao;
        private boolean modified;

        public SerializedPObject(PObject pobject)
        {
            this.objectId = pobject.getObjectId();
            this.dao = pobject.getData();
            this.modified = pobject.isModified();
        }

        private Object readResolve()
        {
            // On deserialization the instance is fetched again from the platform's data service.
            IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
            PObject instance = (PObject) dataService.getInstance(objectId);
            // The carried data is reattached only when it exists and the current user may read the
            // instance; otherwise the fetched instance is returned as is.
            if (dao != null && dataService.getPersistencePolicy().canReadInstance(instance)) {
                // setURI first clears the instance's data, so setDao checks the carried data
                // against its own id.
                instance.setURI(dao.getId());
                instance.setDao(dao);
                // Restores the modified flag that setDao's reset of change tracking would
                // otherwise lose.
                if (modified) {
                    instance.markChanged();
                }
            }
            // else: leave as is
            return instance;
        }

    }

    @Override
    @NotNull
    public String getFieldLabel(@NotNull String fieldId)
    {
        IPrototype prototype = getPrototype();
        // Defined keys use a localized label when one exists, else a prettified id; custom fields
        // use their name, falling back to the id.
        if (prototype.isKeyDefined(fieldId)) {
            return getFieldLabel(prototype.getName(), fieldId);
        }

        final ICustomField customField = getCustomFieldPrototype(fieldId);
        if (customField == null) {
            //OK, just as fallback
            return fieldId;
        }

        String label = customField.getName();
        return label != null ? label : fieldId;
    }

    @NotNull
    private String getFieldLabel(@Nullable String proto, @NotNull String fieldId)
    {
        // The key has the form field.<prototype>.<field>.label, e.g. field.task.dueDate.label.
        String key = "field." + proto + "." + fieldId + ".label";
        return Localization.keyExists(key) ? Localization.getString(key) : getFieldLabelImpl(fieldId);
    }

    /**
     * Prettifies fields
     */
    @NotNull
    private String getFieldLabelImpl(@NotNull String fieldId)
    {

        // Two ids have fixed localized labels; the module label joins three localized parts with
        // spaces.
        if ("id".equals(fieldId)) {
            return Localization.getString("definition.id");
        } else if ("module".equals(fieldId)) {
            return Localization.getString("definition.space") + " " + Localization.getString("definition.slash") + " "
                    + Localization.getString("definition.document");
        }

        int startIndex = 0;
        StringBuffer buff = new StringBuffer();
        // The conflicting prefix is copied verbatim and excluded from prettifying.
        if (fieldId.startsWith("*Conflicting*")) {
            buff.append("*Conflicting*");
            startIndex = "*Conflicting*".length();
        }

        // Inserts a space before each upper-case letter and capitalises the first character after
        // the prefix, e.g. dueDate becomes "Due Date" and *Conflicting*dueDate becomes
        // "*Conflicting*Due Date".
        for (int i = startIndex; i < fieldId.length(); i++) {
            char ch = fieldId.charAt(i);
            if (Character.isUpperCase(ch) && ch != '-') {
                buff.append(" ");
            }
            if (i == startIndex) {
                ch = Character.toUpperCase(ch);
            }
            buff.append(ch);
        }

        return buff.toString();
    }
}
