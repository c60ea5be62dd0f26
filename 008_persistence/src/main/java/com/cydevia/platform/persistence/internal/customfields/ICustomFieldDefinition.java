/*
 * Read access to one custom field definition. Its string attributes may be null, while multi and
 * required are plain flags.
 */
package com.cydevia.platform.persistence.internal.customfields;

import org.jetbrains.annotations.Nullable;

public interface ICustomFieldDefinition {
  @Nullable
  String getId();

  @Nullable
  String getName();

  @Nullable
  String getDescription();

  @Nullable
  String getType();

  boolean isMulti();

  @Nullable
  String getDefaultValue();

  boolean isRequired();

  @Nullable
  String getDependsOn();

  @Nullable
  String getMapping();

}
