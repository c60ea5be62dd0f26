package com.cydevia.platform.internal;

/**
 * Internal class (for usage in {@link LicenseSecurityManager},
 * {@link UsersPool} and other activation-related classes)
 */
public enum RegistrationResult {
	/**
	 * if user was registered now
	 */
	OK_REGISTERED_NEW,
	/**
	 * if user was already registered, so it exists in the users file
	 */
	OK_EXISTS,
	/**
	 * if user was already registered with a different license
	 */
	ERROR_DIFFERENT_LICENSE,
	/**
	 * if all slots are already taken
	 */
	ERROR_NO_FREE_SLOTS,
	/**
	 * if some error occurred when reading or updating the users file
	 */
	ERROR_ACCESSING_USERS_FILE
}
