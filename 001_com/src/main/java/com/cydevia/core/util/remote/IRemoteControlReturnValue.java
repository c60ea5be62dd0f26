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
}
