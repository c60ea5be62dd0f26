/*
 * Read-only result of parsing one custom fields file: the list of field definitions and the map of
 * parsed custom fields by id.
 */
package com.cydevia.platform.persistence.internal.customfields;

import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomFieldsConfiguration {

    @NotNull
    private List<ICustomFieldDefinition> definitions;
    @NotNull
    private Map<String, ICustomField> customFieldsMap;

    /**
     * Package-private, so only classes in this package, such as the parser, create it.
     */
    CustomFieldsConfiguration(@NotNull List<ICustomFieldDefinition> definitions,
                              @Nullable Map<String, ICustomField> customFieldsMap) {
        // Both collections are wrapped in unmodifiable views, not copied, so the getters return
        // read-only collections that keep the order of the supplied ones.
        this.customFieldsMap = Collections.unmodifiableMap(customFieldsMap);
        this.definitions = Collections.unmodifiableList(definitions);
    }

    @NotNull
    public List<ICustomFieldDefinition> getCustomFieldDefinitions() {
        return this.definitions;
    }

    @NotNull
    public Map<String, ICustomField> getCustomFieldsMap() {
        return this.customFieldsMap;
    }
}
