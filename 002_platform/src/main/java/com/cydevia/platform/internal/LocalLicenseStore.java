/*
 * Keeps the product license and the users file in the configured license directory. init scans
 * that directory for .lic files, keeps the text of the first one that loads and validates under
 * the given public key, and records which file it came from. getProductLicense later re-parses
 * that text with the same key, so init must run first. saveLicense checks a new license, backs up
 * every existing .lic file and writes the new one under a fixed name. The users file is read and
 * written at a path that defaults to a file inside the license directory.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.config.IConfiguration;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.PublicKey;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalLicenseStore implements LicenseStore {
    /**
     * Shares the license security manager's logger, so messages from both classes go to one log.
     */
    private static Logger log = LicenseSecurityManager.log;

    private static final String USERS_FILE = "users";
    private static final String NEW_LICENSE_FILE = "cydevia.lic";
    private static final String LICENSE_EXTENSION = ".lic";
    private final @NotNull IConfiguration config;
    private final @NotNull File licenseDir;
    /**
     * Set only by findValidLicense when a valid file is found; it stays null otherwise, and
     * saveLicense does not update it.
     */
    private File licenseLocation;
	private File usersLocation;
    /**
     * Text form of the current valid license. It is null until init finds a license or saveLicense
     * stores one, and while it is null getProductLicense returns null.
     */
    private String licenseContent;
    private boolean hasAnyLicense;
    private @Nullable PublicKey publicKey;

    public LocalLicenseStore(@NotNull IConfiguration config) {
        this.config = config;
        licenseDir = config.getLicenseDir();
        usersLocation = new File(licenseDir, USERS_FILE);
    }

    /**
     * Replaces the users file location derived from the license directory in the constructor.
     * @param usersFile the new location
     */
    public void setUsersFileLocation(@NotNull File usersFile) {
        usersLocation = usersFile;
    }

    @Override
    public void init(PublicKey publicKey) {
        this.publicKey = publicKey;
        // If no file validates, licenseContent keeps its previous value, which is null on a fresh
        // store.
        ProductLicense validLicense = findValidLicense(publicKey);
        if (validLicense != null) {
            licenseContent = validLicense.toString();
        }
    }

    @Override
    public boolean hasAnyLicense() {
        return hasAnyLicense;
    }

    /**
     * Builds a new ProductLicense on each call by parsing the stored text, so callers never share
     * one instance. A parse failure is rethrown unchecked.
     */
    @Override
    public ProductLicense getProductLicense() {
        if (licenseContent == null) {
            return null;
        }
        ProductLicense productLicense = new ProductLicense(publicKey);
        try {
            productLicense.loadFromString(licenseContent);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return productLicense;
    }

    @Override
    public UsersFile loadUsersFile() throws IOException {
        UsersFile usersFile = new UsersFile();
	    usersFile.load(usersLocation);
        return usersFile;
    }

	@Override
	public void saveUsersFile(final UsersFile newUsersFile) throws IOException {
		newUsersFile.save(usersLocation);
		// safeSave calls back with the file to write. The callback encodes the users file text
		// with the platform default charset, because getBytes() is called with no argument.
		FileHelper.safeSave(usersLocation, new FileHelper.ISafeSaver() {
			@Override
			public void save(File file) throws IOException {
				String newContent = newUsersFile.toString();
				FileHelper.copyStreamToFile(new ByteArrayInputStream(newContent.getBytes()), file);
			}
		}, true);
	}

    @Override
	public void saveLicense(@NotNull final ProductLicense newLicense) throws IOException {
        // An invalid license is rejected before any in-memory or on-disk state changes.
        if (!newLicense.isValid()) {
            throw new IllegalArgumentException("newLicense is invalid");
        }
        // The in-memory content changes before the files are written, so if the backup or the
        // write throws, getProductLicense already returns the new license.
        licenseContent = newLicense.toString();
	    // Runs before the write, so a previous cydevia.lic is backed up but the new one is not.
	    renameLicenseFiles();
		File newLicenseLocation = new File(licenseDir, NEW_LICENSE_FILE);
		FileHelper.safeSave(newLicenseLocation, new FileHelper.ISafeSaver() {
			@Override
			public void save(File file) throws IOException {
                newLicense.getLicenseFile().save(file);
			}
		}, false);
	}

	/**
	 * Every file ending in .lic, not only the fixed-name one, is passed to backupFile with the
	 * suffix "old".
	 */
	private void renameLicenseFiles() throws IOException {
        for (File file : licenseDir.listFiles()) {
            if (file.getName().endsWith(LICENSE_EXTENSION)) {
                FileHelper.backupFile(file, "old");
            }
        }
    }


    @Nullable
    private ProductLicense findValidLicense(PublicKey publicKey) {
        if (log.isInfoEnabled()) {
            log.info("Searching for valid license file in " + licenseDir.getAbsolutePath());
        }
        // Only names ending in .lic are considered. listFiles returns null when the directory is
        // missing or unreadable, and the JDK does not guarantee its order, so which valid file
        // counts as first depends on that order.
        File[] licFiles = licenseDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(LICENSE_EXTENSION);
            }
        });
        ProductLicense validProductLicense = null;
        if (licFiles == null) {
            return null;
        }
        // Counts files that are present, valid or not: one corrupted .lic file makes hasAnyLicense
        // true while no license is returned. The flag stays false when listFiles returns null.
        hasAnyLicense = licFiles.length > 0;
        for (File licFile : licFiles) {
            ProductLicense productLicense = new ProductLicense(publicKey);
            LicenseFile licenseFile = productLicense.getLicenseFile();
            if (log.isInfoEnabled()) {
                log.info("Trying to load license file " + licFile.getName());
            }
            try {
                licenseFile.load(licFile);
                LicenseSecurityManager.logLicenseFields(licenseFile);
                // A file that loads but fails validation is logged as corrupted and the scan moves
                // on. A load exception is logged and skipped the same way.
                if (productLicense.isValid()) {
                    validProductLicense = productLicense;
                    licenseLocation = licFile;
                    return validProductLicense;
                }
                log.error("License file " + licFile.getName() + " is corrupted");
            } catch (Exception e) {
                log.error("Unable to read license file " + licFile.getName() + ": " + e.getLocalizedMessage(), e);
            }
        }
        return validProductLicense;
    }

    @Override
    public String getUsersFileLocation() {
        return usersLocation.getAbsolutePath();
    }

    /**
     * One lock per store, returned unchanged by getExclusiveLock, so all callers synchronize on
     * the same object.
     */
    private ReentrantLock exclusiveLock = new ReentrantLock();

    @Override
    @NotNull
    public Lock getExclusiveLock() {
        return exclusiveLock;
    }

    @Override
    @Nullable
    public File getLicenseFileLocation() {
        return licenseLocation;
    }

    @Override
    public void addLicenseListener(@NotNull LicenseListener licenseListener) {
        // Listeners are not supported by this store; every call throws.
        throw new UnsupportedOperationException();
    }


	@Override
	@NotNull
	public String getCurrentHardwareKey() {
		// A new generator is built from the configuration on each call, so the key is recomputed
		// rather than cached.
		return new HardwareKeyGenerator(config).generateKey();
	}
}
