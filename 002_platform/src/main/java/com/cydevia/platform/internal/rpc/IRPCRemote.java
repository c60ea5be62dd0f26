package com.cydevia.platform.internal.rpc;

import java.net.InetAddress;

import org.jetbrains.annotations.NotNull;

/**
 * Contains methods for invoking remote procedures.
 * User can contribute the implementation of this interface, it can be done by using {@link RPCProvider#setRemoteRPCHandler(IRPCRemote)}
 * The default implementation is provided by the {@link RPCProvider#createDefaultRPCRemote()}.
 */
public interface IRPCRemote
{
    /**
     * Name of the command every command server registers and the default client calls; both sides
     * must use the same value.
     */
    @NotNull
    String CLUSTER_RPC = "clusterRPC";

    @NotNull
    byte[] invokeRemotely(@NotNull String nodeId, @NotNull InetAddress hostname, int port,  @NotNull byte[] data);
}
