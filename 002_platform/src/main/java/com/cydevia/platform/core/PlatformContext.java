package com.cydevia.platform.core;

import org.jetbrains.annotations.NotNull;

/**
 * This is an entry point for getting to the platform system.
 * Use {@link PlatformContext#initPlatform(IPlatform)} for static initialization.
 * <br>
 * The core rationale is to give static access to {@link IPlatform} through the
 * global variable from this class. {@link #getPlatform()} throws an
 * {@link IllegalStateException} if the platform is not initialized.
 *
 */
public class PlatformContext {
    /**
     * A single global holder. Nothing here synchronizes access, so initialization has to happen
     * before other threads read it.
     */
    private static PlatformContext instance;

    @NotNull
    private final IPlatform platform;

    private PlatformContext(@NotNull final IPlatform platform) {
        this.platform = platform;
    }

    /**
     * Initialize platform so it can be used from the static {@link #getPlatform()} method.
     * @param platform  the platform main to set
     * @throws IllegalStateException when the platform was already initialized
     */
    public static void initPlatform(@NotNull final IPlatform platform) {
        // A second initPlatform is rejected, but runInPlatform can still swap the instance
        // temporarily.
        if (instance != null) {
            throw new IllegalStateException("platform was already initialized");
        }

        instance = new PlatformContext(platform);
    }

    /**
     * Executes the runnable with given <code>platform</code>. After that, the original platform is restored.
     *
     * @param platform the new, temporary root platform for locations
     * @param runable  the instructions that needs a temporary platform
     */
    @Deprecated
    public static void runInPlatform(@NotNull final IPlatform platform, @NotNull final Runnable runable) {
        // Restored in finally, so the previous platform returns even if run throws. If none was
        // initialized before, the context is uninitialized again afterwards.
        final PlatformContext oldContext = instance;
        instance = new PlatformContext(platform);
        try {
            runable.run();
        } finally {
            instance = oldContext;
        }
    }

    /**
     * @return the current platform
     *
     * @throws IllegalStateException when {@link #initPlatform(IPlatform)} has never been called.
     */
    @NotNull
    public static IPlatform getPlatform() {
        // Throws instead of returning null. Call isInitialized() first where the platform may not
        // exist yet.
        if (instance == null) {
            throw new IllegalStateException("platform was not initialized yet");
        }

        return instance.platform;
    }

    /** @return true if the platform is initialized; otherwise return false */
    public static boolean isInitialized() {
        return instance != null;
    }

}
