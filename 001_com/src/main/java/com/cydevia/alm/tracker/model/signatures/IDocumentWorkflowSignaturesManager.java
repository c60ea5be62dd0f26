/*
 * Specializes the generic signatures manager to document signatures, keyed by workflow status.
 * Signatures are added, looked up and removed per IStatusOpt, listed in sorted order, and judged
 * against a verdict enumeration.
 */
package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IDocumentWorkflowSignaturesManager extends IWorkflowSignaturesManager<IDocumentWorkflowSignature> {

    @Override
    public @NotNull List<IDocumentWorkflowSignature> getSortedWorkflowSignatures();

    @Override
    public @NotNull IDocumentWorkflowSignature addWorkflowSignature(@NotNull IStatusOpt status);

    /**
     * May return null, so callers must check the result before using it.
     */
    @Override
    public @Nullable IDocumentWorkflowSignature getWorkflowSignature(@NotNull IStatusOpt status);

    @Override
    public void removeWorkflowSignature(@NotNull IStatusOpt status);

    @Override
    public @NotNull IEnumeration<ISignatureVerdictOpt> getVerdictEnumeration();

    /**
     * Returns the signers as a non-null persistent object list typed to IUser.
     */
    public @NotNull IPObjectList<IUser> getDocumentSigners();

}
