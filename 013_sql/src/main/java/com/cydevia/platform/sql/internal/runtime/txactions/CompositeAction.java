/*
 * Groups queued actions into one action that runs them in list order on one shared connection, and
 * reports an effect as soon as any child reports one.
 */
package com.cydevia.platform.sql.internal.runtime.txactions;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A runner for a group of QueueableActions.
 */
public class CompositeAction extends QueueableAction {
    private static final long serialVersionUID = -6311449109340074414L;

    @NotNull
    private final List<QueueableAction> childActions;

    /**
     * Constructs a CompositeAction for the childActions.
     *
     * @param childActions child actions
     */
    public CompositeAction(List<QueueableAction> childActions) {
        // The list is kept as passed, not copied, so later changes by the caller are seen by run
        // and hasAnyEffect.
        this.childActions = childActions;
    }

    @Override
    @Nullable
    public Void run(@NotNull Connection conn) throws Exception {
        // An exception from a child ends the loop, so the children after it are not run.
        for (QueueableAction child : childActions) {
            child.run(conn);
        }
        return null;
    }

    @Override
    public boolean hasAnyEffect() {
        boolean hasAnyEffect = false;
        Iterator<QueueableAction> i = childActions.iterator();
        // The loop stops at the first child that reports an effect; an empty child list yields
        // false.
        while (i.hasNext() && !hasAnyEffect) {
            hasAnyEffect |= i.next().hasAnyEffect();
        }
        return hasAnyEffect;
    }
}
