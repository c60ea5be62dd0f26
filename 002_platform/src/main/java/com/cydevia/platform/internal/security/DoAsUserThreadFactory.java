package com.cydevia.platform.internal.security;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;

import java.security.PrivilegedAction;
import java.util.concurrent.ThreadFactory;

import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps another factory to make the inner factory to create threads which run with specified Cydevia user.
 */
public class DoAsUserThreadFactory implements ThreadFactory {

    @NotNull
    private final ThreadFactory inner;
    @Nullable
    private final Subject user;
    private final boolean systemUser;

    /**
     * Creates {@code DoAsUserThreadFactory} which creates threads with run rights of the current user. If no user is specified
     * (not logged in Cydevia) threads will run with no user.
     * @param inner factory to create actual threads
     * @return new factory
     */
    @NotNull
    public static ThreadFactory doAsCurrentUser(@NotNull ThreadFactory inner) {
        ISecurityService securityService = getSecurityService();
        // The subject is read once, when the factory is created, not per thread. It is null if the
        // platform is not initialized or nobody is logged in, and then tasks run unwrapped.
        return doAsUser(securityService != null ? securityService.getCurrentSubject() : null, inner);
    }

    /**
     * Creates {@code DoAsUserThreadFactory} which creates threads with run rights of system user.
     * @param inner factory to create actual threads
     * @return new factory
     */
    @NotNull
    public static ThreadFactory doAsSystemUser(@NotNull ThreadFactory inner) {
        return new DoAsUserThreadFactory(null, true, inner);
    }

    /**
     * Creates {@code DoAsUserThreadFactory} which creates threads with run rights of the specified user.
     * @param user specified user
     * @param inner factory to create actual threads
     * @return new factory
     */
    @NotNull
    public static ThreadFactory doAsUser(@Nullable Subject user, @NotNull ThreadFactory inner) {
        return new DoAsUserThreadFactory(user, false, inner);
    }

    @Nullable
    private static ISecurityService getSecurityService() {
        // Returns null until the platform is initialized, so these factories can be built and used
        // before the security service exists.
        return PlatformContext.isInitialized() ? PlatformContext.getPlatform().lookupService(ISecurityService.class) : null;
    }

    private DoAsUserThreadFactory(@Nullable Subject user, boolean systemUser, @NotNull ThreadFactory inner) {
        this.inner = inner; this.user = user; this.systemUser = systemUser;
    }

    @Override
    public Thread newThread(Runnable task) {
        Runnable doAsUser = task; // task to return
        ISecurityService securityService = getSecurityService();
        // The service is looked up for each new thread. Without a service, or with neither a
        // subject nor the system user, the task is passed through unchanged.
        if (securityService != null && (user != null || systemUser)) {
            // wrap task into PrivilegedAction
            PrivilegedAction<Void> action = new PrivilegedAction<Void>() {
                @Override
                public Void run() { task.run(); return null; }
            };
            // The system user path never uses the subject; doAsSystemUser always passes a null
            // user.
            doAsUser = systemUser
                ? new Runnable() { @Override public void run() { securityService.doAsSystemUser(action); }}
                : new Runnable() { @Override public void run() { securityService.doAsUser(user, action); }};
        }
        // Only the runnable is replaced. The inner factory still creates and configures the actual
        // thread.
        return inner.newThread(doAsUser);
    }
}
