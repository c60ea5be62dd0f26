package com.cydevia.platform;

import com.cydevia.platform.core.PlatformContext;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Commands that run once the current transaction has committed, in the order they were
 * registered; a rollback drops them.
 */
public final class DeferredTransactionalCommands
{
    private static final Logger log = Logger.getLogger(DeferredTransactionalCommands.class);

    /**
     * The commands registered in the current transaction.
     */
    private static final TransactionLocal<List<Runnable>> commands = new TransactionLocal<List<Runnable>>();

    private DeferredTransactionalCommands()
    {
    }

    /**
     * @return whether this thread runs in an active transaction, so that a command can be
     *         registered for its commit.
     */
    public static boolean isRegistrationEnabled()
    {
        return getActiveTransaction() != null;
    }

    /**
     * Registers the command to run after the current transaction commits. A command that throws
     * is logged and the following ones still run.
     *
     * @throws IllegalStateException if registration is not enabled.
     */
    public static void registerCommand(@NotNull Runnable command)
    {
        List<Runnable> registered = commands.get();
        if (registered == null)
        {
            final Transaction tx = getActiveTransaction();
            if (tx == null)
            {
                throw new IllegalStateException("No active transaction to defer the command to");
            }
            final List<Runnable> list = new ArrayList<Runnable>();
            try
            {
                tx.registerSynchronization(new Synchronization()
                {
                    @Override
                    public void beforeCompletion()
                    {
                        // nothing to do before the outcome is known
                    }

                    @Override
                    public void afterCompletion(int status)
                    {
                        if (status == Status.STATUS_COMMITTED)
                        {
                            runAll(list);
                        }
                    }
                });
            }
            catch (RollbackException | SystemException e)
            {
                throw new IllegalStateException("Cannot defer the command to the transaction " + tx, e);
            }
            commands.set(list);
            registered = list;
        }
        registered.add(command);
    }

    private static void runAll(@NotNull List<Runnable> list)
    {
        for (Runnable command : list)
        {
            try
            {
                command.run();
            }
            catch (RuntimeException e)
            {
                log.error("Deferred command failed after commit", e);
            }
        }
    }

    private static Transaction getActiveTransaction()
    {
        if (!PlatformContext.isInitialized())
        {
            return null;
        }
        Transaction tx = PlatformContext.getPlatform().lookupService(ITransactionService.class).getTransaction();
        try
        {
            return tx != null && tx.getStatus() == Status.STATUS_ACTIVE ? tx : null;
        }
        catch (SystemException e)
        {
            return null;
        }
    }
}
