package com.cydevia.platform.internal.rpc;

import org.jetbrains.annotations.NotNull;

/**
 * Contains methods for invoking local procedures. User have to contribute the implementation of this interface, it can be done by using {@link RPCProvider#setLocalRPCHandler(IRPCLocal)}
 */
public interface IRPCLocal
{

    /**
     * Receives the bytes a remote node sent through the cluster RPC command and returns the bytes
     * to send back.
     */
    @NotNull
    byte[] invokeLocally(@NotNull byte[] data);
}
