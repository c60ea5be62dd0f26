package com.cydevia.core.util.remote.server;

import com.cydevia.core.util.remote.IRemoteControlReturnValue;

/**
 * A command that a {@link SocketRemoteControlServer} runs when a request names it.
 */
public interface IRemoteControlCommand
{
    /** The name that requests call the command by. */
    String getName();

    /** Whether the server logs calls of the command, refused ones included. */
    boolean isLoggable();

    IRemoteControlReturnValue execute(String... args);
}
