package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;

import java.lang.reflect.Constructor;

/**
 * A job parameter that is of a simple type and can be converted to the type by the constructor
 * that takes a single {@link String} argument.
 */
public class SimpleJobParameter extends AbstractJobParameter {

    public SimpleJobParameter(IJobDescriptor.IJobParameterGroup parentGroup, String id, String name,
            IJobDescriptor.IJobParameterType parameterType) {
        super(parentGroup, id, name, parameterType);
    }

    /**
     * Converts value to the parameter's value type.
     */
    @Override
    public Object convertValue(Object value) {
        return convertSimpleValue(getType(), value);
    }

    @SuppressWarnings("unchecked")
    public static Object convertSimpleValue(IJobDescriptor.IJobParameterType parameterType,
            Object value) {
        if (value == null)
            return null;
        Class<?> valueType = parameterType.getTypeClass();
        // Values already of the target type or a subtype pass through unchanged; only other values
        // are converted through their string form.
        if (valueType.isAssignableFrom(value.getClass()))
            return value;

        String stringValue = String.valueOf(value);
        if (String.class.equals(valueType))
            return stringValue;

        try {
            // Enums have no public String constructor, so the constant is looked up by name, and a
            // name matching no constant fails like any other conversion.
            if (valueType.isEnum())
                return valueType.getMethod("valueOf", String.class).invoke(null,
                        stringValue);
            return ((Constructor<Object>) valueType
                    .getConstructor(String.class)).newInstance(stringValue);
        } catch (Exception e) {
            // Every reflection failure, including a missing String constructor or one that throws,
            // surfaces as IllegalArgumentException carrying the original cause.
            throw (IllegalArgumentException) new IllegalArgumentException("Unable to convert from "
                    + value + " to class " + valueType).initCause(e);
        }
    }

}
