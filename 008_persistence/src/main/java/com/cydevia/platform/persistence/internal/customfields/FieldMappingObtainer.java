/*
 * Finds the enumeration mapping configured under a given id for the current context. It binds that
 * mapping to the enumeration of the field's enum type, or of the item type when the field is a
 * list. It returns null when no mappings are configured, when the id is null or unknown, or when
 * the type is neither an enum nor a list of enums.
 */
package com.cydevia.platform.persistence.internal.customfields;

import com.cydevia.platform.persistence.internal.EnumerationMapping;
import com.cydevia.platform.persistence.internal.EnumerationMappings;
import com.cydevia.subterra.base.data.model.CustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IRelationMapping;
import com.cydevia.subterra.base.data.model.IType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * class which can return a enumeration mapping
 *
 */
public class FieldMappingObtainer implements CustomField.IFieldMappingObtainer {

  @NotNull
  private final CustomFieldsDataHandler.ConfigurationContext context;

  public FieldMappingObtainer(@NotNull CustomFieldsDataHandler.ConfigurationContext context) {
    this.context = context;
  }

  @Override
  @Nullable
  public IRelationMapping obtainFieldMapping(@NotNull IType type, @Nullable String mappingId) {
    // The mappings are fetched from the config service for the context id on every call.
    EnumerationMappings mappings = EnumerationMappings.getConfiguration(this.context.getContextId(),
        this.context.getConfigService());
    if (mappings == null || mappingId == null) {
      return null;
    }
    EnumerationMapping mapping = mappings.getMapping(mappingId);
    if (mapping == null) {
      return null;
    }
    IEnumType enumType = null;
    if (type instanceof IEnumType) {
      enumType = (IEnumType)type;
    } else if (type instanceof IListType) {
      IType itemType = ((IListType)type).getItemType();
      if (itemType instanceof IEnumType) {
        enumType = (IEnumType)itemType;
      }
    }
    if (enumType == null) {
      return null;
    }
    // The mapping returned by the configuration is bound in place to the enumeration and the
    // control value, and is then returned.
    mapping.setEnumeration(this.context.getFactoriesProvider().getEnumeration(enumType, this.context.getContextId()),
        this.context.getControlValue());
    return mapping;
  }

}
