package com.cydevia.core.config;

import org.jetbrains.annotations.Nullable;

/**
 * Settings of the SQL databases (embedded H2 and PostgreSQL).
 */
public interface IDatabaseConfiguration
{
    /**
     * @return "user:password@host:port" of the internal PostgreSQL server, null when none is used
     */
    @Nullable
    String internalPG();

    @Nullable
    String internalHeadDBUrl();

    @Nullable
    String internalHistoricalDBUrl();

    @Nullable
    String adminUserPassword();

    @Nullable
    String roUserPassword();

    @Nullable
    String externalUserPassword();

    boolean h2CompatibilityMode();

    boolean mvStore();

    boolean useBothDBs();

    boolean useStringPKs();

    int numOfBitsForRevision();

    @Nullable
    String tcpPort();

    @Nullable
    String pgPort();
}
