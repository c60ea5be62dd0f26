package com.cydevia.platform.spi.security;

import com.cydevia.core.util.Intern;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a user-roles configuration, mapping user names to roles.
 * <p>
 * It can optionally be linked to a parent configuration, which is used as a
 * read-only source when reading users and roles. On the first modification the
 * parent's entries are merged into this configuration and the link is dropped.
 * </p>
 */
public class UserRolesConfig {
	@NotNull
	private static final Logger log = Logger.getLogger(UserRolesConfig.class);

	/**
	 * Set backed by an ArrayList to keep insertion order. contains is linear, and the list is
	 * trimmed after each add to keep memory small. Removal uses the inherited AbstractSet path
	 * through the list iterator.
	 */
	private static class RoleSet extends AbstractSet<String> {
		@NotNull
		private final ArrayList<String> inner = new ArrayList<String>();

		@Override
		public int size() {
			return inner.size();
		}

		@Override
		public boolean add(String s) {
			// Role names pass through the shared intern before being stored or compared.
			s = intern.intern(s);
			if (!inner.contains(s)) {
				inner.add(s);
				inner.trimToSize();
				return true;
			}
			return false;
		}

		@Override
		public Iterator<String> iterator() {
			return inner.iterator();
		}
	}

	@NotNull
	public static final String ELM_USER_ROLES = "user-roles";
	@NotNull
	public static final String ELM_USER = "user";
	@NotNull
	public static final String ELM_ROLE = "role";
	@NotNull
	public static final String ATTR_NAME = "name";

	@NotNull
	private static final Intern intern = new Intern(10000);

	/**
	 * Maps user name to roles.
	 */
	@NotNull
	private final Map<String, RoleSet> user2roles;

	/**
	 * Parent configuration, used read-only until the first modification.
	 */
	private UserRolesConfig parent;

	@NotNull
	private static Map<String, RoleSet> parseDocument(@NotNull final Document config, @Nullable final ILocation loc) {
		final Map<String, RoleSet> u2r = new LinkedHashMap<String, RoleSet>();
		final Element el = config.getDocumentElement();

		// iterate over users
		for (final Element userElm : DOMHelper.getContainedElements(el, ELM_USER)) {
			final String name = extractNameAttr(userElm, loc);
			if (name != null) {
				RoleSet roles = u2r.get(name);
				if (roles == null) {
					// A user with no valid roles still gets an entry, so it shows up in getUsers
					// and in serialize.
					u2r.put(intern.intern(name), roles = new RoleSet());
				}
				for (final Element roleElm : DOMHelper.getContainedElements(userElm, ELM_ROLE)) {
					final String roleName = extractNameAttr(roleElm, loc);
					if (roleName != null) {
						roles.add(roleName);
					}
				}
			}
		}
		return u2r;
	}

	@Nullable
	private static String extractNameAttr(@NotNull final Element element, @Nullable final ILocation loc) {
		// A missing or blank name is logged and the element skipped. For a user element, all of
		// its roles are skipped too.
		final String name = StringUtils.getNullIfEmptyTrimmed(DOMHelper.getAttributeValue(element, ATTR_NAME));
		if (name == null) {
			log.error("Missing required 'name' attribute of element " + element + (loc != null ? " on location " + loc : ""));
		}
		return name;
	}

	public UserRolesConfig() {
		user2roles = new LinkedHashMap<String, RoleSet>();
		parent = null;
	}

	/**
	 * Initializes content of config from specified <code>config</code>
	 * instance.
	 * @param config non-null document that describes content of the config
	 *            file
	 */
	public UserRolesConfig(@NotNull final Document config) {
		this(config, null);
	}

	public UserRolesConfig(@NotNull final Document config, @Nullable final ILocation loc) {
		user2roles = parseDocument(config, loc);
		parent = null;
	}

	/**
	 * Constructs config by loading info from specified <code>in</code>.
	 * After loading the stream is closed.
	 * @param parent optional parent config
	 * @param in config file as input stream
	 */
	public UserRolesConfig(@Nullable final UserRolesConfig parent, @NotNull final InputStream in) {
		this(parent, in, null);
	}

	public UserRolesConfig(@Nullable final UserRolesConfig parent, @NotNull final InputStream in, @Nullable final ILocation loc) {
		try {
			user2roles = parseDocument(DOMHelper.parseDocument(in, "UTF-8"), loc);
		} catch (Exception e) {
			throw new RuntimeException("Unable to process.", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// well do nothing
			}
		}

		// The parent is linked only after parsing succeeded; a failed parse throws before any
		// object exists.
		this.parent = parent;
	}

	public boolean isGlobal() {
		if (parent == null) {
			return true;
		} else {
			return false;
		}
	}

	public Document serialize() {
		Document doc;
		try {
			doc = DOMHelper.createDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("[Deployment problem]", e);
		}

		final Element userRolesElm = doc.createElement(ELM_USER_ROLES);
		doc.appendChild(userRolesElm);

		// Writes the merged view, so users and roles inherited from the parent are flattened into
		// the output.
		for (final String userName : getUsers()) {
			final Collection<String> roles = getRoles(userName, true);
			final Element userElm = doc.createElement(ELM_USER);
			userElm.setAttribute(ATTR_NAME, userName);
			userRolesElm.appendChild(userElm);

			for (final String role : roles) {
				final Element roleElm = doc.createElement(ELM_ROLE);
				roleElm.setAttribute(ATTR_NAME, role);
				userElm.appendChild(roleElm);
			}
		}

		return doc;
	}

	/**
	 * Merges the parent's entries into this config and detaches the parent.
	 */
	private void writeMode() {
		if (parent != null) {
			final UserRolesConfig p = parent;
			final Iterator i = p.getUsers().iterator();
			// The parent must be cleared before merging. While it is set, getRoles returns a fresh
			// combined set, and additions to it would not persist.
			parent = null;
			// The parent's merged view is copied, including anything the parent itself inherits.
			while (i.hasNext()) {
				final String userName = (String) i.next();
				getRoles(userName, false).addAll(p.getRoles(userName, true));
			}
		}
	}

	/**
	 * Returns the set of users for this configuration. Never returns
	 * <code>null</code>.
	 */
	@NotNull
	public Set<String> getUsers() {
		// parent.getUsers always returns a new set, so adding to it leaves the parent untouched.
		final Set<String> p = parent != null ? parent.getUsers() : new LinkedHashSet<String>();
		p.addAll(user2roles.keySet());
		return p;
	}

	/**
	 * Returns the set of roles of the given user name. Never returns
	 * <code>null</code>.
	 */
	@NotNull
	public Set<String> getUserRoles(@NotNull final String userName) {
		return new LinkedHashSet<String>(getRoles(userName, true));
	}

	/**
	 * Returns the set of roles of the given user name. Never returns
	 * <code>null</code>.
	 */
	@NotNull
	private RoleSet getRoles(@NotNull final String userName, final boolean readOnly) {
		RoleSet result = null;

		// With a parent, the result is always a new combined set. Changes to it are lost, which is
		// why every mutator calls writeMode first.
		if (parent != null) {
			result = new RoleSet();
			result.addAll(parent.getRoles(userName, readOnly));
		}

		RoleSet roles = user2roles.get(userName);
		if (roles == null) {
			roles = new RoleSet();
			// Read-only lookups of unknown users return an empty set without creating an entry.
			if (!readOnly) {
				user2roles.put(intern.intern(userName), roles);
			}
		}

		if (result != null) {
			result.addAll(roles);
		} else {
			// Without a parent, the stored set itself is returned, so changes go straight into the
			// config.
			result = roles;
		}

		return result;
	}

	/**
	 * Returns list of users that has the given role attached. Never returns
	 * <code>null</code>.
	 */
	@NotNull
	public Set<String> getUsersWithRole(@NotNull final String role) {
		final Set<String> result = new LinkedHashSet<String>();

		for (final String userName : getUsers()) {
			if (getRoles(userName, true).contains(role)) {
				result.add(userName);
			}
		}

		return result;
	}

	/**
	 * Completely removes user entry from the configuration.
	 * @param userName user name
	 * @return <code>true</code> if this change actually did something to
	 *         configuration.
	 */
	public boolean removeUser(@NotNull final String userName) {
		writeMode();
		// After writeMode, users inherited from the parent are in the own map, so they can be
		// removed as well.
		if (user2roles.remove(userName) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes role from all users
	 * @param role role name
	 * @return <code>true</code> if this change actually did something to
	 *         configuration.
	 */
	public boolean removeRole(@NotNull final String role) {
		writeMode();
		boolean modified = false;

		for (final Set<String> roles : user2roles.values()) {
			// Uses |= so every user's set is visited. Users left with no roles keep their entries.
			modified |= roles.remove(role);
		}

		return modified;
	}

	/**
	 * Assigns role to user
	 * @param userName user name
	 * @param role role name
	 * @return <code>true</code> if this user didn't have the given role
	 *         attached
	 */
	public boolean addUserRole(@NotNull final String userName, @NotNull final String role) {
		writeMode();
		// Creates an entry for an unknown user, so the result is true for any first role.
		return getRoles(userName, false).add(role);
	}

	/**
	 * Deletes role from user
	 * @param userName user name
	 * @param role role name
	 * @return <code>true</code> if this change actually did something to
	 *         configuration.
	 */
	public boolean removeUserRole(@NotNull final String userName, @NotNull final String role) {
		writeMode();
		// For an unknown user this leaves an empty entry, which then appears in getUsers and
		// serialize.
		return getRoles(userName, false).remove(role);
	}

}
