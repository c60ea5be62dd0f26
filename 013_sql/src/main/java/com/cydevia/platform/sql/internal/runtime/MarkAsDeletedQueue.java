package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.platform.sql.internal.runtime.txactions.MarkAsDeletedAction;

import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the history deletions made while history is not yet available, in the order they came.
 * Once drained (getAction, then nextAction until null) the queue is closed: add refuses every
 * later action, which its caller then applies at once.
 */
public class MarkAsDeletedQueue
{
    @NotNull
    private final LinkedList<MarkAsDeletedAction> actions = new LinkedList<>();

    private boolean closed;

    /**
     * @return true if the action was queued, false if the queue is closed
     */
    public synchronized boolean add(@NotNull MarkAsDeletedAction action)
    {
        if (closed)
        {
            return false;
        }
        actions.add(action);
        return true;
    }

    /**
     * @return the first held action, or null (and the queue is closed) when none is held
     */
    @Nullable
    public synchronized MarkAsDeletedAction getAction()
    {
        if (actions.isEmpty())
        {
            closed = true;
            return null;
        }
        return actions.getFirst();
    }

    /**
     * Drops the first held action, which has been applied.
     *
     * @return the next action, or null (and the queue is closed) when none is left
     */
    @Nullable
    public synchronized MarkAsDeletedAction nextAction()
    {
        if (!actions.isEmpty())
        {
            actions.removeFirst();
        }
        return getAction();
    }
}
