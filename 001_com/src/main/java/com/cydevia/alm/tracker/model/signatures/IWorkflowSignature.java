package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Signatures required for a workflow transition of an object.
 */
public interface IWorkflowSignature extends IPObject
{
    /**
     * @return the object whose transition is signed
     */
    public @NotNull IPObject getWorkflowObject();

    /**
     * @return the revision of the transition, or null
     */
    public @Nullable String getTransitionRevision();
}
