/*
 * Resolves custom-field type ids to IType instances through TypeFactory. Fixed ids come from a
 * table built once in the private constructor, while "enum:" and "struct:" ids are passed on to
 * TypeFactory by the name after the prefix. Everything is reached through the single instance
 * returned by getInstance.
 */
package com.cydevia.subterra.base.data.object;

import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps the type ids of custom field definitions ("string", "text/html", "enum:severity",
 * "struct:TestSteps", ...) to types.
 */
public final class TypeMaper
{
    /**
     * Built when the class is initialized, so TypeFactory.getInstance must already work at that
     * point.
     */
    private static final TypeMaper INSTANCE = new TypeMaper();

    private static final String ENUM_PREFIX = "enum:";
    private static final String STRUCT_PREFIX = "struct:";

    /**
     * Filled only in the constructor and only read afterwards.
     */
    private final Map<String, IType> primitives = new HashMap<>();

    private TypeMaper()
    {
        TypeFactory tf = TypeFactory.getInstance();
        primitives.put("string", tf.getPrimitiveType(String.class));
        // The two Text entries differ only in the second argument, giving plain and HTML variants
        // of the same class.
        primitives.put("text", tf.getPrimitiveType(Text.class.getName(), "plain"));
        primitives.put("text/html", tf.getPrimitiveType(Text.class.getName(), "html"));
        primitives.put("integer", tf.getPrimitiveType(Integer.class));
        primitives.put("float", tf.getPrimitiveType(Float.class));
        primitives.put("currency", tf.getPrimitiveType(Currency.class));
        primitives.put("time", tf.getPrimitiveType(TimeOnly.class));
        primitives.put("date", tf.getPrimitiveType(DateOnly.class));
        primitives.put("date-time", tf.getPrimitiveType(Date.class));
        primitives.put("duration", tf.getPrimitiveType(DurationTime.class));
        primitives.put("boolean", tf.getPrimitiveType(Boolean.class));
    }

    @NotNull
    public static TypeMaper getInstance()
    {
        return INSTANCE;
    }

    /**
     * "enum:" ids give the enumeration type and "struct:" ids the registered struct type; null
     * for an unknown id or an unregistered struct.
     */
    @Nullable
    public IType getType(@NotNull String typeId)
    {
        if (typeId.startsWith(ENUM_PREFIX))
        {
            // Example: "enum:severity" asks TypeFactory for the enumeration "severity"; the
            // prefixes are checked before the fixed table.
            return TypeFactory.getInstance().getEnumType(typeId.substring(ENUM_PREFIX.length()));
        }
        if (typeId.startsWith(STRUCT_PREFIX))
        {
            return TypeFactory.getInstance().getStructType(typeId.substring(STRUCT_PREFIX.length()));
        }
        // Lookup is exact and case-sensitive: "date-time" gives the Date type, while "Date" or any
        // other unlisted id gives null.
        return primitives.get(typeId);
    }
}
