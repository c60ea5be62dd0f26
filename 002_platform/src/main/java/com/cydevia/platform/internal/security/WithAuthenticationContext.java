/*
 * Carries one Context constant through ThreadValueContext; each constant's isIn tells whether it
 * is the value currently held for this context class.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.Nullable;

/**
 * Allows elevate permissions with conventional security assignments.
 * 
 */
public class WithAuthenticationContext extends ThreadValueContext<WithAuthenticationContext.Context>
{
    public static enum Context
    {
        webservices, eSignatures;

        public boolean isIn()
        {
            // Identity comparison is enough because enum constants are singletons.
            return this == WithAuthenticationContext.getContextValue(WithAuthenticationContext.class);
        }
    }

    public WithAuthenticationContext(@Nullable Context value)
    {
        super(value);
    }
}
