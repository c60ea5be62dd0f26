package com.cydevia.platform.postcommit;

import com.cydevia.core.util.RunnableWEx;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the actions requested while a parent runnable executes, and runs them together with it.
 * The parent's result must be Serializable.
 */
public interface IPostCommitContext {

    /**
     * Requests a new post-commit action.
     */
    void requestPostCommitAction(@NotNull IPostCommitAction action);

    /**
     * Executes the runnable/closure together with the post-commit actions
     * requested during its execution.
     *
     * @param parent The runnable/closure to be executed.
     * @return Results of the parent runnable/closure.
     */
    @NotNull
    <T extends Serializable> IPostCommitActionResult<T> execute(@NotNull RunnableWEx<T> parent);
}
