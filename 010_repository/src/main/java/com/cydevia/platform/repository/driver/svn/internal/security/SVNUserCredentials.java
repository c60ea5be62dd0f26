/*
 * Holds an SVN username with its password stored encrypted by the provider's shared encryptor, and
 * decrypts it again on every getPassword call. toString shows only the key and login, with the
 * password masked, so debug logs that print credentials never show it.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import com.cydevia.platform.security.IUserCredentials;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Contains encrypted copy of the user's password.
 */
final class SVNUserCredentials implements IUserCredentials, Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String username;
	@NotNull
	private final String password;

	SVNUserCredentials(@NotNull final String username, @NotNull final String password) {
		super();
		this.username = username;
		this.password = SVNSSOAuthenticationProvider.encryptor.encrypt(password);
	}

	public String getKey() {
		// Always the constant "default".
		return "default";
	}

	@Override
	public String getLoginId() {
		return username;
	}

	@Override
	public String getPassword() {
		return SVNSSOAuthenticationProvider.encryptor.decrypt(password);
	}

	@Override
	public String toString() {
		return String.format("SVNUserCredentials[key=%s,login=%s,password=xxx]", getKey(), getLoginId());
	}

}
