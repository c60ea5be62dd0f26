/*
 * Enumeration option type for signature verdicts, with ids for the invited, signed and declined
 * states.
 */
package com.cydevia.alm.tracker.model.signatures;

import com.cydevia.platform.persistence.IEnumOption;

import org.jetbrains.annotations.NotNull;

public interface ISignatureVerdictOpt extends IEnumOption {

    public static final @NotNull String OPT_INVITED = "invited";
    public static final @NotNull String OPT_SIGNED = "signed";
    public static final @NotNull String OPT_DECLINED = "declined";

}
