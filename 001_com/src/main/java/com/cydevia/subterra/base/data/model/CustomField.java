package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.data.object.TypeMaper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * Custom field definition, usually read from a "field" element of a custom fields configuration.
 */
public class CustomField implements ICustomField
{
    private static final long serialVersionUID = 1L;

    /**
     * Turns the text of a "default" attribute into a value of the field's type.
     */
    public interface IDefaultValueObtainer
    {
        @Nullable
        Object obtainDefaultValue(@Nullable String stringValue, @NotNull IType type);
    }

    /**
     * Finds the relation mapping named by a "mapping" attribute for a field of the given type.
     */
    public interface IFieldMappingObtainer
    {
        @Nullable
        IRelationMapping obtainFieldMapping(@NotNull IType type, @Nullable String mappingId);
    }

    /**
     * Suffix of the list type id given to a field with multi="true": "string" becomes
     * "stringList".
     */
    private static final String LIST_TYPE_SUFFIX = "List";

    @NotNull
    private final String id;
    private final IType type;
    @Nullable
    private final String name;
    @Nullable
    private final String description;
    private final boolean required;
    @Nullable
    private final Object defaultValue;
    @Nullable
    private String dependsOn;
    @Nullable
    private transient IRelationMapping mapping;
    @NotNull
    private final Set<String> dependingFields = new LinkedHashSet<>();
    private boolean conflicted;

    public CustomField(@NotNull String id, IType type, @Nullable String name, @Nullable String description, boolean required,
            @Nullable Object defaultValue)
    {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.required = required;
        this.defaultValue = defaultValue;
    }

    /**
     * Reads a field element; the type comes from its "type" attribute.
     */
    @NotNull
    public static CustomField parseField(@NotNull Element element, @NotNull IDefaultValueObtainer defaultValueObtainer,
            @NotNull IFieldMappingObtainer fieldMappingObtainer, @NotNull String keyInfo)
    {
        String typeId = getAttribute(element, "type");
        IType type = typeId == null ? null : TypeMaper.getInstance().getType(typeId);
        return parseField(element, defaultValueObtainer, fieldMappingObtainer, keyInfo, type, typeId);
    }

    /**
     * Reads a field element of the given (already resolved) item type.
     */
    @NotNull
    public static CustomField parseField(@NotNull Element element, @NotNull IDefaultValueObtainer defaultValueObtainer,
            @NotNull IFieldMappingObtainer fieldMappingObtainer, @NotNull String keyInfo, @Nullable IType type)
    {
        return parseField(element, defaultValueObtainer, fieldMappingObtainer, keyInfo, type, getAttribute(element, "type"));
    }

    /**
     * A field without id or with an unknown type is rejected with IllegalArgumentException. With
     * multi="true" the type becomes the list of that type, registered as typeId + "List".
     */
    @NotNull
    private static CustomField parseField(@NotNull Element element, @NotNull IDefaultValueObtainer defaultValueObtainer,
            @NotNull IFieldMappingObtainer fieldMappingObtainer, @NotNull String keyInfo, @Nullable IType type,
            @Nullable String typeId)
    {
        String id = getAttribute(element, "id");
        if (id == null)
        {
            throw new IllegalArgumentException("For '" + keyInfo + "' there is a field without id");
        }
        if (type == null)
        {
            throw new IllegalArgumentException("For '" + keyInfo + "' the field '" + id + "' has unknown type '" + typeId + "'");
        }
        if (Boolean.parseBoolean(getAttribute(element, "multi")))
        {
            type = TypeFactory.getInstance().getListType(typeId + LIST_TYPE_SUFFIX, type);
        }
        Object defaultValue = defaultValueObtainer.obtainDefaultValue(getAttribute(element, "default"), type);
        CustomField field = new CustomField(id, type, getAttribute(element, "name"), getAttribute(element, "description"),
                Boolean.parseBoolean(getAttribute(element, "required")), defaultValue);
        field.dependsOn = getAttribute(element, "dependsOn");
        field.mapping = fieldMappingObtainer.obtainFieldMapping(type, getAttribute(element, "mapping"));
        return field;
    }

    /**
     * DOM gives "" for a missing attribute; this gives null.
     */
    @Nullable
    private static String getAttribute(@NotNull Element element, @NotNull String name)
    {
        String value = element.getAttribute(name);
        return value.length() == 0 ? null : value;
    }

    @Override
    @NotNull
    public String getId()
    {
        return id;
    }

    @Override
    @Nullable
    public String getName()
    {
        return name;
    }

    @Nullable
    public String getDescription()
    {
        return description;
    }

    @Override
    public IType getType()
    {
        return type;
    }

    public boolean isRequired()
    {
        return required;
    }

    @Override
    @Nullable
    public Object getDefaultValue()
    {
        return defaultValue;
    }

    @Override
    @Nullable
    public String getDependsOn()
    {
        return dependsOn;
    }

    /**
     * The relation mapping named by the field's "mapping" attribute, or null.
     */
    @Nullable
    public IRelationMapping getMapping()
    {
        return mapping;
    }

    /**
     * Records a field whose "dependsOn" names this field.
     */
    public void addDependingField(@NotNull String fieldId)
    {
        dependingFields.add(fieldId);
    }

    @NotNull
    public Set<String> getDependingFields()
    {
        return Collections.unmodifiableSet(dependingFields);
    }

    /**
     * A copy marked as conflicting with a key of the prototype itself.
     */
    @NotNull
    public CustomField asConflicted()
    {
        CustomField copy = new CustomField(id, type, name, description, required, defaultValue);
        copy.dependsOn = dependsOn;
        copy.mapping = mapping;
        copy.dependingFields.addAll(dependingFields);
        copy.conflicted = true;
        return copy;
    }

    public boolean isConflicted()
    {
        return conflicted;
    }

    @Override
    public String toString()
    {
        return "CustomField[" + id + ", " + type + "]";
    }
}
