/*
 * Works against the shared program started once by TestServer.platform and feeds activation input
 * that no key verifies. Offline files, online replies, online error codes and the trial each throw
 * ActivationException with a fixed message, and afterwards the manager still reports not activated
 * and no license file exists. Per-user feature checks and the users pool are refused too, while
 * FeatureEnum's per-license rules are called directly, outside the activation check.
 */
package com.cydevia.platform.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.config.Configuration;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.security.ISecurityService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Licensing in force in the started program: no key ships, so activation refuses every license and the
 * trial, and the license-guarded features stay refused. What the check guards is tested behind it.
 */
class LicensingTest
{
    /**
     * Set once in start and shared by every test, so all of them see the same program and its
     * licensing state.
     */
    private static IPlatform platform;
    private static ILicenseSecurityManager licenses;

    @BeforeAll
    static void start() throws Exception
    {
        platform = TestServer.platform();
        licenses = platform.lookupService(ILicenseSecurityManager.class);
    }

    /** A license file in the 2017 format, its code not made by any key. */
    private static ByteArrayInputStream licenseFile(String format)
    {
        // Today's date in the dd.MM.yyyy pattern, so the file's defects are limited to its code
        // and its format.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        return new ByteArrayInputStream(("<cydeviaLicenseFile><generatedBy>test</generatedBy><dateCreated>" + today + "</dateCreated>"
                + "<userName>Test</userName><licenseFormat>" + format + "</licenseFormat><almNamedUsers>5</almNamedUsers>"
                + "<licenseCode>00112233445566778899aabbccddeeff</licenseCode></cydeviaLicenseFile>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void activationRefusesALicenseFileThatNoKeyVerifies() throws Exception
    {
        ProductActivator activator = LicenseSecurityManager.getLicenseManager().getActivator();
        assertFalse(licenses.isActivated());

        // Both files carry the same unverified code, yet the 2009 one gets the format message, so
        // the format is checked before the code.
        ActivationException refused = assertThrows(ActivationException.class, () -> activator.activateOffline(licenseFile("2017")));
        assertEquals("The license file is not valid.", refused.getMessage());
        ActivationException oldFormat = assertThrows(ActivationException.class, () -> activator.activateOffline(licenseFile("2009")));
        assertEquals("Unsupported license format 2009. Expected format 2017.", oldFormat.getMessage());
        // online: the license the activation server sent is not verified either, and its error codes are reported
        String sent = new String(licenseFile("2017").readAllBytes(), StandardCharsets.UTF_8);
        // The first argument is the server's reply text and the second an error code; only the
        // start of each message is matched.
        assertTrue(assertThrows(ActivationException.class, () -> activator.activateOnline(sent, null)).getMessage()
                .startsWith("The license received from the activation server is not valid."));
        // With no reply and code E42 the message quotes the code.
        assertTrue(assertThrows(ActivationException.class, () -> activator.activateOnline(null, "E42")).getMessage()
                .startsWith("Activation failed with error code E42."));

        // Neither refused path leaves state behind: still not activated, and no cydevia.lic in the
        // configured license directory.
        assertFalse(licenses.isActivated());
        assertFalse(new File(Configuration.getInstance().getLicenseDir(), "cydevia.lic").exists());
    }

    @Test
    void aTrialIsRefused()
    {
        ProductActivator activator = LicenseSecurityManager.getLicenseManager().getActivator();
        // A true canActivateTrial only permits the attempt; activateTrial still throws.
        assertTrue(activator.canActivateTrial());
        ActivationException refused = assertThrows(ActivationException.class, activator::activateTrial);
        assertEquals("Trial activation is not available: no evaluation license can be issued.", refused.getMessage());
        assertFalse(licenses.isActivated());
    }

    @Test
    void aLicenseGuardedFeatureIsRefusedForAUser() throws Exception
    {
        assertFalse(licenses.isFeatureAvailableForUser(FeatureEnum.WriteAccess, "admin"));
        assertFalse(licenses.isFeatureAvailableForUser(FeatureEnum.DocumentReading, "admin"));
        ISecurityService security = platform.lookupService(ISecurityService.class);
        // Inside doAsUser the current user is the logged-in administrator; both the current-user
        // feature check and the add-on check must be false, and the cast unboxes the action's
        // Boolean.
        assertFalse((Boolean) security.doAsUser(security.login("admin", "admin-secret", "test"), (PrivilegedAction<Boolean>) () ->
                licenses.isFeatureAvailableForCurrentUser(FeatureEnum.Reports) || security.hasAddonLicense("variants")));
        // With no license there is no users pool: the OrNull getter gives null, the plain getter
        // throws IllegalStateException.
        assertNull(licenses.getUsersPoolOrNull());
        assertThrows(IllegalStateException.class, licenses::getUsersPool);
    }

    @Test
    void behindTheCheckTheUsersLicenseDecidesItsFeatures()
    {
        assertTrue(FeatureEnum.Dashboards.isAvailableForUserLicense(UserLicenseEnum.REVIEWER, false));
        assertFalse(FeatureEnum.Dashboards.isAvailableForUserLicense(UserLicenseEnum.PRO, true));
        assertTrue(FeatureEnum.TestRunsWriteAccess.isAvailableForUserLicense(UserLicenseEnum.QA, false));
        assertFalse(FeatureEnum.TestRunsWriteAccess.isAvailableForUserLicense(UserLicenseEnum.REQUIREMENTS, true));
        // hats need an ALM license somewhere in the license
        assertTrue(FeatureEnum.Hats.isAvailableForUserLicense(UserLicenseEnum.QA, true));
        // QA with true grants Hats while ALM with false refuses it, so the user's own ALM license
        // does not make up for a false flag.
        assertFalse(FeatureEnum.Hats.isAvailableForUserLicense(UserLicenseEnum.ALM, false));
        // A null user license refuses without throwing, even with the flag set.
        assertFalse(FeatureEnum.WriteAccess.isAvailableForUserLicense(null, true));
    }
}
