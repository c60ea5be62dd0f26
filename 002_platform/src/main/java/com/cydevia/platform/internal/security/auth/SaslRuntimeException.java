package com.cydevia.platform.internal.security.auth;

import org.jetbrains.annotations.NotNull;

/**
 * Custom exception used for marshalling authentication errors across SASL
 * authentication API boundaries.
 *
 */
public final class SaslRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = -8914030438063002935L;

    // wraps checked exceptions so they can pass through callers that only allow runtime exceptions
    public SaslRuntimeException(@NotNull Exception ex)
    {
        super(ex);
    }

    /**
     * The constructor only accepts an Exception, and a cause set by the constructor cannot be
     * replaced, so this cast holds.
     */
    @Override
    @NotNull
    public Exception getCause()
    {
        return (Exception) super.getCause();
    }
}
