package com.cydevia.platform.context;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The context listener of the active changes in the context service.
 *
 * All methods in this interface run within transaction(s), so database data of
 * previous transaction(s) are visible from within context listeners, but not the
 * current (uncommitted) transaction data.
 */
public interface IContextListener {

    /**
     * Obtains created context. Notification is executed once for each
     * context, including for nested contexts.
     *
     * @param context - identifier of created context
     */
    public void contextCreated(@NotNull IContextId context);

    /**
     * Obtains moved contexts. Does not have parameter with full list of
     * created contexts, nor parameter with full list of moved paths.<br>
     * First context in array in list is source (new) context, second
     * context in array is destination (old) context.
     *
     * @param movedContexts - list of moved contexts
     */
    public void contextsMoved(@NotNull List<IContext[]> movedContexts);

    /**
     * Obtains deleted context. Notification is executed once for each
     * context, including for nested contexts.
     *
     * @param context - identifier of deleted context
     */
    public void contextRemoved(@NotNull IContextId context);
}
