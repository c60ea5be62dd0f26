package com.cydevia.cluster.rpc;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Finds, on the node that runs an RPC call, the object the call is made on.
 */
public interface IAccessor<T> extends Serializable
{
    @NotNull
    T getInstance();
}
