package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.platform.persistence.IEnumeration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages the workflow signatures of one object, one per target status.
 */
public interface IWorkflowSignaturesManager<T extends IWorkflowSignature>
{
    public @NotNull List<T> getSortedWorkflowSignatures();

    public @NotNull T addWorkflowSignature(@NotNull IStatusOpt status);

    public @Nullable T getWorkflowSignature(@NotNull IStatusOpt status);

    public void removeWorkflowSignature(@NotNull IStatusOpt status);

    /**
     * @return the enumeration of signature verdicts
     */
    public @NotNull IEnumeration<ISignatureVerdictOpt> getVerdictEnumeration();
}
