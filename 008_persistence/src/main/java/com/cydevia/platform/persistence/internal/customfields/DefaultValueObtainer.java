/*
 * Turns the string form of a custom field's default value into a typed value for the field's type.
 * The public method dispatches on the type. Primitive types go to a private parser chosen by the
 * type's class name. List types recurse on their item type. Enum types are wrapped as an option of
 * the enumeration that the shared configuration context resolves. Null input, unhandled types and
 * parse failures all yield null, and parse failures are also logged with the context's prototype,
 * control value and context name.
 */
package com.cydevia.platform.persistence.internal.customfields;

import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.model.CustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Class which can obtain default value for any types and type subtypes
 */
public class DefaultValueObtainer implements CustomField.IDefaultValueObtainer {
  @NotNull
  private static final Logger log = org.apache.log4j.Logger.getLogger(DefaultValueObtainer.class);
  /**
   * Shared configuration context. It supplies the enumeration factories, the context id and the
   * control value used to wrap enum options, and the prototype named in error logs.
   */
  @NotNull
  private final CustomFieldsDataHandler.ConfigurationContext context;

  public DefaultValueObtainer(@NotNull CustomFieldsDataHandler.ConfigurationContext context) {
    this.context = context;
  }

  @Override
  public Object obtainDefaultValue(String stringValue, IType type) {
    if (stringValue != null) {
      if (type instanceof IPrimitiveType) {
        // String, Integer,
        return obtainDefaultValue(stringValue, (IPrimitiveType)type);
      }
      // A list's default is the default of its item type, so the result is a single item rather
      // than a list. For a list of lists, the call recurses again down to the innermost item type.
      if (type instanceof IListType) {
        IType itemType = ((IListType)type).getItemType();
        return this.obtainDefaultValue(stringValue, itemType);
      }
      if (type instanceof IEnumType) {
        // options
        IEnumeration enumeration = this.context.getFactoriesProvider().getEnumeration(
            (IEnumType)type, this.context.getContextId());
        // The raw string is handed to the enumeration, together with the context's control value,
        // to build the option.
        return enumeration.wrapOption(stringValue, this.context.getControlValue());
      }
    }
    return null; // IPropertyValue, IStructureType
  }

  @Nullable
  private Object obtainDefaultValue(@Nullable String stringValue, @NotNull IPrimitiveType type) {
    if (stringValue == null) {
      return null;
    }
    // Every exception from the parsers below is caught in one place and turned into a logged null.
    // Examples are a NumberFormatException for "12a" on an Integer type or a ParseException for a
    // date that does not match the pattern.
    try {
      String typeName = type.getTypeName();
      if (String.class.getName().equals(typeName)) {
        return stringValue;
      }
      if (Integer.class.getName().equals(typeName)) {
        return Integer.valueOf(stringValue);
      }
      if (Boolean.class.getName().equals(typeName)) {
        // Boolean.valueOf never throws: "TRUE" in any letter case gives true, and any other text,
        // such as "yes", gives false.
        return Boolean.valueOf(stringValue);
      }
      if (Float.class.getName().equals(typeName)) {
        return Float.valueOf(stringValue);
      }
      if (Date.class.getName().equals(typeName)) {
        // The text must end with a time zone offset after the milliseconds. A new format object is
        // built on each call rather than kept in a field.
        DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
        return dateTimeFormat.parse(stringValue);
      }
      if (DateOnly.class.getName().equals(typeName)) {
        return DateOnly.parse(stringValue);
      }
      if (DurationTime.class.getName().equals(typeName)) {
        return DurationTime.fromString(stringValue);
      }
      if (TimeOnly.class.getName().equals(typeName)) {
        return TimeOnly.parse(stringValue);
      }
      if (Currency.class.getName().equals(typeName)) {
        return Currency.parse(stringValue);
      }
      if (Text.class.getName().equals(typeName)) {
        return Text.plain(stringValue);
      }
    } catch (Exception e) {
      String typeString = new StringBuilder().append(this.context.getPrototype()).append("/").append(
          this.context.getControlValue()).toString();
      log.error(new StringBuilder("Unable parse the default value '").append(stringValue).append(
          "' for type ").append(typeString).append(" in project ").append(
          this.context.getContextId().getContextName()).toString(), e);
      return null;
    }
    // return null for primitive unknown types and unknown subtypes of List<>
    return null;
  }
}
