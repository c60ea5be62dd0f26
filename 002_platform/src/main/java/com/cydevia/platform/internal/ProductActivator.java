/*
 * Activates the product license and tracks which license is currently active. Licenses arrive as
 * an offline stream, an online server response, a generated trial or a reload from the license
 * store, and every path ends in the synchronized activateLicense. That method runs LicenseChecker,
 * prepares the users pool and optionally saves the license. It then publishes the license in the
 * volatile activatedLicense field and notifies registered listeners. On node servers the
 * constructor also subscribes to store changes so that a changed license is reactivated
 * automatically, and a failure there leaves the node without an active license.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.config.IConfiguration;
import com.cydevia.core.config.ServerType;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.exceptions.IUserFriendlyException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProductActivator implements IProductActivator {
    @NotNull
    private static Logger log = Logger.getLogger(ProductActivator.class);

    /**
     * Durations in milliseconds, where DAY is 24 * 60 * 60 * 1000 = 86,400,000; only DAY is used,
     * for the creation-date tolerance.
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    @NotNull
    private final ILicenseSecurityManager licenseManager;
    @NotNull
    private LicenseStore licenseStore;
    @NotNull
    private PublicKey publicKey;

    /**
     * Written under the activateLicense lock, but also cleared by the store listener and read by
     * isActivated without locking, so volatile makes each write visible to other threads.
     */
    @Nullable
    private volatile ProductLicense activatedLicense;

    /**
     * A synchronized list, so addListener can run while fireActivated takes its snapshot.
     */
    @NotNull
    private List<IActivationListener> listeners = Collections.synchronizedList(new ArrayList<IActivationListener>());

    @NotNull
    private IConfiguration config;

    public ProductActivator(@NotNull ILicenseSecurityManager licenseManager, @NotNull IConfiguration config) {
        this.licenseManager = licenseManager;
        this.config = config;
        this.licenseStore = licenseManager.getLicenseStore();
        // Only nodes follow store changes; reactivate(false) rechecks the newly stored license
        // without reloading the users pool, and any failure clears the active license instead of
        // escaping from the listener.
        if (config.getServerType() == ServerType.NODE) {
            licenseStore.addLicenseListener(new LicenseStore.LicenseListener() {
                @Override
                public void licenseChanged() {
                    try {
                        reactivate(false);
                    } catch (Exception e) {
                        activatedLicense = null;
                        LicenseSecurityManager.log.error("Failed to activate new license for this node", e);
                        LicenseSecurityManager.log
                                .info("\n*******************************************************************\n" + " CYDEVIA IS NOT ACTIVATED\n"
                                        + "*******************************************************************");
                    }
                }
            });
        }
        this.publicKey = licenseManager.getPublicKey();
    }

    /**
     * Starts out already activated with the given license; no checks run and no listeners are
     * notified for it.
     */
    public ProductActivator(@NotNull LicenseSecurityManager licenseManager, @NotNull ProductLicense activatedLicense, @NotNull IConfiguration config) {
        this(licenseManager, config);
        this.activatedLicense = activatedLicense;
    }

    /**
     * Each call builds a fresh checker bound to this activator's license store, so the
     * hardware-key check compares against the store's current key.
     */
    public LicenseChecker getLicenseChecker(@NotNull ProductLicense license, @NotNull IConfiguration config) {
        return new LicenseChecker(license, licenseStore, config);
    }

    @Override
    public void addListener(@NotNull IActivationListener listener) {
        listeners.add(listener);
    }

    private void fireActivated(@NotNull ProductLicense license) {
        List<IActivationListener> listenersCopy;
        // The copy is made under the list's own monitor, which iterating a synchronized list
        // requires; listeners are then called outside that lock, so listeners added meanwhile do
        // not disturb the loop.
        synchronized (listeners) {
            listenersCopy = new ArrayList<IActivationListener>(listeners);
        }

        for (IActivationListener listener : listenersCopy) {
            // A failing listener is logged and the remaining listeners are still notified;
            // activation has already been published by this point.
            try {
                listener.activated(license);
            } catch (Exception e) {
                log.error("Activation listener threw exception", e);
            }
        }
    }

    @Override
    public boolean isActivated() {
        if (getActivatedLicense() != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    @Nullable
    public ProductLicense getActivatedLicense() {
        return activatedLicense;
    }

    /**
     * Re-applies the license the store already holds and reloads the users pool; the license is
     * not saved again.
     */
    public void reactivate() throws ActivationException {
        reactivate(true);
    }

    private void reactivate(boolean reloadUsersPool) throws ActivationException {
        // A missing license or one failing isValid aborts before any checker rule runs.
        ProductLicense currentLicense = licenseStore.getProductLicense();
        if (currentLicense == null) {
            throw new ActivationException("No valid license found.");
        }

        if (!currentLicense.isValid()) {
            throw new ActivationException("License file is invalid.");
        }

        activateLicense(currentLicense, false, reloadUsersPool);
    }

    public boolean canActivateTrial() {
        // A trial is possible only while nothing is activated and the store reports no license at
        // all.
        if (!isActivated() && !licenseStore.hasAnyLicense()) {
            return true;
        } else {
            return false;
        }
    }

    public void activateTrial() throws ActivationException {
        if (!canActivateTrial()) {
            throw new IllegalStateException("It is not possible to start trial anymore.");
        }

        // The evaluation license is tied to this machine's hardware key, serialized and fed
        // through the offline path, so it gets the same format, validity and checker tests and is
        // saved like a user-supplied file.
        EvaluationLicenseManager evalManager = new EvaluationLicenseManager(config);
        ProductLicense license = evalManager.createEvaluationLicense(licenseStore.getCurrentHardwareKey());
        InputStream licenseStream;
        try {
            // An IOException while serializing is rethrown unchecked rather than as an
            // ActivationException.
            licenseStream = license.getLicenseFile().toInputStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        activateOffline(licenseStream);
    }

    public void activateOffline(@NotNull InputStream newLicenseData) throws ActivationException {
        LicenseSecurityManager.log.info("Offline activation started");
        // Offline activation both saves the license and reloads the users pool; the offline flag
        // only shapes the invalid-license error.
        activateLicense(loadLicense(newLicenseData, true), true, true);
    }

    /**
     * Activate using the new format of activation action. Either license or
     * error code must be different from null.
     *
     * @param license
     * @param errorCode
     * @throws ActivationException
     *             if activation fails
     */
    public void activateOnline(@Nullable String license, @Nullable String errorCode) throws ActivationException {
        LicenseSecurityManager.log.info("Online activation started");

        // An error code takes precedence over any license text: for a code C the key is
        // activation.server.message.C, and if that key is not localized a generic message
        // containing C is shown instead.
        if (errorCode != null) {
            String localizationKey = new StringBuilder("activation.server.message.").append(errorCode).toString();
            Text message;
            if (Localization.keyExists(localizationKey)) {
                // message from the server exists - use this one
                message = Text.html(Localization.getString(localizationKey,
                        new String[] {CydeviaProperties.SUPPORT_CONTACT,
                        CydeviaProperties.SUPPORT_LICENSE_EMAIL}));
            } else {
                // message from the server does not exist - use message with error code
                message = Text.html(Localization.getString("activation.message.activationFailedServerWithCode",
                        new String[] {CydeviaProperties.SUPPORT_CONTACT,
                        errorCode}));
            }

            throw new ActivationException(message, null);
        }

        // With neither an error code nor a license the response holds nothing usable, so a generic
        // server failure is reported.
        if (license == null) {
            Text messageText = Text.html(Localization.getString("activation.message.activationFailedServer",
                    new String[] {CydeviaProperties.SUPPORT_CONTACT}));
            throw new ActivationException(messageText, null);
        }

        // Online licenses arrive as text and are wrapped in a stream so they can share the offline
        // loader; they are also saved and the pool reloaded.
        ProductLicense newLicense = loadLicense(StreamUtils.getStringInputStream(license), false);
        activateLicense(newLicense, true, true);
    }

    @NotNull
    private ProductLicense loadLicense(@NotNull InputStream newLicenseData, boolean offline) throws ActivationException {
        try {
            // A fresh license bound to this activator's public key; its file is filled from the
            // stream and each field is logged before any check.
            ProductLicense newLicense = new ProductLicense(publicKey);
            newLicense.getLicenseFile().load(newLicenseData);
            LicenseSecurityManager.logLicenseFields(newLicense.getLicenseFile());
            String licenseFormat = newLicense.getLicenseFormat();

            // Only format 2017 is accepted; any other value, including a missing one, is reported
            // with the expected and the found format.
            String expectedFormat = "2017";
            if (!expectedFormat.equals(licenseFormat)) {
                throw new ActivationException(Localization.getString("activation.license.invalidFormat",
                        new String[] {expectedFormat,
                        licenseFormat}));
            }

            // Validity is tested after the format, so a file in the wrong format gets the more
            // specific message.
            if (!newLicense.isValid()) {
                throw ActivationException.licenseInvalid(null, offline);
            }

            return newLicense;
        } catch (IOException e) {
            throw ActivationException.licenseInvalid(e, offline);
        }
    }

    /**
     * Synchronized so that user-triggered and store-triggered activations run one at a time;
     * nothing is published unless every step succeeds.
     */
    private synchronized void activateLicense(@NotNull ProductLicense license, boolean store, boolean reloadUsersPool) throws ActivationException {
        List<String> problems = getLicenseChecker(license, config).check();

        // Only the first problem is reported, so the order of checks in LicenseChecker.check
        // decides which message the user sees.
        if (!problems.isEmpty()) {
            String problem = problems.get(0);
            throw new ActivationException(problem);
        }

        try {
            // The first activation creates the users pool from the license; later ones reload it
            // from the stored users file only when asked, and a reload returning false aborts the
            // activation.
            IUsersPool usersPool = licenseManager.getUsersPoolOrNull();
            if (usersPool == null) {
                usersPool = licenseManager.createUsersPool(license);
            } else {
                if (reloadUsersPool && !licenseManager.reloadUsersPool(license, licenseStore.loadUsersFile(), true)) {
                    throw new RuntimeException("Users pool was not reloaded");
                }
            }

            // The license is saved only after the users pool step has succeeded.
            if (store) {
                licenseStore.saveLicense(license);
            }
        } catch (Exception e) {
            // User-friendly failures become ActivationExceptions carrying their message, with the
            // stack trace logged only at debug level; any other failure is wrapped unchecked.
            if (e instanceof IUserFriendlyException) {
                LicenseSecurityManager.log.error("Activation failed: " + e.getMessage());
                if (LicenseSecurityManager.log.isDebugEnabled()) {
                    LicenseSecurityManager.log.debug("Activation failed", e);
                }
                throw new ActivationException(e.getMessage());
            }
            throw new RuntimeException(e);
        }

        // Published only after checks, pool setup and saving have succeeded, and before listeners
        // are told.
        activatedLicense = license;

        LicenseSecurityManager.log
                .info("\n*******************************************************************\n" + " Cydevia successfully activated\n"
                        + "*******************************************************************");

        fireActivated(license);
    }

    /**
     * Applies the license rules that go beyond the signature and format: creation date, hardware
     * key, expiration and the coordinator node limit.
     */
    public static class LicenseChecker {
        @NotNull
        private ProductLicense license;
        @NotNull
        private LicenseStore licenseStore;
        @NotNull
        private IConfiguration config;

        public LicenseChecker(@NotNull ProductLicense license, @NotNull LicenseStore licenseStore, @NotNull IConfiguration config) {
            this.license = license;
            this.licenseStore = licenseStore;
            this.config = config;
        }

        /**
         * Checks (or re-checks) whether the currently selected license is
         * correct.
         *
         * @return list of errors found, if empty then license should be
         *         correctly activated.
         */
        @NotNull
        public List<String> check() {
            // Runs all four checks in a fixed order and keeps every non-null message; an empty
            // list means the license passed.
            List<String> problems = new ArrayList<String>();
            processCheckResult(checkCreationDate(), problems);
            processCheckResult(checkHardwareKey(), problems);
            processCheckResult(checkExpiration(), problems);
            processCheckResult(checkRunningNodesLimit(), problems);

            return problems;
        }

        private void processCheckResult(@Nullable String problem, @NotNull List<String> problems) {
            if (problem != null) {
                problems.add(problem);
            }
        }
        
        @Nullable
        public String checkCreationDate() {
            Date creationDate = license.getDateCreated();
            // Allows a creation date up to three days ahead of the local clock: a license created
            // four days ahead is still one day ahead after subtracting and fails, while one
            // created two days ahead passes.
            long creation = creationDate.getTime() - DAY * 3;
            if (creation > System.currentTimeMillis()) {
                return Localization.getString("activation.license.invalidDate");
            }
            return null;
        }

        @Nullable
        public String checkHardwareKey() {
            String licenseHwKey = license.getHardwareKey();
            // A license without a hardware key is accepted on any machine.
            if (licenseHwKey == null) {
                // null check, no need to check key
                LicenseSecurityManager.log.debug("License without Hardware Key");
                return null;
            }

            String generatedHwKey = licenseStore.getCurrentHardwareKey();
            // The message shows the current machine key first and the key in the license second.
            if (!generatedHwKey.equals(licenseHwKey)) {
                return Localization.getString("activation.license.invalidHardwareKey", new String[] {generatedHwKey, licenseHwKey});
            }
            return null;
        }

        @Nullable
        public String checkExpiration() {
            if (license.isExpired()) {
                return Localization.getString("activation.license.expired");
            } else {
                return null;
            }
        }
        
        @Nullable
        public String checkRunningNodesLimit() {
            // Only coordinators enforce the node limit, and only a limit of exactly 0 is rejected;
            // every other value passes here.
            if (config.getServerType() == ServerType.COORDINATOR) {
                if (license.getRunningNodesLimit() == 0) {
                    return Localization.getString("activation.license.instancesNotAllowed");
                }
            }
            return null;
        }
    }
}
