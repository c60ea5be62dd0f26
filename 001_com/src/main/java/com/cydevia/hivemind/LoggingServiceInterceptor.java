package com.cydevia.hivemind;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.hivemind.InterceptorStack;
import org.apache.hivemind.ServiceInterceptorFactory;
import org.apache.hivemind.internal.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * HiveMind interceptor factory that times each call of a service: the time goes to the
 * {@link #callback}, and the call to the service's log at debug level.
 */
public class LoggingServiceInterceptor implements ServiceInterceptorFactory
{
    /**
     * Receives the time of every intercepted call; null: times are not reported.
     */
    @Nullable
    public static volatile Callback callback;

    @Override
    public void createInterceptor(InterceptorStack stack, Module invokingModule, List parameters)
    {
        Class<?> serviceInterface = stack.getServiceInterface();
        Object inner = stack.peek();
        Log log = stack.getServiceLog();
        String prefix = serviceInterface.getSimpleName() + ".";
        InvocationHandler handler = (proxy, method, args) -> invoke(inner, log, prefix, method, args);
        stack.push(Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface }, handler));
    }

    private static Object invoke(@NotNull Object inner, @NotNull Log log, @NotNull String prefix, @NotNull Method method,
            @Nullable Object[] args) throws Throwable
    {
        if (method.getDeclaringClass() == Object.class)
        {
            return method.invoke(inner, args);
        }
        String name = prefix + method.getName();
        if (log.isDebugEnabled())
        {
            log.debug("BEGIN " + name);
        }
        long start = System.nanoTime();
        try
        {
            return method.invoke(inner, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
        finally
        {
            long elapsedNS = System.nanoTime() - start;
            Callback current = callback;
            if (current != null)
            {
                current.log(name, elapsedNS);
            }
            if (log.isDebugEnabled())
            {
                log.debug("END " + name + " (" + elapsedNS / 1000000 + " ms)");
            }
        }
    }

    /**
     * Receives the time of an intercepted call.
     */
    public interface Callback
    {
        /**
         * @param method "&lt;service interface&gt;.&lt;method&gt;"
         */
        void log(@NotNull String method, long elapsedNS);
    }
}
