/*
 * Turns a parsed custom fields XML document into a CustomFieldsConfiguration. parse finds the
 * fields element and walks its field children twice. The first pass copies the attributes into
 * CustomFieldDefinition objects. The second builds ICustomField objects through
 * CustomField.parseField, keyed by id in document order, links each field to the fields depending
 * on it, and marks fields whose ids clash with the prototype's own data types. The
 * ConfigurationContext from the data handler supplies the prototype name, file prefix, context id,
 * external field types and services these steps need.
 */
package com.cydevia.platform.persistence.internal.customfields;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.persistence.ICustomFieldType;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.subterra.base.data.model.CustomField;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.DataObjectUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class CustomFieldsConfigurationParser {
    @NotNull
    private static final Logger log = Logger.getLogger(CustomFieldsConfigurationParser.class);
    @NotNull
    private static final String TAG_FIELDS = "fields";
    @NotNull
    private static final String TAG_FIELD = "field";
    @NotNull
    private static final String ATTR_ID = "id";
    @NotNull
    private static final String ATTR_NAME = "name";
    @NotNull
    private static final String ATTR_DESCRIPTION = "description";
    @NotNull
    private static final String ATTR_MAPPING = "mapping";
    @NotNull
    private static final String ATTR_DEPENDS_ON = "dependsOn";
    @NotNull
    private static final String ATTR_TYPE = "type";
    @NotNull
    private static final String ATTR_MULTI = "multi";
    @NotNull
    private static final String ATTR_REQUIRED = "required";
    @NotNull
    private static final String ATTR_DEFAULT = "default";
    @NotNull
    private Document document;
    @NotNull
    private CustomFieldsDataHandler.ConfigurationContext context;

    public CustomFieldsConfigurationParser(@NotNull Document document, @NotNull CustomFieldsDataHandler.ConfigurationContext context) {
        this.document = document;
        this.context = context;
    }

    @NotNull
    public CustomFieldsConfiguration parse() {
        // Both passes accept a null element and then produce empty results.
        Element fieldsElement = DOMHelper.getContainedElement(this.document, "fields");
        return new CustomFieldsConfiguration(this.parseDefinitions(fieldsElement), this.parseCustomFieldsMap(fieldsElement));
    }

    @NotNull
    private List<ICustomFieldDefinition> parseDefinitions(@Nullable Element fieldsElement) {
        List<ICustomFieldDefinition> definitions = new ArrayList();
        if (fieldsElement != null) {
            List<Element> fieldElements = DOMHelper.getContainedElements(fieldsElement, "field");
            for (Element fieldElement : fieldElements) {
                definitions.add(this.parseDefinition(fieldElement));
            }
        }

        return definitions;
    }

    @NotNull
    private CustomFieldDefinition parseDefinition(@NotNull Element fieldElement) {
        CustomFieldDefinition definition = new CustomFieldDefinition();
        Map<String, String> attributes = DOMHelper.getAttributes(fieldElement);
        definition.setId(attributes.get("id"));
        definition.setName(attributes.get("name"));
        definition.setDescription(attributes.get("description"));
        definition.setType(attributes.get("type"));
        // Boolean.valueOf gives true only for the text true in any letter case, so a missing
        // attribute or a value like yes yields false.
        definition.setMulti(Boolean.valueOf(attributes.get("multi")));
        definition.setDefaultValue(attributes.get("default"));
        definition.setRequired(Boolean.valueOf(attributes.get("required")));
        definition.setDependsOn(attributes.get("dependsOn"));
        definition.setMapping(attributes.get("mapping"));
        return definition;
    }

    @NotNull
    private Map<String, ICustomField> parseCustomFieldsMap(@Nullable Element fieldsElement) {
        // LinkedHashMap keeps the fields in document order.
        LinkedHashMap<String, ICustomField> customFieldsMap = new LinkedHashMap();
        if (fieldsElement != null) {
            CustomField.IDefaultValueObtainer defaultValueObtainer = new DefaultValueObtainer(this.context);
            CustomField.IFieldMappingObtainer fieldMappingObtainer = new FieldMappingObtainer(this.context);
            List<Element> fieldElements = DOMHelper.getContainedElements(fieldsElement, "field");
            // Used in log messages and passed to parseField. A file name without a prefix puts the
            // word null in the middle, since concatenating a null control value gives that text.
            String keyInfo = this.context.getPrototype() + " " + this.context.getControlValue() + " " + this.context.getContextId().toNormalizedString();

            for (Element fieldElement : fieldElements) {
                try {
                    ICustomField field;
                    // DOM getAttribute returns an empty string for a missing attribute, so a field
                    // without a type takes the plain branch.
                    if (fieldElement.getAttribute("type").startsWith("custom:")) {
                        // The full attribute, prefix included, is matched against the external
                        // type ids; when nothing matches, null is passed as the type.
                        ICustomFieldType cft = this.findCustomType(fieldElement.getAttribute("type"));
                        field = CustomField.parseField(fieldElement, defaultValueObtainer, fieldMappingObtainer, keyInfo, cft == null ? null : cft.getType());
                    } else {
                        field = CustomField.parseField(fieldElement, defaultValueObtainer, fieldMappingObtainer, keyInfo);
                    }

                    // put replaces the earlier entry, so the last field with a given id wins and
                    // the clash is only logged.
                    if (customFieldsMap.put(field.getId(), field) != null) {
                        log.error("For '" + keyInfo + "' there are duplicate fields with id '" + field.getId() + "'");
                    }
                } catch (RuntimeException e) {
                    // A field that fails to parse is logged and skipped, so the remaining fields
                    // are still read.
                    log.error(e.getLocalizedMessage(), e);
                }
            }

            // link each field to the fields that depend on it
            for (String fieldId : customFieldsMap.keySet()) {
                // Only targets present in the map are linked, so a dependsOn naming an unknown or
                // skipped id is ignored. For B depending on A, A receives B's id. The cast relies
                // on parseField returning CustomField instances.
                ICustomField field = customFieldsMap.get(fieldId);
                if (field.getDependsOn() != null) {
                    ICustomField dependsOnField = customFieldsMap.get(field.getDependsOn());
                    if (dependsOnField != null) {
                        ((CustomField)dependsOnField).addDependingField(field.getId());
                    }
                }
            }
        }

        // Runs even when there is no fields element, so the prototype service is consulted in
        // every case.
        this.handleConflictingCustomFields(customFieldsMap);
        return customFieldsMap;
    }

    @Nullable
    private ICustomFieldType findCustomType(@NotNull String typeId) {
        // Linear scan that returns the first external type whose id equals the whole type
        // attribute, or null once the set is exhausted; hasNext is checked before each next.
        Iterator iterator = this.context.getExternalCustomFieldTypes().iterator();

        ICustomFieldType type;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            type = (ICustomFieldType)iterator.next();
        } while(!typeId.equals(type.getTypeId()));

        return type;
    }

    /* Marks custom fields whose ids clash with the prototype's own fields as conflicted */
    private void handleConflictingCustomFields(@NotNull Map<String, ICustomField> customFieldsMap) {
        // Needs the prototype service and object resolver from the context to get the prototype's
        // own data types keyed by id.
        IPrototypeService prototypeService = this.context.getPrototypeService();
        IDataPrototype prototype = prototypeService.getDataPrototype(this.context.getPrototype());
        Map types = DataObjectUtils.getDataTypes(prototype, this.context.getObjectResolver(), prototypeService);
        // Copying the key set keeps retainAll from changing the types map; what remains are ids
        // used both by the prototype and by a custom field.
        Set<String> conflicting = new HashSet(types.keySet());
        conflicting.retainAll(customFieldsMap.keySet());
        Iterator iterator = conflicting.iterator();

        while(iterator.hasNext()) {
            String fieldId = (String)iterator.next();
            // Removing and re-inserting moves the entry to the end of the LinkedHashMap: for
            // fields a, b, c with b conflicting, the order becomes a, c, b.
            CustomField cf = (CustomField) customFieldsMap.remove(fieldId);
            customFieldsMap.put(fieldId, cf.asConflicted());
        }

    }
}
