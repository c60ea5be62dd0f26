package com.cydevia.platform.internal;

import com.cydevia.core.config.IConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * The evaluation (trial) path of licensing. It refuses: no evaluation license is made, and no license is
 * accepted as an evaluation license, because no key ships to sign or to verify one.
 */
public class EvaluationLicenseManager
{
    public EvaluationLicenseManager(@NotNull IConfiguration config)
    {
        // The refusal does not depend on the configuration.
    }

    /**
     * Always refuses: a trial license would have to be signed, and there is no key to sign it with.
     *
     * @throws ActivationException always
     */
    @NotNull
    public ProductLicense createEvaluationLicense(@NotNull String hardwareKey) throws ActivationException
    {
        throw new ActivationException("Trial activation is not available: no evaluation license can be issued.");
    }

    /**
     * A license that the product key did not verify is not accepted as an evaluation license either.
     */
    public boolean isValid(@NotNull LicenseFile licenseFile)
    {
        return false;
    }
}
