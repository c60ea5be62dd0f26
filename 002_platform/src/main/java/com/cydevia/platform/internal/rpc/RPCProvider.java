package com.cydevia.platform.internal.rpc;

import com.cydevia.core.util.Base64;
import com.cydevia.core.util.remote.IRemoteControlReturnValue;
import com.cydevia.core.util.remote.IRemoteControlSecureMode;
import com.cydevia.core.util.remote.client.secure.SocketRemoteControlClient;
import com.cydevia.core.util.remote.server.IRemoteControlCommand;
import com.cydevia.platform.internal.RemoteControlSecureModeFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides server socket for cluster nodes and RPC communication layer. <br>
 * One can contribute two handlers: <br>
 * {@link IRPCRemote} - for remote RPC call, default implementation is provided by default,
 * see {@link this#createDefaultRPCRemote()} <br>
 * {@link IRPCLocal} - for local RPC call, must be provided by the one who creates the application,
 * see {@link this#setLocalRPCHandler(IRPCLocal)} <br>
 */

public final class RPCProvider implements IRPCRemote, IRPCLocal
{


    /**
     * One client per node id, created on the first call and then reused. Host and port passed in
     * later calls for the same id are ignored.
     */
    @NotNull
    private final Map<String, SocketRemoteControlClient> clients = new HashMap<String, SocketRemoteControlClient>();

    private RPCProvider()
    {
    }

    /**
     * The instance is created on the first getInstance call; class initialization makes this
     * thread-safe.
     */
    private static class Holder
    {
        @NotNull
        private static final RPCProvider INSTANCE = new RPCProvider();
    }

    @NotNull
    public static RPCProvider getInstance()
    {
        return Holder.INSTANCE;
    }

    /**
     * Can be replaced with setRemoteRPCHandler; if null is set, invokeRemotely throws
     * IllegalArgumentException.
     */
    private IRPCRemote rpcRemote = createDefaultRPCRemote();
    private IRPCLocal rpcLocal;
    private boolean serverStarted;
    private CommandServer server;

    /* ------------------- server socket management --------------------- */

    /**
     * Creates a new (for the first time) or previously created server for a cluster node. <br>
     * If command server is created, 'clusterRPC' command is added automatically and cannot be removed.  <br>
     * Server is not started. For starting it use {@link CommandServer#start()} method. <br>
     * Note: this is a thread-safe operation, only one instance of command server is allowed to be created.
     *
     * @return command server
     */
    @NotNull
    public synchronized CommandServer createCommandServer()
    {
        // A new server is created on the first call and again after close has cleared the field
        // through serverClosed.
        if (this.server == null)
        {
            this.server = new CommandServer(this);
            // Added only when the server is created, so a recreated server gets the command again
            // and callers never register it themselves.
            this.server.addCommand(createClusterRPCCommand());
        }
        return this.server;
    }

    /* ------------------- handlers management --------------------- */

    /**
     * Sets handler for local rpc calls,
     * see {@link IRPCLocal}
     *
     * @param rpcLocal must be non-null instance
     */
    public void setLocalRPCHandler(@NotNull IRPCLocal rpcLocal)
    {
        this.rpcLocal = rpcLocal;
    }

    /**
     * Gets handler for local rpc calls,
     * see {@link IRPCLocal}
     *
     * @return rpcLocal contributed instance or null
     */
    @Nullable
    public IRPCLocal getLocalRPCHandler()
    {
        return this.rpcLocal;
    }

    /**
     * Sets handler for remote rpc calls.
     *
     * @param rpcRemote must be non-null instance
     */
    public void setRemoteRPCHandler(@NotNull IRPCRemote rpcRemote)
    {
        this.rpcRemote = rpcRemote;
    }

    /**
     * Gets handler for remote rpc calls, see {@link IRPCRemote}
     *
     * @return rpcRemote contributed instance or default instance
     * @see {@link IRPCRemote}
     */
    @Nullable
    public IRPCRemote getRemoteRPCHandler()
    {
        return this.rpcRemote;
    }

    /**
     * The purpose of this flag is to check whether {@link CommandServer#start()} has been called.
     * @return true if server started
     */
    public boolean isServerStarted()
    {
        // Returns false after close even if start was called, because close clears both the flag
        // and the server.
        if (this.server == null || !serverStarted)
        {
            return false;
        }
        return true;
    }

    void serverStarted()
    {
        serverStarted = true;
    }

    void serverClosed()
    {
        serverStarted = false;
        server = null;
    }

    /* ------------------- request locally --------------------- */

    /**
     * Methods calls contributed {@link IRPCLocal#invokeLocally}.
     *
     * @param data must be non-null
     * @return the result of local remote-procedure-call
     * @throws IllegalArgumentException if local rpc handler is not provided
     * @throws IllegalStateException if server is not started the exception will be thrown
     */
    @Override
    @NotNull
    public byte[] invokeLocally(@NotNull byte[] data)
    {
        if (this.rpcLocal == null)
        {
            throw new IllegalArgumentException("rpcLocal is null");
        }
        // The handler is checked first, so a missing handler is reported before a stopped server.
        if (!serverStarted) {
            throw new IllegalStateException("Command server must be started before RPC call");
        }
        return this.rpcLocal.invokeLocally(data);
    }

    /* ------------------- request remotely --------------------- */

    /**
     * Methods calls contributed {@link IRPCRemote#invokeRemotely}
     *
     * @param data must be non-null
     * @return the result of remote called-procedure-call
     * @throws IllegalArgumentException if remote rpc handler is not provided
     * @throws IllegalStateException if server is not started the exception will be thrown
     */
    @Override
    @NotNull
    public byte[] invokeRemotely(@NotNull String nodeId, @NotNull InetAddress where, int wherePort,  @NotNull byte[] data)
    {
        if (this.rpcRemote == null)
        {
            throw new IllegalArgumentException("rpcRemote is null");
        }
        // Remote calls also require this node's server to be started, not just the target's.
        if (!serverStarted) {
            throw new IllegalStateException("Command server must be started before RPC call");
        }
        return this.rpcRemote.invokeRemotely(nodeId, where, wherePort, data);
    }

    /* ------------------- remote provider --------------------- */

    /**
     * Default implementation of the IRPCRemote that is used remotely calls the command by invoking {@link SocketRemoteControlClient#executeCommand}.
     * The result of the execution is Base64 encoded. <br>
     */
    @NotNull
    private IRPCRemote createDefaultRPCRemote()
    {

        return new IRPCRemote()
        {
            @NotNull
            @Override
            public byte[] invokeRemotely(@NotNull String nodeId, @NotNull final InetAddress hostname, final int port, @NotNull byte[] data)
            {
                SocketRemoteControlClient client;

                synchronized (clients)
                {
                    if (!clients.containsKey(nodeId))
                    {
                        final IRemoteControlSecureMode secureProvider = RemoteControlSecureModeFactory.getClientRemoteControlSecureMode(1);
                        client = new SocketRemoteControlClient(port, hostname, true, secureProvider, null);
                        clients.put(nodeId, client);
                    }
                    else
                    {
                        client = clients.get(nodeId);
                    }
                }

                IRemoteControlReturnValue result;
                try
                {
                    // The payload is sent as Base64 text and the reply message is Base64-decoded.
                    // An IOException is rethrown unchecked, and a missing reply or message also
                    // throws.
                    result = client.executeCommand(IRPCRemote.CLUSTER_RPC, true, false, false, new String[] { Base64.encodeBytes(data) });
                }
                catch (final IOException e)
                {
                    throw new RuntimeException(e);
                }

                if (result!=null && result.getMessage()!=null) {
                    return Base64.decode(result.getMessage());
                }
                throw new RuntimeException("result is null");
            }
        };
    }

    @NotNull
    private IRemoteControlCommand createClusterRPCCommand()
    {
        return new IRemoteControlCommand()
        {
            public boolean isLoggable()
            {
                return false;
            }

            public String getName()
            {
                return IRPCRemote.CLUSTER_RPC;
            }

            public IRemoteControlReturnValue execute(final String... args)
            {
                // Only the first argument is read; a call with no arguments fails with
                // ArrayIndexOutOfBoundsException.
                if (args[0] == null)
                {
                    throw new IllegalArgumentException("argument is null");
                }

                // Failures here are thrown, not returned: a missing local handler or a stopped
                // server raises an exception, and isError is always false.
                final var result = Base64.encodeBytes(invokeLocally(Base64.decode(args[0])));

                return new IRemoteControlReturnValue()
                {
                    public boolean isError()
                    {
                        return false;
                    }

                    @Override
                    public String getMessage()
                    {
                        return result;
                    }
                };
            }
        };
    }
}
