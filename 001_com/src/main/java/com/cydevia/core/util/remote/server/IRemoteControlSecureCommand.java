package com.cydevia.core.util.remote.server;

/**
 * A command that may need privileges: a privileged one runs only for requests that carry the SHA-1
 * of the server's configuration file.
 */
public interface IRemoteControlSecureCommand extends IRemoteControlCommand
{
    boolean isPrivileged();
}
