package com.cydevia.cluster.rpc;

import com.cydevia.cluster.info.ClusterNode;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calls a method by name on the object that an accessor finds on a node. Only this node is
 * served: the call runs here, on the caller's thread.
 */
public class RPC
{
    @NotNull
    private final ClusterNode thisNode;

    @NotNull
    private final IAccessor<?> accessor;

    public RPC(@NotNull ClusterNode thisNode, @NotNull IAccessor<?> accessor)
    {
        this.thisNode = thisNode;
        this.accessor = accessor;
    }

    /**
     * Runs the public method of that name whose parameters accept the arguments (null means none)
     * and returns its result. An unchecked exception of the method is thrown as it is, a checked
     * one wrapped in a RuntimeException.
     */
    @Nullable
    public Object invoke(@NotNull ClusterNode node, @NotNull String methodName, @Nullable Object[] args)
    {
        if (!thisNode.equals(node))
        {
            throw new IllegalArgumentException("Cannot call " + methodName + " on node " + node + ": only node " + thisNode + " is known");
        }
        Object[] arguments = args != null ? args : new Object[0];
        Object instance = accessor.getInstance();
        Method method = findMethod(instance.getClass(), methodName, arguments);
        try
        {
            return method.invoke(instance, arguments);
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error)
            {
                throw (Error) cause;
            }
            throw new RuntimeException("Call of " + methodName + " on node " + node + " failed", cause);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException("Cannot call " + methodName + " on " + instance.getClass().getName(), e);
        }
    }

    @NotNull
    private static Method findMethod(@NotNull Class<?> clazz, @NotNull String methodName, @NotNull Object[] args)
    {
        for (Method method : clazz.getMethods())
        {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args))
            {
                // A public method of a class that is not public, e.g. an anonymous one, needs this.
                if (!Modifier.isPublic(method.getDeclaringClass().getModifiers()))
                {
                    method.setAccessible(true);
                }
                return method;
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " with " + args.length + " fitting arguments in " + clazz.getName());
    }

    private static boolean accepts(@NotNull Class<?>[] types, @NotNull Object[] args)
    {
        if (types.length != args.length)
        {
            return false;
        }
        for (int i = 0; i < types.length; i++)
        {
            // wrap() turns a primitive type into its wrapper class and leaves other types alone.
            Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i]))
            {
                return false;
            }
        }
        return true;
    }
}
