/*
 * Narrows the workflow signature to test runs: getWorkflowObject returns a non-null ITestRun, and
 * PROTO holds its prototype string.
 */
package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.tracker.model.ITestRun;

import org.jetbrains.annotations.NotNull;

public interface ITestRunWorkflowSignature extends IWorkflowSignature {

    public static final @NotNull String PROTO = "TestRunWorkflowSignature";

    @Override
    public @NotNull ITestRun getWorkflowObject();

}
