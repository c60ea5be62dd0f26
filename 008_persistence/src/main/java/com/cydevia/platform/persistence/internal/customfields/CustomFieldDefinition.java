/*
 * Plain mutable holder for the settings of one custom field: id, name, description, type, default
 * value, dependency, mapping and two flags. Every setter stores its argument as given and returns
 * the same instance, so calls can be chained. Nothing is validated or converted here.
 */
package com.cydevia.platform.persistence.internal.customfields;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomFieldDefinition implements ICustomFieldDefinition {

    /**
     * All string fields stay null until their setter is called with a value.
     */
    @Nullable
    private String id;
    @Nullable
    private String name;
    @Nullable
    private String description;
    /**
     * Kept as raw text; no type lookup happens in this class.
     */
    @Nullable
    private String type;
    /**
     * The boolean flags default to false when never set.
     */
    private boolean multi;
    /**
     * Stored as text and not converted to the field's type.
     */
    @Nullable
    private String defaultValue;
    private boolean required;
    /**
     * Stored as given; nothing here checks that it refers to an existing field.
     */
    @Nullable
    private String dependsOn;
    @Nullable
    private String mapping;

    @Nullable
    @Override
    public String getId() {
        return this.id;
    }

    @Nullable
    @Override
    public String getName() {
        return this.name;
    }

    @Nullable
    @Override
    public String getDescription() {
        return this.description;
    }

    @Nullable
    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public boolean isMulti() {
        return this.multi;
    }

    @Nullable
    @Override
    public String getDefaultValue() {
        return this.defaultValue;
    }

    @Override
    public boolean isRequired() {
        return this.required;
    }

    @Nullable
    @Override
    public String getDependsOn() {
        return this.dependsOn;
    }

    @Override
    public String getMapping() {
        return this.mapping;
    }

    /**
     * Each setter overwrites the previous value, null included, and returns this, as in new
     * CustomFieldDefinition().setId(id).setRequired(true).
     */
    @NotNull
    public CustomFieldDefinition setId(@Nullable String id) {
        this.id = id;
        return this;
    }

    @NotNull
    public CustomFieldDefinition setName(@Nullable String name) {
        this.name = name;
        return this;
    }

    @NotNull
    public CustomFieldDefinition setDescription(@Nullable String description) {
        this.description = description;
        return this;
    }

    @NotNull
    public CustomFieldDefinition setType(@Nullable String type) {
        this.type = type;
        return this;
    }

    @NotNull
    public CustomFieldDefinition setMulti(boolean multi) {
        this.multi = multi;
        return this;
    }

    @NotNull
    public CustomFieldDefinition setDefaultValue(@Nullable String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    @NotNull
    public CustomFieldDefinition setRequired(boolean required) {
        this.required = required;
        return this;
    }

    @NotNull
    public CustomFieldDefinition setDependsOn(@Nullable String dependsOn) {
        this.dependsOn = dependsOn;
        return this;
    }

    @NotNull
    public CustomFieldDefinition setMapping(@Nullable String mapping) {
        this.mapping = mapping;
        return this;
    }
}
