package com.cydevia.core.util;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Reflection helpers over class hierarchies.
 */
public final class ClassUtilities
{
    private ClassUtilities()
    {
    }

    /**
     * Returns every interface the class implements, each once, in declaration order. With
     * includeSuperclasses the interfaces of all superclasses are added too.
     */
    @NotNull
    public static Class[] createInterfacesList(@NotNull Class<?> clazz, boolean includeSuperclasses)
    {
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        for (Class<?> c = clazz; c != null; c = includeSuperclasses ? c.getSuperclass() : null)
        {
            for (Class<?> i : c.getInterfaces())
            {
                interfaces.add(i);
            }
        }
        return interfaces.toArray(new Class[interfaces.size()]);
    }
}
