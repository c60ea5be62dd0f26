package com.cydevia.platform.spi.shutdown;

import com.cydevia.core.util.remote.IRemoteControlReturnValue;
import com.cydevia.core.util.remote.server.IRemoteControlCommand;
import com.cydevia.core.util.remote.server.IRemoteControlSecureCommand;
import com.cydevia.platform.internal.rpc.CommandServer;
import com.cydevia.platform.internal.rpc.RPCProvider;
import com.cydevia.platform.shutdown.IShutdownService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shutdown runs at most once per instance. The status is static and shared by all instances: the
 * first instance to finish its hooks sets the value that waitForShutdown returns.
 */
public abstract class AbstractShutdownService implements IShutdownService {
    @NotNull
    final static Logger log = Logger.getLogger(AbstractShutdownService.class);

    /**
     * The reason the cydevia shutdown procedure was initiated, or {@code null} until it is initiated. The
     * AbstractShutdownService may be instantiated more than once - during its lifetime, a status can be set one single
     * time only.
     */
    private static String shutdownStatus = null;

    /** Requests a (synchronous) shutdown. */
    synchronized private static void requestShutdown(final String shutdownStatus) {
        // The first status wins. Later requests, including ones from other instances, are ignored,
        // so waiters always see the earliest reason.
        if (AbstractShutdownService.shutdownStatus == null) {
            AbstractShutdownService.shutdownStatus = shutdownStatus;
            // Wakes every thread blocked in waitForShutdown. The caller holds the class monitor
            // here because the method is static synchronized.
            AbstractShutdownService.class.notifyAll();
        }
    }

    /**
     * Waits for one or more thread to perform a <em>synchronous</em> shutdown by calling {@link #shutdown(String)} with
     * a specified {@code shutdownStatus}, returning the {@code shutdownStatus}.
     * 
     * @return the shutdown status
     * @throws InterruptedException if one of the calling threads is interrupted
     */
    synchronized public static String waitForShutdown() throws InterruptedException {
        // The loop guards against spurious wakeups. If a status is already set, it returns without
        // waiting.
        while (shutdownStatus == null) {
            AbstractShutdownService.class.wait();
        }
        return shutdownStatus;
    }

    /** Hooks used for major finalization like cleanup. */
    @NotNull
    private static List<Runnable> finalizationShutdownHooks = new ArrayList<Runnable>();

    /** Hook to be executed after the finalization hooks, before all other hooks. Null means, no such hook was registered. */
    @Nullable
    private static Runnable earlyHook = null;
    /** Hook to be executed last, after all other hooks. Null means, no such hook was registered. */
    @Nullable
    private static Runnable lateHook = null;

    private CommandServer cmdServer;

    /**
     * Register the hooks that should be executed before (early hook) the registered shutdown hooks, and after (late hook)
     * all other shutdown hooks - to establish a total ordering of all hooks run during shutdown. Finalization hooks
     * still run before the early hook. Only one pair of hooks may be registered; a second registration overrides the
     * old registration.
     * 
     * @param early the hook that should be executed before the registered shutdown hooks
     * @param late the hook that should be executed last, after all other hooks
     */
    public static void registerEarlyAndLateShutdownHooks(@NotNull Runnable early, @NotNull Runnable late) {
        // This is not synchronized, and the last registration wins. It is read only when
        // getAllHooks builds the run order.
        earlyHook = early;
        lateHook = late;
    }

    /** Registers a shutdown hook to be executed during finalization, before all other hooks. */
    synchronized public static void registerFinalizationShutdownHook(@NotNull Runnable finalizationHook) {
        AbstractShutdownService.finalizationShutdownHooks.add(finalizationHook);
    }

    /**
     * Create the shutdown command that is (optionally) registered with the rpc server.
     * @param catchPhrase the name of the command
     * @return the created command
     */
    @NotNull
    private IRemoteControlCommand createShutdownCommand(@NotNull final String catchPhrase) {
        // A privileged command that shuts down with this instance's canStopJVM setting and returns
        // a non-error result with a null message.
        return new IRemoteControlSecureCommand() {
            @Override
            public boolean isPrivileged() {
                return true;
            }

            @Override
            public String getName() {
                return catchPhrase;
            }

            @Override
            public IRemoteControlReturnValue execute(String... args) {
                // Set before doShutdown so that hooks running during this shutdown already see
                // isPlannedShutdown() as true.
                setPlannedShutdown();
                // This blocks until all hooks have run. If a shutdown is already in progress, it
                // returns at once.
                doShutdown(canStopJVM(), "Shutting Down");
                return new IRemoteControlReturnValue() {

                    @Override
                    public boolean isError() {
                        return false;
                    }

                    @Override
                    public String getMessage() {
                        return null;
                    }
                };
            }

            @Override
            public boolean isLoggable() {
                return true;
            }
        };
    }

    /**
     * Constructs the {@code AbstractShutdownService}.
     * 
     * @param canStopJVM whether the shutdown service may stop the JVM
     * @param port the port where the shutdown service is listening
     * @param hostname the hostname
     * @param catchPhrase the phrase used to shutdown the system
     * @param commands the additional commands for which the rpc server responds
     */
    public AbstractShutdownService(boolean canStopJVM, int port, String hostname, String catchPhrase, List commands) {
        this.canStopJVM = canStopJVM;
        if (log.isDebugEnabled()) {
            log.debug("initialized:\n\tcanStopJVM=" + canStopJVM +
                    "\n\tport=" + port + "\n\thostname=" + hostname + "\n\tcatchPhrase=" + catchPhrase);
        }
        // With port <= 0 no command server is created, and null hostname or catchPhrase are
        // accepted.
        if (port > 0) {
            if (hostname == null) {
                throw new IllegalArgumentException("hostname is null");
            }
            if (catchPhrase == null) {
                throw new IllegalArgumentException("catchPhrase is null");
            }
            RPCProvider rpcProvider = RPCProvider.getInstance();
            cmdServer = rpcProvider.createCommandServer();
            IRemoteControlCommand cmd = createShutdownCommand(catchPhrase);
            cmdServer.addCommand(cmd);
            if (commands != null) {
                // Entries that are not IRemoteControlCommand are skipped without notice.
                for (Object command : commands) {
                    if (command instanceof IRemoteControlCommand) {
                        cmdServer.addCommand((IRemoteControlCommand) command);
                    }
                }
            }
            // A failed start is only logged. Construction still completes and the JVM hook is
            // still registered.
            try {
                cmdServer.start();
            } catch (IOException ex) {
                log.error(String.format("Unable to listen on %s:%d for shutdown requests: %s",
                        hostname, port, ex.getLocalizedMessage()), ex);
            }
        }
        // Field initializers run before the constructor body, so runtimeShutdownHook is already
        // set here even though it is declared below.
        Runtime.getRuntime().addShutdownHook(runtimeShutdownHook);
    }

    /** Hook started when the JVM exits; in {@link #doShutdown(boolean, String)} this hook is removed again. */
    private final Thread runtimeShutdownHook = new Thread(new Runnable() {
        @Override
        public void run() {
            // Passes false because the JVM is already exiting.
            doShutdown(false, "Shutting Down");
        }
    }, "ShutdownService-ShutdownHook");
    
    /** The hooks to be executed during shutdown; access is synchronized. */
    @NotNull
    private final List<Runnable> shutdownHooks = new ArrayList<Runnable>();

    /** {@inheritDoc} */
    synchronized public void registerShutdownHook(@Nullable Runnable hook) {
        if (hook == null) {
            throw new IllegalArgumentException("hook is null");
        }
        this.shutdownHooks.add(hook);
    }

    /** {@inheritDoc} */
    synchronized public void unregisterShutdownHook(@Nullable Runnable hook) {
        if (hook == null) {
            throw new IllegalArgumentException("hook is null");
        }
        this.shutdownHooks.remove(hook);
    }

    /** Returns all shutdown hooks (a synchronized copy) with resolved order (early and late hooks). */
    synchronized private List<Runnable> getAllHooks() {
        // A copy, so the hooks run outside this lock. Hooks registered or unregistered during the
        // run do not affect it.
        List<Runnable> hooks = new ArrayList<Runnable>(shutdownHooks);
        if (earlyHook != null) {
            hooks.add(0, earlyHook);
        }
        // Resulting order is finalization, early, registered, late. Example: finalization [F1,
        // F2], early E, registered [H1], late L gives [F1, F2, E, H1, L].
        hooks.addAll(0, finalizationShutdownHooks);
        if (lateHook != null) {
            hooks.add(lateHook);
        }
        return hooks;
    }
    
    /** {@inheritDoc} */
    public void shutdown() {
        doShutdown(canStopJVM, "Shutting Down");
    }
    
    /** {@inheritDoc} */
    public void shutdown(String status) {
        doShutdown(canStopJVM, status);
    }

    /**
     * @return {@code true} if we can safely stop the JVM
     */
    protected boolean canStopJVM() {
        return this.canStopJVM;
    }

    /** True if the shutdown service may stop the JVM, otherwise false. */
    private final boolean canStopJVM;

    /** Mutex that ensures that only one shutdown() procedure is executed at a time. */
    private final Object shutdownMutex = new Object();
    /** True if a shutdown procedure for this instance is already in progress. */
    private boolean shutdownInProgress = false;
    /** True if the shutdown was requested through the remote shutdown command. */
    private volatile boolean plannedShutdown;
 
    /**
     * The implementation of synchronous and asynchronous shutdown behaviour.
     * 
     * @param canStopJVM whether the JVM may be stopped
     * @param status the shutdown status
     */
    protected void doShutdown(boolean canStopJVM, String status) {
        /* By one Mutex we ensure that only one shutdown is done by this instance of the shutdown service. */
        synchronized (this.shutdownMutex) {
            // Later calls return immediately and do not wait for the running shutdown to finish.
            if (shutdownInProgress) {
                return;
            }

            shutdownInProgress = true;
        }

        /* The runtime hook is not needed once a shutdown has started. */
        try {
            // When this runs inside the JVM hook itself, the JVM is already shutting down and
            // removal throws IllegalStateException. That exception is expected and logged only at
            // debug level.
            Runtime.getRuntime().removeShutdownHook(runtimeShutdownHook);
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to remove shutdown hook: " + e.getLocalizedMessage(), e);
            }
        }
        // Closing first stops further remote shutdown commands while the hooks run.
        if (this.cmdServer != null) {
            try {
                this.cmdServer.close();
            } catch (IOException ex) {
                log.error(String.format("Cannot close RPC server, reason: %s", ex.getLocalizedMessage()), ex);
            }
        }

        log.info("Executing shutdown hooks...");

        for (Runnable hook : getAllHooks()) {
            if (log.isDebugEnabled()) {
                log.debug("Executing shutdown hook " + hook);
            }
            try {
                // A failing hook is logged and the remaining hooks still run. Only Exception is
                // caught; an Error aborts the loop and skips requestShutdown.
                hook.run();
            } catch (Exception e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Unable to execute shutdown hook + " + hook + ": " +
                            e.getLocalizedMessage(), e);
                }
            }
        }
        // The status is published only after every hook has run, so waitForShutdown returns after
        // cleanup.
        requestShutdown(status);

    }
    /**
     * Marks the shutdown as planned.
     */
    private void setPlannedShutdown() {
        this.plannedShutdown = true;
    }
    /** {@inheritDoc} */
    @Override
    public boolean isPlannedShutdown() {
        return this.plannedShutdown;
    }
}
