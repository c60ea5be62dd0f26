package com.cydevia.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Null checks, comparisons and reflective access to fields and methods, including private and
 * inherited ones.
 */
public final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    /**
     * Returns the value, failing with NullPointerException when it is null.
     */
    @NotNull
    public static <T> T notNull(@Nullable T value)
    {
        if (value == null)
        {
            throw new NullPointerException("Unexpected null value");
        }
        return value;
    }

    /**
     * True for null and for "".
     */
    public static boolean emptyString(@Nullable String s)
    {
        return s == null || s.isEmpty();
    }

    /**
     * Equality where two nulls are equal and null equals nothing else.
     */
    public static boolean equalsWithNull(@Nullable Object o1, @Nullable Object o2)
    {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Reads the named field of the object, searching its class and then the superclasses, so
     * private and inherited fields are found.
     */
    @Nullable
    public static Object getValue(@NotNull Object object, @NotNull String fieldName)
    {
        try
        {
            return findField(object.getClass(), fieldName).get(object);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the named field of the object, found as in {@link #getValue(Object, String)}.
     */
    public static void setValue(@NotNull Object object, @NotNull String fieldName, @Nullable Object value)
    {
        try
        {
            findField(object.getClass(), fieldName).set(object, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls the named method on target, looking for it from clazz up through its superclasses by
     * name and number of arguments, private methods included. An exception thrown by the method
     * itself is rethrown, wrapped in a RuntimeException when it is checked.
     */
    @Nullable
    public static Object invokeMethod(@NotNull Class<?> clazz, @Nullable Object target, @NotNull String methodName, Object... args)
    {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
        {
            for (Method method : c.getDeclaredMethods())
            {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length)
                {
                    method.setAccessible(true);
                    try
                    {
                        return method.invoke(target, args);
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new IllegalStateException(e);
                    }
                    catch (InvocationTargetException e)
                    {
                        Throwable cause = e.getCause();
                        ThrowableUtils.rethrowAsUnchecked(cause, new RuntimeException(cause));
                        throw new ThrowableUtils.UnreachableStatementError();
                    }
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " with " + args.length + " arguments in " + clazz.getName());
    }

    @NotNull
    private static Field findField(@NotNull Class<?> clazz, @NotNull String fieldName)
    {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
        {
            try
            {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + clazz.getName());
    }
}
