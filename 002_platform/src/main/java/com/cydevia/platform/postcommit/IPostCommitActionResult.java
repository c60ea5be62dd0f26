package com.cydevia.platform.postcommit;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Outcome of IPostCommitContext.execute: the parent's return value plus the actions that failed.
 */
public interface IPostCommitActionResult<T> {

    /**
     * @return the result of the parent runnable/closure's {@code run()} method.
     */
    @Nullable
    T getParentResponse();

    /**
     * Returns the actions that failed.
     */
    @NotNull
    List<IPostCommitAction> getFailures();
}
