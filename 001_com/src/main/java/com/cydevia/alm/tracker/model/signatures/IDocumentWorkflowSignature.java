/*
 * Narrows the generic workflow signature to documents: the workflow object is a non-null IModule,
 * the transition revision may be null, and a signature can point to another document signature it
 * was branched from.
 */
package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.tracker.model.IModule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IDocumentWorkflowSignature extends IWorkflowSignature {

    public static final @NotNull String PROTO = "DocumentWorkflowSignature";

    public static final @NotNull String KEY_BRANCHED_FROM = "branchedFrom";

    @Override
    public @NotNull IModule getWorkflowObject();

    @Override
    public @Nullable String getTransitionRevision();

    /**
     * May return null, and the setter also accepts null.
     */
    public @Nullable IDocumentWorkflowSignature getBranchedFrom();

    public void setBranchedFrom(@Nullable IDocumentWorkflowSignature branchedFrom);

}
