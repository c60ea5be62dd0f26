/*
 * Holds the command set and the network address for a socket remote-control server, and creates
 * that server when asked. The constructor reads the address from the controlHostname and
 * controlPort system properties. Commands can be added before or after construction. start and
 * close report the server's state to the owning RPCProvider.
 */
package com.cydevia.platform.internal.rpc;

import com.cydevia.core.util.remote.IRemoteControlSecureMode;
import com.cydevia.core.util.remote.server.IRemoteControlCommand;
import com.cydevia.core.util.remote.server.SocketRemoteControlServer;
import com.cydevia.platform.internal.RemoteControlSecureModeFactory;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;

public final class CommandServer implements Closeable
{

    @NotNull
    private final RPCProvider rpcProvider;
    @NotNull
    private final Set<IRemoteControlCommand> commands = new CopyOnWriteArraySet<IRemoteControlCommand>();

    private SocketRemoteControlServer remoteControlServer;
    @NotNull
    private InetAddress hostname;
    private int port;

    CommandServer(@NotNull RPCProvider rpcProvider)
    {
        this.rpcProvider = rpcProvider;
        final var controlHostname = System.getProperty("controlHostname");
        // Integer.getInteger yields null when controlPort is unset or not a valid integer, and the
        // check below rejects that along with zero and negatives.
        final var controlPort = Integer.getInteger("controlPort");

        if (controlHostname==null) {
            throw new IllegalArgumentException("hostname cannot be null");
        }
        if (controlPort==null || controlPort<=0) {
            throw new IllegalArgumentException("port cannot be empty, negative or zero");
        }

        try
        {
            this.hostname =InetAddress.getByName(controlHostname);
        }
        catch (final UnknownHostException ex)
        {
            // An unresolvable hostname is rethrown unchecked, so construction fails.
            throw new RuntimeException(ex);
        }
        port =controlPort;
    }

    public synchronized void start() throws IOException
    {
        // Repeated calls are ignored once a server exists.
        if (remoteControlServer != null)
        {
            return;
        }
        final IRemoteControlSecureMode secureModeProvider = RemoteControlSecureModeFactory.getServerRemoteControlSecureMode(Collections.singleton(0));
        this.remoteControlServer = new SocketRemoteControlServer(port, hostname, commands, true, false, secureModeProvider);
        rpcProvider.serverStarted();
    }

    @Override
    public synchronized void close() throws IOException
    {
        // The provider is told first, even when start never ran.
        rpcProvider.serverClosed();
        if (remoteControlServer != null)
        {
            remoteControlServer.dispose();
        }
    }

    public void addCommand(@NotNull IRemoteControlCommand command)
    {
        commands.add(command);
    }
}
