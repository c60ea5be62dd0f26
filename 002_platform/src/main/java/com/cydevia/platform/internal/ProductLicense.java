/*
 * Wraps a LicenseFile and exposes its named fields as typed properties, leaving date and integer
 * conversion to LicenseFile. Per-user-type counts use attribute names produced by each
 * LicenseType's name builder. The license ends one day after its expiration date. Validity first
 * tries the signature against the public key and then falls back to the evaluation license rules.
 * Add-on licenses are recovered by scanning field names for user-count suffixes.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.IConfiguration;
import com.cydevia.core.util.StreamUtils;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class representing Cydevia license file. Contains the structure with fields
 * defined by {@link LicenseFile}, plus methods to access them.
 */
public class ProductLicense {
	/**
	 * May be null; it is only passed on to LicenseFile.isValid.
	 */
	private final PublicKey publicKey;

	@NotNull
	private final LicenseFile licenseFile;
	/**
	 * Used only to build the evaluation license manager in isValid.
	 */
	private final IConfiguration config;

	// list of license fields
	public static final String ATTR_GENERATED_BY = "generatedBy";
	public static final String ATTR_DATE_CREATED = "dateCreated";
	public static final String ATTR_USER_NAME = "userName";
	public static final String ATTR_USER_EMAIL = "userEmail";
	public static final String ATTR_USER_COMPANY = "userCompany";
	public static final String ATTR_PRODUCT = "product";
	public static final String ATTR_LICENSE_FORMAT = "licenseFormat";
	public static final String ATTR_EXPIRATION_DATE = "expirationDate";
	public static final String ATTR_HW_KEY = "hardwareKey";
	public static final String ATTR_LICENSE_TYPE = "licenseType";
	/**
	 * Read as the running-nodes limit, which coordinators reject when it is 0.
	 */
	public static final String ATTR_MULTIINSTANCE_RUNNING_INSTANCES = "multiInstanceRunningInstances";

	/**
	 * Uses the global Configuration instance for the evaluation fallback in isValid.
	 */
	public ProductLicense(@Nullable PublicKey publicKey) {
		this(publicKey, Configuration.getInstance());
	}

	public ProductLicense(@Nullable PublicKey publicKey, @NotNull IConfiguration config) {
		this.publicKey = publicKey;
		this.config = config;
		this.licenseFile = new LicenseFile();
	}

	@NotNull
	public LicenseFile getLicenseFile() {
		return licenseFile;
	}

	public String getGeneratedBy() {
		return licenseFile.getFieldValue(ATTR_GENERATED_BY);
	}

	public void setGeneratedBy(String generatedBy) {
		licenseFile.setFieldValue(ATTR_GENERATED_BY, generatedBy);
	}

	public Date getDateCreated() {
		return licenseFile.getFieldValueAsDate(ATTR_DATE_CREATED);
	}

	public void setDateCreated(Date dateCreated) {
		licenseFile.setFieldValueAsDate(ATTR_DATE_CREATED, dateCreated);
	}

	public String getCustomerName() {
		return licenseFile.getFieldValue(ATTR_USER_NAME);
	}

	public void setCustomerName(String name) {
		licenseFile.setFieldValue(ATTR_USER_NAME, name);
	}

	public String getCustomerEmail() {
		return licenseFile.getFieldValue(ATTR_USER_EMAIL);
	}

	public void setCustomerEmail(String email) {
		licenseFile.setFieldValue(ATTR_USER_EMAIL, email);
	}

	public String getCustomerCompany() {
		return licenseFile.getFieldValue(ATTR_USER_COMPANY);
	}

	public void setCustomerCompany(String company) {
		licenseFile.setFieldValue(ATTR_USER_COMPANY, company);
	}

	public String getProductName() {
		return licenseFile.getFieldValue(ATTR_PRODUCT);
	}

	public void setProductName(String product) {
		licenseFile.setFieldValue(ATTR_PRODUCT, product);
	}

	public String getLicenseFormat() {
		return licenseFile.getFieldValue(ATTR_LICENSE_FORMAT);
	}

	public void setLicenseFormat(String licenseFormat) {
		licenseFile.setFieldValue(ATTR_LICENSE_FORMAT, licenseFormat);
	}

	public Date getExpirationDate() {
		return licenseFile.getFieldValueAsDate(ATTR_EXPIRATION_DATE);
	}

	public void setExpirationDate(Date expirationDate) {
		licenseFile.setFieldValueAsDate(ATTR_EXPIRATION_DATE, expirationDate);
	}

	/**
	 * Requires an expiration date; isExpired calls this only after isExpirable has confirmed one.
	 */
	public long getExpirationTime() {
		// With an expiration date at midnight of day D, adding one calendar day gives midnight of
		// day D+1, so the whole expiration day stays usable.
		Calendar expirationDate = Calendar.getInstance();
		expirationDate.setTime(getExpirationDate());
		// the license stays valid until one day after the expiration date
		expirationDate.add(Calendar.DAY_OF_MONTH, 1);
		return expirationDate.getTimeInMillis();
	}

	@Nullable
	public String getHardwareKey() {
		return licenseFile.getFieldValue(ATTR_HW_KEY);
	}

    public int getRunningNodesLimit() {
        return licenseFile.getFieldValueAsInteger(ATTR_MULTIINSTANCE_RUNNING_INSTANCES);
    }
    
    public void setRunningNodesLimit(int limit) {
        licenseFile.setFieldValueAsInteger(ATTR_MULTIINSTANCE_RUNNING_INSTANCES, limit);
    }
    
    /**
     * Each user license type supplies its own attribute name through its name builder, so the
     * counts for different types live in separate fields.
     */
    public int getNamedUsersForLicense(LicenseType userLicense) {
		String namedUsersAttribute = userLicense.nameBuilder().getNamedUsersAttribute();
		return licenseFile.getFieldValueAsInteger(namedUsersAttribute);
	}

	public void setNamedUsersForLicense(LicenseType userLicense, int namedUsers) {
		String namedUsersAttribute = userLicense.nameBuilder().getNamedUsersAttribute();
		licenseFile.setFieldValueAsInteger(namedUsersAttribute, namedUsers);
	}

	public int getConcurrentUsersForLicense(LicenseType userLicense) {
		String concurrentUsersAttribute = userLicense.nameBuilder().getConcurrentUsersAttribute();
		return licenseFile.getFieldValueAsInteger(concurrentUsersAttribute);
	}

	public void setConcurrentUsersForLicense(LicenseType userLicense, int concurrentUsers) {
		String concurrentUsersAttribute = userLicense.nameBuilder().getConcurrentUsersAttribute();
		licenseFile.setFieldValueAsInteger(concurrentUsersAttribute, concurrentUsers);
	}

	public String getLicenseProfile() {
		return licenseFile.getFieldValue(ATTR_LICENSE_TYPE);
	}

	public void setLicenseProfile(String profile) {
		licenseFile.setFieldValue(ATTR_LICENSE_TYPE, profile);
	}

	public void setHardwareKey(@Nullable String hardwareKey) {
        licenseFile.setFieldValue(ATTR_HW_KEY, hardwareKey);
	}

	/**
	 * A license without an expiration date never expires.
	 */
	public boolean isExpirable() {
		if (getExpirationDate() != null) {
			return true;
		}

		return false;
	}

	public boolean isExpired() {
		if (isExpirable()) {
			long expirationTime = getExpirationTime();
			// Expired once the current time passes the end computed by getExpirationTime.
			if (expirationTime < System.currentTimeMillis()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public boolean isEvaluation() {
		// A case-insensitive suffix test on the profile, so a profile ending in Eval or EVAL
		// counts as an evaluation.
		return getLicenseProfile().toLowerCase().endsWith("eval");
	}

	public boolean isValid() {
		// A failed signature check is not final: a file accepted by the evaluation license manager
		// also counts as valid.
		if (licenseFile.isValid(publicKey)) {
			return true;
		} else {
			EvaluationLicenseManager evalLicenseManager = new EvaluationLicenseManager(config);
			return evalLicenseManager.isValid(licenseFile);
		}		
	}

	public void loadFromString(@NotNull String licenseContent) throws IOException {
		// Loads the same way as from a stream, with the string wrapped by StreamUtils.
		licenseFile.load(StreamUtils.getStringInputStream(licenseContent));
	}

	@Override
	public String toString() {
		return licenseFile.toString();
	}

	@NotNull
	public Set<AddonLicense> getAddonLicenses() {
		Set<AddonLicense> addons = new HashSet<AddonLicense>();
		// Only fields ending in NamedUsers or ConcurrentUsers are considered, and the suffix is
		// cut off to get the id, so xNamedUsers gives x.
		for (String addon : licenseFile.getFieldNames()) {
			if (addon.endsWith("NamedUsers")) {
				addon = addon.substring(0, addon.length() - "NamedUsers".length());
			} else if (addon.endsWith("ConcurrentUsers")) {
				addon = addon.substring(0, addon.length() - "ConcurrentUsers".length());
			} else {
				continue;
			}

			// Ids that match a user license type are skipped and the rest become add-ons; the set
			// keeps one entry when an add-on has both a named and a concurrent field.
			if (UserLicenseEnum.fromStringOrNull(addon) == null) {
				// not a user license, so it is an add-on
				addons.add(AddonLicense.fromAddonId(addon));
			}
		}
		return addons;
	}
}
