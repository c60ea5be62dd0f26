package com.cydevia.platform.postcommit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Work requested during a commit and run afterwards. Failures are reported through getException.
 */
public interface IPostCommitAction {

    /**
     * Executes the action.
     */
    void execute();

    /**
     * @return title describing this action.
     */
    @NotNull
    String getActionTitle();

    /**
     * @return the exception which happened during the execution, or null if
     *         there is none.
     */
    @Nullable
    Exception getException();
}
