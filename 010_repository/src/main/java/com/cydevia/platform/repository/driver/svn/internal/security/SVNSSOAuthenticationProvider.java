/*
 * Gives SVN credentials to users who signed in through single sign-on. The password is generated
 * and written into the repository's passwd file, which is svnserve or HTTP depending on the
 * repository URI scheme. Issued credentials are cached in a pool, and a read-write lock guards
 * that pool. Both the pool and the lock come from the cluster service when running in a cluster,
 * and are local otherwise. ensureSSOUser reuses a pooled password while the authentication source
 * still accepts it. ensureSSOUser and removeSSOUser change the passwd file first and the pool
 * second, under the write lock and a file lock next to the passwd file.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import com.cydevia.cluster.ClusterService;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.ConfigurationException;
import com.cydevia.core.config.ISecurityConfiguration;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.locks.FileLock;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.security.PasswordEncryptor;
import com.cydevia.platform.security.IUserCredentials;
import com.cydevia.platform.security.auth.SSOAuthenticationProvider;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * SSO authentication provider for the SVN repository.
 * 
 * It maintains user credentials' cache & users pool and ensures their consistency (sync).
 */

public final class SVNSSOAuthenticationProvider implements SSOAuthenticationProvider {

	@NotNull
	private static final Logger log = Logger.getLogger(SVNSSOAuthenticationProvider.class);

	/**
	 * Characters a generated password is drawn from.
	 */
	@NotNull
	private static final String DICTIONARY = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz~!@#$%.:^&*";
	private static final int PASSWORD_LENGTH = 20;
	@NotNull
	private static final SecureRandom random = new SecureRandom();
	@NotNull
	static final PasswordEncryptor encryptor = PasswordEncryptor.getInstance("<ENCRYPTION_KEY>");

	/**
	 * Set by a field initializer, so it runs before the constructor body, and a malformed
	 * repository URI makes construction fail.
	 */
	@NotNull
	private final URI repositoryURI = getRepoUri();
	@NotNull
	private final IAuthenticationSource authSource;
	// credentials of the ensured SSO users, by username
	@NotNull
	private final Map<String, SVNUserCredentials> ssoUsersPool;
	@NotNull
	private final ReadWriteLock lock;

	/**
	 * @param authSource contains the actual authentication source (e.g. LDAP)
	 */
	public SVNSSOAuthenticationProvider(@NotNull final ClusterService clusterService,
			@NotNull final IAuthenticationSource authSource) {
		super();
		this.authSource = authSource;

		// In a cluster the pool is a map store at the cluster's SSO users location, and the lock
		// is a read-write lock obtained from the cluster service at the matching lock location.
		if (clusterService.isCluster()) {
			final String clusterId = clusterService.info().getCluster().getId();

			final ILocation ssoUsersPath = clusterService.location().cluster(clusterId).ssoUsers();
			final ILocation lockPath = clusterService.location().cluster(clusterId).ssoUsersLock();

			this.ssoUsersPool = clusterService.store().createMapStore(ssoUsersPath);
			this.lock = clusterService.locks().newReadWriteLock(lockPath);
		} else {
			this.ssoUsersPool = new HashMap<>();
			this.lock = new ReentrantReadWriteLock();
		}
	}

	@NotNull
	private URI getRepoUri() {
		final String repo = Configuration.getInstance().repo();
		try {
			return new URI(repo);
		} catch (final URISyntaxException ex) {
			final String message = "Could not work with repository uri: " + repo;
			log.error(message, ex);
			throw new RuntimeException(message, ex);
		}
	}

	/**
	 * Builds a new passwd file object on every call, so the file's current content is read each
	 * time. A URI with no scheme makes the string switch throw NullPointerException.
	 */
	@NotNull
	private SVNPasswdFile createFile() {
		try {
			final String protocol = repositoryURI.getScheme();
			final ISecurityConfiguration securityConfig = Configuration.getInstance().security();
			switch (protocol) {
			case "svn": {
				final String svnServePasswdFile = securityConfig.svnServePasswdFile();
				return new SVNServePasswdFile(Paths.get(svnServePasswdFile));
			}
			case "https":
			case "http": {
				final String htpasswdPath = securityConfig.htpasswdFile();
				final String svnHttpPasswdFile = securityConfig.svnHttpPasswdFile();
				return new SVNAuthPasswdFile(new File(svnHttpPasswdFile), htpasswdPath, false);
			}
			default:
				throw new IllegalStateException("Protocol '" + protocol + "' is not supported yet for SSO setup.");
			}
		} catch (final ConfigurationException ex) {
			final String message = "Could not determine configuration for passwd file for repository: " + repositoryURI;
			log.error(message, ex);
			// The configuration exception is rethrown unchanged after logging; I/O failures are
			// wrapped in an unchecked exception.
			throw ex;
		} catch (final IOException ex) {
			final String message = "Could not work with passwd file for repository: " + repositoryURI;
			log.error(message, ex);
			throw new RuntimeException(message, ex);
		}
	}

	/**
	 * Ensures single SSO user, i.e. new will be created or existing one synced.
	 * 
	 * It reuses existing user credentials if the credentials are valid:
	 * <ul>
	 * <li>check provided {@code username} with the system user (its credentials are returned)</li>
	 * <li>try stored credentials for user (existing are fine)</li>
	 * <li>otherwise generate a new password and write it to the passwd file</li>
	 * </ul>
	 * 
	 * @param username the username
	 * @return the IUserCredentials containing username and password used for SVN authentication
	 */
	@NotNull
	public IUserCredentials ensureSSOUser(@NotNull final String username) {
		// The configured system user skips the lock and the pool, and always gets the password
		// from the configuration.
		if (isSystemUser(username)) {
			return getSystemUserCredentials();
		}
		lock.writeLock().lock();
		try {
			if (log.isDebugEnabled()) {
				log.debug("Ensure SSO user: " + username);
			}
			SVNUserCredentials userCredentials = ssoUsersPool.get(username);
			if (log.isDebugEnabled()) {
				log.debug("SSO user credentials: " + userCredentials);
			}
			// A pooled entry is dropped and replaced when the authentication source no longer
			// accepts its password, for example after the passwd file changed elsewhere.
			if (userCredentials == null || !verifyCredentials(userCredentials)) {

				final String password = generatePassword();
				userCredentials = new SVNUserCredentials(username, password);
				// Writes the file before updating the pool, so a failed write leaves the pool as
				// it was and the exception reaches the caller.
				createUser(username, password);
				ssoUsersPool.put(username, userCredentials);
				if (log.isDebugEnabled()) {
					log.debug("SSO user generated with credentials: " + userCredentials);
				}
			}
			return userCredentials;
		} finally {
			lock.writeLock().unlock();
		}
	}

	private void createUser(@NotNull final String username, @NotNull final String password) {
		final SVNPasswdFile file = createFile();
		// The lock file sits beside the passwd file with a ".lock" suffix, and the file is changed
		// and saved only while it is held. Any failure is logged and rethrown as
		// GeneralAuthException with a localized message.
		File passwdLockFile = new File(file.getPath() + ".lock");
		try {
			FileLock.runWith(passwdLockFile, new RunnableWEx<Void>() {
				@Override
				public Void runWEx() throws Exception {
					file.createUser(username, password);
					file.save();
					return null;
				}
			});
		} catch (final Exception ex) {
			log.error("Unable to update the passwd file: " + file.getPath().toString(), ex);
			throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdatePasswdFile",
					new String[] { file.getPath().toString() }), ex);
		}
	}

	private boolean isSystemUser(@NotNull final String username) {
		return Configuration.getInstance().userManagement().systemUser().equals(username);
	}

	private boolean verifyCredentials(@NotNull final SVNUserCredentials credentials) {
		final boolean status = authSource.checkCredentials(credentials.getLoginId(), credentials.getPassword());
		if (log.isDebugEnabled()) {
			log.debug("Verifying SSO credentials: " + credentials + ", status: " + status);
		}
		return status;
	}

	@NotNull
	private SVNUserCredentials getSystemUserCredentials() {
		final String username = Configuration.getInstance().userManagement().systemUser();
		final String password = Configuration.getInstance().userManagement().systemUserPassword();
		return new SVNUserCredentials(username, password);
	}

	/**
	 * Removes a SSO user.
	 */
	public void removeSSOUser(@NotNull final String username) {
		if (isSystemUser(username)) {
			return;
		}
		lock.writeLock().lock();
		try {
			if (log.isDebugEnabled()) {
				log.debug("Remove SSO user: " + username);
			}
			// Runs before the pool removal, so when the file update throws, the user stays in the
			// pool.
			deleteUser(username);
			ssoUsersPool.remove(username);
		} finally {
			lock.writeLock().unlock();
		}
	}

	private void deleteUser(@NotNull final String username) {
		final SVNPasswdFile file = createFile();
		File passwdLockFile = new File(file.getPath() + ".lock");
		try {
			FileLock.runWith(passwdLockFile, new RunnableWEx<Void>() {
				@Override
				public Void runWEx() throws Exception {
					file.deleteUser(username);
					file.save();
					return null;
				}
			});
		} catch (final Exception ex) {
			log.error("Unable to update the passwd file: " + file.getPath().toString(), ex);
			throw new GeneralAuthException(Localization.getString("core.repository.message.unableToUpdatePasswdFile",
					new String[] { file.getPath().toString() }), ex);
		}
	}

	/**
	 * @return an unmodifiable set of usernames for which {@link #ensureSSOUser(String)} was called previously with success.
	 */
	@NotNull
	public Set<String> getSSOUsers() {
		lock.readLock().lock();
		try {
			// Returns a copy taken under the read lock, so later pool changes do not show through.
			return Collections.<String> unmodifiableSet(new HashSet<>(ssoUsersPool.keySet()));
		} finally {
			lock.readLock().unlock();
		}
	}

	@NotNull
	private static String generatePassword() {
		final StringBuilder sb = new StringBuilder(PASSWORD_LENGTH);
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			sb.append(DICTIONARY.charAt(random.nextInt(DICTIONARY.length())));
		}
		return sb.toString();
	}

}
