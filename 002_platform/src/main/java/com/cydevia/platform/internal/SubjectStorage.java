package com.cydevia.platform.internal;

import com.cydevia.core.util.UUID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;

/**
 * Storage of subjects under generated username and password pairs.
 */
public class SubjectStorage {

	private static SubjectStorage instance = new SubjectStorage();

	public static SubjectStorage getInstance() {
		return instance;
	}

	/**
	 * Represents a key in the storage.
	 */
	private static final class Key {
		/**
		 * Username. It is generated using UUID.nextUUID() function by default.
		 */
		public final String username;
		/**
		 * Password. It is generated using UUID.nextUUID() function by default.
		 */
		public final String password;

		public Key() {
			this(UUID.nextUUID(), UUID.nextUUID());
		}

		public Key(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		public int hashCode() {
			return this.username.hashCode() ^ this.password.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj instanceof Key) {
				Key other = (Key) obj;

				if (this.username.equals(other.username)
						&& this.password.equals(other.password)) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Storage for subjects.
	 */
	private Map<Key, Subject> storage = new ConcurrentHashMap<Key, Subject>();

	/**
	 * Store a subject into the storage.
	 * 
	 * @param subject
	 *            The subject for storage.
	 * @return The generated username and password to the subject in the
	 *         storage.
	 */
	public String[] storeSubject(Subject subject) {
		Key key = new Key();

		storage.put(key, subject);

		return new String[] { key.username, key.password };
	}

	/**
	 * Get the subject stored using storeSubject method.
	 * 
	 * @param username
	 *            The "username" item in the stored subject.
	 * @param password
	 *            The "password" item in the stored subject.
	 * @return The stored subject or null if the subject is missing.
	 */
	public Subject getStoredSubject(String username, String password) {
		return storage.get(new Key(username, password));
	}

	/**
	 * Release the subject from the storage.
	 * 
	 * @param username
	 *            The "username" item in the stored subject.
	 * @param password
	 *            The "password" item in the stored subject.
	 */
	public void releaseStoredSubject(String username, String password) {
		storage.remove(new Key(username, password));
	}
}
