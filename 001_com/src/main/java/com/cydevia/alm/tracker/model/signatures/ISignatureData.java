/*
 * Describes a structure holding one signature's data: verdict, signer role, target status and
 * workflow action, plus the workflow signature it belongs to. Every getter may return null.
 */
package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.platform.persistence.model.IStructure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ISignatureData extends IStructure {

    /**
     * Key strings, one for each field listed here.
     */
    public static final @NotNull String KEY_VERDICT = "verdict";
    public static final @NotNull String KEY_TARGET_STATUS_ID = "targetStatusId";
    public static final @NotNull String KEY_SIGNER_ROLE = "signerRole";
    public static final @NotNull String KEY_WORKFLOW_ACTION_ID = "workflowActionId";
    public static final @NotNull String KEY_WORKFLOW_SIGNATURE = "workflowSignature";

    public @Nullable IStatusOpt getTargetStatus();

    public @Nullable String getWorkflowActionId();

    public @Nullable String getWorkflowActionLabel();

    /**
     * Takes the verdict as a plain non-null string and the role as a nullable string, while
     * getVerdict hands back a typed verdict option.
     */
    public void setVerdictData(@NotNull String verdict, @Nullable String role);

    public @Nullable ISignatureVerdictOpt getVerdict();

    public @Nullable String getSignerRole();

    public @Nullable IWorkflowSignature getWorkflowSignature();

}
