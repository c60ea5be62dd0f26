/*
 * Resolves custom field definitions and the offered custom field types for persistent object
 * prototypes. initializeService registers one repository configuration per prototype that allows
 * custom fields, each backed by a CustomFieldsDataHandler, and records that prototype's control
 * field. Every later lookup goes through getConfigIdIfApplicable, so a prototype that was not
 * registered, or a context that does not exist, yields no definitions. Definitions are read per
 * prefix: the generic set under a null prefix, and subtype sets under a control value, which an
 * object supplies through the value of its control field. Lookups of undefined fields return a
 * synthetic string or string-list field, never null.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.SimpleCache;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformRuntimeException;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.ICustomFieldType;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.internal.customfields.CustomFieldsConfiguration;
import com.cydevia.platform.persistence.internal.customfields.CustomFieldsDataHandler;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.CustomField;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomFieldsService implements ICustomFieldsService {
    
    @NotNull
    private static final Logger log = Logger.getLogger(CustomFieldsService.class);
    
    @NotNull
    private static final String CONFIG_ID_PREFIX = "CustomFieldsConfig.";
    
    /**
     * Types offered for every prototype, in this order; the enum entry is built with a null type
     * id.
     */
    @NotNull
    private static final List<ICustomFieldType> DEFAULT_TYPES = initDefaultTypes();
    
    @NotNull
    private static List<ICustomFieldType> initDefaultTypes() {
        List<ICustomFieldType> defaultTypes = new ArrayList<ICustomFieldType>();
        
        defaultTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.string"), "string"));
        defaultTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.text"), "text"));
        defaultTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.richText"), "text/html"));
        defaultTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.integer"), "integer"));
        defaultTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.float"), "float"));
        defaultTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.currency"), "currency"));
        defaultTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.time"), "time"));
        defaultTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.date"), "date"));
        defaultTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.dateTime"), "date-time"));
        defaultTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.duration"), "duration"));
        defaultTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.boolean"), "boolean"));
        defaultTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.enum"), null));
        
        return defaultTypes;
    }
    
    /**
     * Extra types keyed by prototype name; only "WorkItem" has entries, and they are appended
     * after DEFAULT_TYPES by getCustomFieldTypesFor.
     */
    @NotNull
    private static final Map<String, List<ICustomFieldType>> SPECIFIC_TYPES = initSpecificTypes();
    
    @NotNull
    private static Map<String, List<ICustomFieldType>> initSpecificTypes() {
        Map<String, List<ICustomFieldType>> types = new HashMap<String, List<ICustomFieldType>>();
        
        List<ICustomFieldType> wiTypes = new ArrayList<ICustomFieldType>();
        wiTypes.add(new CustomFieldType(Localization.getString("administration.testing.customFields.type.testSteps"), "struct:TestSteps"));
        wiTypes.add(new CustomFieldType(Localization.getString("administration.customField.type.featureSelection"), "struct:FeatureSelection"));
        types.put("WorkItem", wiTypes);
        
        return types;
    }
    
    @NotNull
    private final IRepositoryConfigService configService;
    @NotNull
    private final IPrototypeService prototypeService;
    private IContextService contextService;
    @NotNull
    private final IObjectResolver objectResolver;
    private IFactoriesProvider factoriesProvider;
    
    /**
     * Cache entry pairing a merged definition map with the prefix-configuration version it was
     * built from; the map is wrapped unmodifiable, so callers of getCustomFields(prototype,
     * context) cannot change cached state.
     */
    private static class VersionedConfig {
        public final long version;
        @NotNull
        public final Map<String, ICustomField> value;
        
        public VersionedConfig(long stamp, @NotNull Map<String, ICustomField> value) {
            this.version = stamp;
            this.value = Collections.unmodifiableMap(value);
        }
        
    }
    
    public CustomFieldsService(@NotNull IPrototypeService ps, @NotNull IRepositoryConfigService rcs,
            @NotNull IObjectResolver resolver) {
        prototypeService = ps;
        configService = rcs;
        objectResolver = resolver;
    }
    
    /**
     * Must be set before any lookup, since getConfigIdIfApplicable calls contextService, and
     * before initializeService, which hands it to each data handler.
     */
    public void setContextService(@NotNull IContextService contextService) {
        this.contextService = contextService;
    }
    
    public void setFactoriesProvider(@NotNull IFactoriesProvider factoriesProvider) {
        this.factoriesProvider = factoriesProvider;
    }
    
    /**
     * Holds a key for every registered prototype even when its control field is unset, so
     * containsKey marks registration while the value may be null.
     */
    @NotNull
    private final Map<String /*protoName */, String /*controlFieldId*/> proto2controlField = new HashMap<String, String>();
    
    @NotNull
    private final Set<ICustomFieldType> externalCustomFieldTypes = new HashSet<ICustomFieldType>();
    
    /**
     * Types are added to the existing set, not replacing it; they must be supplied before
     * initializeService, which passes this set to each data handler.
     */
    public void setExternalCustomFields(@NotNull Collection<ICustomFieldType> types) {
        externalCustomFieldTypes.addAll(types);
    }
    
    /**
     * Walks all prototype names; only prototypes that allow custom fields and carry a
     * definition-file annotation get a configuration and an entry in proto2controlField.
     */
    public void initializeService() {
        Iterator iter = prototypeService.getPrototypeNames().iterator();
        while (iter.hasNext()) {
            String protoName = (String) iter.next();
            IPrototype prototype = prototypeService.getPrototype(protoName);
            if (prototype.allowsCustomFields()) {
                String path = prototype
                        .getAnnotationValue("com.cydevia.platform.persistence.custom.fields.definition");
                // Skipping here also leaves the prototype out of proto2controlField, so all
                // lookups for it return empty maps or default fields.
                if (path == null) {
                    log.error("Custom fields definition file is not set for prototype " + protoName);
                    continue;
                }
                
                CustomFieldsDataHandler dataHandler = new CustomFieldsDataHandler(protoName);
                dataHandler.setConfigService(configService);
                dataHandler.setExternalCustomFields(externalCustomFieldTypes);
                dataHandler.setFactoriesProvider(factoriesProvider);
                dataHandler.setPrototypeService(prototypeService);
                dataHandler.setObjectResolver(objectResolver);
                dataHandler.setContextService(contextService);
                // The configuration id is CONFIG_ID_PREFIX plus the prototype name, for example
                // "CustomFieldsConfig.WorkItem"; createConfigId rebuilds the same id on every
                // read.
                configService.defineConfiguration(createConfigId(protoName), true, false, path, dataHandler);
                
                String controlKey = prototype.getAnnotationValue(
                        "com.cydevia.platform.persistence.custom.fields.control.field");
                if (controlKey == null) {
                    log.info("Custom fields control field is not set for prototype: " + protoName);
                }
                
                // Stored even when controlKey is null: the prototype still gets generic
                // definitions, but objects of it never supply a control value.
                proto2controlField.put(protoName, controlKey);
            }
        }
    }
    
    @NotNull
    private String createConfigId(@NotNull String prototypeName) {
        return CONFIG_ID_PREFIX + prototypeName;
    }
    
    /**
     * Returns the configuration id only when the context exists and the prototype was registered
     * by initializeService; null signals that no definitions apply.
     */
    @Nullable
    private String getConfigIdIfApplicable(@NotNull String prototypeName, @NotNull IContextId contextId) {
        if (!contextService.contextExists(contextId) || !proto2controlField.containsKey(prototypeName)) {
            return null;
        }
        return createConfigId(prototypeName);
    }
    
    /**
     * Returns the merged definitions over all prefixes as a new list; order follows the merged
     * HashMap and is not defined.
     */
    @NotNull
    public List<ICustomField> getAllCustomFields(@NotNull String prototypeName,
            @NotNull IContextId id) {
        Map<String, ICustomField> fields = getCustomFields(prototypeName, id);
        return new ArrayList<ICustomField>(fields.values());
    }
    
    @NotNull
    public List<ICustomField> getDefinedCustomFields(@NotNull String prototypeName,
            @NotNull IContextId contextId, @Nullable Object controlValue) {
        Map<String, ICustomField> fields = getCustomFields(prototypeName,
                convertControlValue(controlValue), contextId);
        return new ArrayList<ICustomField>(fields.values());
    }
    
    /**
     * Checks the merged map, so a field defined only for one control value still counts as defined
     * here.
     */
    public boolean isCustomFieldDefined(@NotNull String featureId, @NotNull String prototypeName,
            @NotNull IContextId id) {
        return getCustomFields(prototypeName, id).containsKey(featureId);
    }

    @NotNull
    private ICustomField createDefaultCustomField(@NotNull String featureName) {
    	// create a custom field with string type as default type
        return new CustomField(featureName, TypeFactory.getInstance().getPrimitiveType(String.class), "", "", false, null); //$NON-NLS-1$
    }
    
    @NotNull
    public ICustomField getCustomField(@NotNull String featureName, @NotNull String prototypeName,
            @NotNull IContextId id) {
        // Returns custom field of a given prototype from concrete context (taken by id)
    	Map<String, ICustomField> fields = getCustomFields(prototypeName, id);
        // An undefined name falls back to a string-typed field with empty strings and no further
        // settings, so callers always get a field.
        ICustomField feature = fields.get(featureName);
        if (feature == null) {
        	feature = createDefaultCustomField(featureName);
        }
        return feature;
    }
    
    /**
     * Unlike getCustomField, this variant demands a list type: an unknown id yields a synthetic
     * string list field, while a defined non-list field raises PlatformRuntimeException.
     */
    @NotNull
    public ICustomField getListCustomField(@NotNull String featureId, @NotNull String prototypeName,
            @NotNull IContextId id) {
        Map<String, ICustomField> fields = getCustomFields(prototypeName, id);
        ICustomField feature = fields.get(featureId);
        if (feature == null) {
            TypeFactory tf = TypeFactory.getInstance();
            feature = new CustomField(featureId, tf.getListType("stringList", tf.getPrimitiveType(String.class)), "", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    false, null);
        } else {
            if (!(feature.getType() instanceof IListType)) {
                throw new PlatformRuntimeException("The " + featureId + " is not a list");
            }
        }
        return feature;
    }
    
    /**
     * Maps a control value to a prefix: a String is used as is, an IEnumOption by its id, null
     * stays null, and any other type is logged and treated as null.
     */
    @Nullable
    private String convertControlValue(@Nullable Object value) {
        String controlValue = null;
        if (value instanceof String) {
            controlValue = (String) value;
        } else if (value instanceof IEnumOption) {
            controlValue = ((IEnumOption) value).getId();
        } else if (value != null) {
            log.warn("Control value of unknown type, ignoring, value = " + value);
        }
        
        return controlValue;
    }
    
    /**
     * Yields null when the prototype has no control field; otherwise reads that field from the
     * object and converts it as convertControlValue does.
     */
    @Nullable
    private String getControlValue(@NotNull IPObject instance) {
        String protoName = instance.getPrototype().getName();
        String controlField = getControlField(protoName);
        if (controlField != null) {
            Object value = instance.getValue(controlField);
            return convertControlValue(value);
        }
        return null;
    }
    
    /**
     * Returns a fresh LinkedHashSet of the definitions read for the given prefix; a null control
     * value reads the generic definitions.
     */
    @Override
    @NotNull
    public Collection<ICustomField> getCustomFields(@NotNull String prototypeName,
            @NotNull IContextId contextId, @Nullable String controlValue) {
        Set<ICustomField> result = new LinkedHashSet<ICustomField>();
        if (controlValue == null) {
            result.addAll(getCustomFields(prototypeName, null, contextId).values());
        } else {
            result.addAll(getCustomFields(prototypeName, controlValue, contextId).values());
        }
        return result;
    }
    
    /**
     * Union of generic ids and the control value's ids, generic ones first; the LinkedHashSet
     * drops duplicates, so an id defined in both appears once.
     */
    @NotNull
    private Collection<String> getValidCustomFieldIds(@NotNull String prototypeName,
            @NotNull IContextId contextId, @Nullable String controlValue) {
        Set<String> customFieldIds = new LinkedHashSet<String>();
        customFieldIds.addAll(getCustomFields(prototypeName, null, contextId).keySet());
        if (controlValue != null) {
            customFieldIds.addAll(getCustomFields(prototypeName, controlValue, contextId).keySet());
        }
        return new ArrayList<String>(customFieldIds);
    }
    
    @Override
    @NotNull
    public Collection<String> getValidCustomFieldIds(@NotNull IPObject instance) {
        String controlValue = getControlValue(instance);
        String protoName = instance.getPrototype().getName();
        return getValidCustomFieldIds(protoName, instance.getContextId(), controlValue);
    }
    
    /**
     * Shared cache of merged per-context maps, keyed by prototype name and normalized context id.
     */
    @NotNull
    private SimpleCache fullCache = new SimpleCache("CustomFieldsFullCache", 1000); 
    
    /**
     * Merged definitions across every existing prefix, served from fullCache until the prefix
     * configuration reports a different version.
     */
    @NotNull
    protected Map<String, ICustomField> getCustomFields(@NotNull String prototypeName,
            @NotNull IContextId contextId) {
        // load all custom fields definitions, including ones from control field subtypes
        // (merging maps overwrites defs from parent with defs of subtype)
        String configId = getConfigIdIfApplicable(prototypeName, contextId);
        if (configId == null) {
            return Collections.emptyMap(); // no custom fields configuration applicable
        }
        
        // The prefix configuration both lists the existing prefixes and carries the version that
        // decides whether the cached map is stale.
        IConfig prefixesCfg = configService.getExistingPrefixes(configId, contextId);
        
        // Example key: prototype "WorkItem" with a context normalizing to "ctx" gives "WorkItem
        // ctx".
        String key = prototypeName + " " + contextId.toNormalizedString(); //$NON-NLS-1$
        VersionedConfig cachedCfg = (VersionedConfig) fullCache.get(key);
        
        if ((cachedCfg == null) || (cachedCfg.version != prefixesCfg.getVersion())) {
            @SuppressWarnings("unchecked")
            Collection<String> existingPrefixes = (Collection<String>) prefixesCfg.getData();
            
            Map<String, ICustomField> result = new HashMap<String, ICustomField>();
            
            // generic definition must go first
            result.putAll(readCustomFields(prototypeName, null, contextId));
            // Each prefix's map overwrites entries with the same id; with generic "severity" as
            // string and prefix "defect" defining "severity" as enum, the merged map holds the
            // enum.
            for (String prefix: existingPrefixes) {
                result.putAll(readCustomFields(prototypeName, prefix, contextId));
            }
            
            // The new entry is stamped with the version read at the start of this call, so a later
            // version change triggers another rebuild.
            cachedCfg = new VersionedConfig(prefixesCfg.getVersion(), result);
            fullCache.put(key, cachedCfg);
        }
        
        return cachedCfg.value;
    }
    
    /**
     * Definitions for one prefix only, as a new LinkedHashMap, so callers may change it without
     * touching configuration data.
     */
    @NotNull
    protected Map<String, ICustomField> getCustomFields(@NotNull String prototypeName,
            @Nullable String type, @NotNull IContextId contextId) {
        
        return new LinkedHashMap<String, ICustomField>(readCustomFields(prototypeName, type, contextId));
    }
    
    @SuppressWarnings("unchecked")
    @NotNull
    private Map<String, ICustomField> readCustomFields(@NotNull String prototypeName,
            @Nullable String prefix, @NotNull IContextId contextId) {
        
        String configId = getConfigIdIfApplicable(prototypeName, contextId);
        
        if (configId == null) {
            return Collections.emptyMap(); // no custom fields configuration applicable
        }
        
        // A null prefix requests the generic definitions; a control value requests that subtype's
        // definitions.
        IConfig readCfg = configService.getReadConfiguration(configId, prefix, contextId);
        
        // Logging is limited to test runs with debug enabled; the key is built only then.
        if (CydeviaProperties.RUNNING_FROM_TESTS && log.isDebugEnabled()) {
            String key = prototypeName + " " + prefix + " " + contextId.toNormalizedString(); //$NON-NLS-1$
            log.debug("read configuration for " + key + ": " + readCfg);
        }
        
        CustomFieldsConfiguration data = (CustomFieldsConfiguration) readCfg.getData();
        
        // Configuration without data counts as no definitions, giving an empty map rather than
        // null.
        return data != null ? data.getCustomFieldsMap() : Collections.EMPTY_MAP;
    }
    
    /**
     * Derives prototype, context and control value from the object itself and delegates to the
     * four-argument getCustomField.
     */
    @NotNull
    @Override
    public ICustomField getCustomField(@NotNull IPObject instance, @NotNull String featureId) {
        String controlValue = getControlValue(instance);
        String protoName = instance.getPrototype().getName();
        
        return getCustomField(featureId, protoName, instance.getContextId(), controlValue);
    }
    
    @Nullable
    @Override
    public String getControlField(@NotNull String prototypeName) {
        return proto2controlField.get(prototypeName);
    }
    
    /**
     * Lookup order is the control value's definitions, then the generic ones, then a default
     * string field; unlike the three-argument overload it ignores prefixes other than the given
     * control value.
     */
    @NotNull
    @Override
    public ICustomField getCustomField(@NotNull String featureId, @NotNull String prototypeName,
            @NotNull IContextId id, @Nullable Object controlValue) {
        Map<String, ICustomField> fields = getCustomFields(prototypeName, convertControlValue(controlValue), id);
        ICustomField feature = fields.get(featureId);
        if (feature == null) {
            // fall back to the generic definition
            fields = getCustomFields(prototypeName, null, id);
            feature = fields.get(featureId);
        }
        
        if (feature == null) {
            feature = createDefaultCustomField(featureId);
        }
        return feature;
    }
    
    /**
     * Definition is judged by the union of generic and control-value ids, then resolved with the
     * same fallback order as getCustomField; undefined ids yield a synthetic string list field.
     */
    @NotNull
    public ICustomField getListCustomField(@NotNull String featureId, @NotNull String prototypeName,
            @NotNull IContextId id, @Nullable Object controlValue) {
        if (isCustomFieldDefined(featureId, prototypeName, id, controlValue)) {
            ICustomField feature = getCustomField(featureId, prototypeName, id, controlValue);
            if (!(feature.getType() instanceof IListType)) {
                throw new PlatformRuntimeException("The " + featureId + " is not a list");
            }
            return feature;
        }
        TypeFactory tf = TypeFactory.getInstance();
        return new CustomField(featureId, tf.getListType("stringList", tf.getPrimitiveType(String.class)), "", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                false, null);
    }
    
    /**
     * With a null or unsupported control value only the generic ids are consulted.
     */
    @Override
    public boolean isCustomFieldDefined(@NotNull String featureId, @NotNull String prototypeName,
            @NotNull IContextId contextId, @Nullable Object controlValue) {
        Collection<String> validIds = getValidCustomFieldIds(prototypeName, contextId, convertControlValue(controlValue));
        return validIds.contains(featureId);
    }
    
    /**
     * Builds a new list each call: default types, then prototype-specific ones, then contributed
     * types whose prototype matches; for "WorkItem" that is twelve defaults plus two specific plus
     * any contributed.
     */
    @NotNull
    @Override
    public List<ICustomFieldType> getCustomFieldTypesFor(@NotNull String prototypeName) {
        List<ICustomFieldType> types = new ArrayList<ICustomFieldType>();
        types.addAll(DEFAULT_TYPES);
        
        if (SPECIFIC_TYPES.get(prototypeName) != null) {
            types.addAll(SPECIFIC_TYPES.get(prototypeName));
        }
        
        types.addAll(filterContributedTypes(prototypeName));
        
        return types;
    }
    
    /**
     * Matches contributed types by exact prototype name; iteration order of the backing HashSet,
     * and so of the result, is not defined.
     */
    @NotNull
    private List<ICustomFieldType> filterContributedTypes(@NotNull String prototypeName) {
        List<ICustomFieldType> filtered = new ArrayList<ICustomFieldType>();
        
        for (ICustomFieldType cft : externalCustomFieldTypes) {
            if (prototypeName.equals(cft.getPrototype())) {
                filtered.add(cft);
            }
        }
        
        return filtered;
    }
}
