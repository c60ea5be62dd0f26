package com.cydevia.core.util.remote;

import org.jetbrains.annotations.Nullable;

/**
 * The result of a remote control command: whether it failed, and its message.
 */
public interface IRemoteControlReturnValue
{
    boolean isError();

    @Nullable
    String getMessage();

    /** A result with the given error flag and message. */
    static IRemoteControlReturnValue of(final boolean error, @Nullable final String message)
    {
        return new IRemoteControlReturnValue()
        {
            @Override
            public boolean isError()
            {
                return error;
            }

            @Override
            public String getMessage()
            {
                return message;
            }
        };
    }
}
