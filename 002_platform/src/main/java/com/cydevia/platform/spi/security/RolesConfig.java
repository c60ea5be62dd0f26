package com.cydevia.platform.spi.security;

import com.cydevia.core.util.xml.DOMHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Simple object that represents content of a roles configuration document.
 */
public class RolesConfig {
	/**
	 * <pre>
	 * &lt;roles&gt;
	 *   &lt;role defaultHat='supervisor'&gt;
	 *     mr
	 *   &lt;/role&gt;
	 *   &lt;role&gt;
	 *     heavy
	 *   &lt;/role&gt;
	 * &lt;/roles&gt;
	 * </pre>
	 */
	public static final String ELM_ROLES = "roles";
	public static final String ELM_ROLE = "role";
	public static final String AT_DEFAULT_HAT = "defaultHat";

	/**
	 * Maps role name to default hat.
	 */
	private final Map defaultHats;

	public RolesConfig() {
		defaultHats = new LinkedHashMap();
	}

	/**
	 * The root must already be a roles element; see parseDocument.
	 */
	public RolesConfig(final Document dom) {
		defaultHats = parseDocument(dom);
	}

	/**
	 * Constructs roles config by loading info from specified <code>in</code>.
	 * After loading the stream is closed.
	 */
	public RolesConfig(final InputStream in) {
		// Checked before the try block, so null raises IllegalArgumentException instead of failing
		// inside the finally block on close.
		if (in == null) {
			throw new IllegalArgumentException("In can't be null");
		}

		// Any parse failure is wrapped in a RuntimeException. The stream is closed in every case,
		// and errors while closing are ignored.
		try {
			defaultHats = parseDocument(DOMHelper.parseDocument(in, "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException("Unable to process.", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// well do nothing
			}
		}
	}

	private Map parseDocument(final Document dom) {
		final Element rolesElm = dom.getDocumentElement();
		final Map result = new LinkedHashMap();

		// Only checked when assertions are enabled; otherwise a differently named root is still
		// scanned for role children.
		assert (rolesElm != null) && ELM_ROLES.equals(DOMHelper.getTagName(rolesElm));

		final List roles = DOMHelper.getContainedElements(rolesElm, ELM_ROLE);

		for (final Iterator iter = roles.iterator(); iter.hasNext();) {
			final Element roleElm = (Element) iter.next();
			final String role = DOMHelper.getContainedText(roleElm);

			// Role elements without text are skipped.
			if (role != null) {
				// Per DOM, a missing attribute yields an empty string, not null. serialize omits
				// blank hats, so both forms round-trip the same way.
				final String defaultHat = roleElm.getAttribute(AT_DEFAULT_HAT);
				// A repeated role overwrites the earlier hat but keeps its first position in the
				// map.
				result.put(role, defaultHat);
			}
		}

		return result;
	}

	public Document serialize() {
		Document doc;
		try {
			doc = DOMHelper.createDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("[Deployment problem]", e);
		}

		final Element rolesElm = doc.createElement(ELM_ROLES);
		doc.appendChild(rolesElm);

		for (final Iterator iter = defaultHats.entrySet().iterator(); iter.hasNext();) {
			final Map.Entry entry = (Map.Entry) iter.next();
			final String role = (String) entry.getKey();
			final String defaultHat = (String) entry.getValue();

			final Element roleElm = doc.createElement(ELM_ROLE);

			// Null and blank hats are both written without the attribute.
			if ((defaultHat != null) && (defaultHat.trim().length() > 0)) {
				roleElm.setAttribute(AT_DEFAULT_HAT, defaultHat);
			}

			roleElm.appendChild(doc.createTextNode(role));
			rolesElm.appendChild(roleElm);
		}

		return doc;
	}

	/**
	 * Combining roles configs results in appending roles from every config.
	 * @param other config to combine
	 */
	public void addAll(final RolesConfig other) {
		// For roles present in both configs, the other config's hat wins, and each role keeps its
		// existing position.
		defaultHats.putAll(other.defaultHats);
	}

	/**
	 * Returns a copy of the roles this config contains.
	 * @return set of role names
	 */
	public Set getRoles() {
		// A copy, so callers cannot add or remove roles through it.
		return new LinkedHashSet(defaultHats.keySet());
	}

	/**
	 * Adds role to set
	 * @param role role name
	 * @return <code>true</code> if role wasn't part of configuration
	 */
	public boolean addRole(final String role) {
		if (defaultHats.keySet().contains(role)) {
			return false;
		}

		// A newly added role has no default hat.
		defaultHats.put(role, null);

		return true;
	}

	/**
	 * Removes role from set
	 * @param role role name
	 * @return <code>true</code> if role was part of configuration
	 */
	public boolean removeRole(final String role) {
		final boolean result = defaultHats.keySet().contains(role);
		// Removal is unconditional; the result only reports whether the role was there beforehand.
		defaultHats.remove(role);

		return result;
	}

	/**
	 * Sets default hat for role. If the role is not present yet, it gets added.
	 * @param role role name
	 * @param hatId default hat
	 * @return <code>true</code> if this is new or updated value
	 */
	public boolean setDefaultHatForRole(final String role, final String hatId) {
		// Checked before put, because put returns null both for an absent role and for a role
		// whose hat is null.
		final boolean roleExisted = defaultHats.keySet().contains(role);
		final String oldDefault = (String) defaultHats.put(role, hatId);

		// False only when the role already existed with an equal hat. An empty-string hat and a
		// null hat count as different.
		if (roleExisted && (((oldDefault == null) && (hatId == null)) || ((oldDefault != null) && oldDefault.equals(hatId)))) {
			// nothing to set
			return false;
		}

		return true;
	}

	/**
	 * Gets default hat for role or <code>null</code> if this role doesn't
	 * exist
	 * @param role role name
	 * @return Can return <code>null</code>
	 */
	public String getDefaultHatForRole(final String role) {
		return (String) defaultHats.get(role);
	}
}
