package com.cydevia.core.config;

/**
 * The role of this server: a single server, or a node or the coordinator of several instances.
 */
public enum ServerType
{
    STANDALONE, NODE, COORDINATOR
}
