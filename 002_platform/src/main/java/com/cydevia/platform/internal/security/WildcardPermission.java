/*
 * Wraps a persistence permission whose name embeds a key, replacing the key with * so that one
 * wrapper stands for that name with any key. Candidate names are checked with matches, their
 * assignments are grouped per key with addKeyAssignments, and evaluate resolves each group.
 * processCollectedResults then writes the outcomes out under the rebuilt names prefix + key +
 * suffix. Results live in the collectedResults map passed in, which is shared with every parent
 * wrapper from getParentPermissions, so once a key is evaluated, matches rejects it from then on.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.platform.security.IPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
* Allows to support parametrized permissions (with wildcard key - prefix and suffix) in a way that they will be calculable.
* If prefix or suffix is empty it means key must be at the wildcard's path's end/beginning.
*/
public class WildcardPermission implements IPermission
{
	private static final char WILDCARD = '*';
	private static final String INVALID_MARK = "INVALID";

	@SuppressWarnings({"unused"})
	public static IPermission maybeWrap(@NotNull IPermission permission, @NotNull Map<String, PermissionAssignment> collectedResults)
	{
		String name = permission.getName();

		if(PersistencePermissionHelper.isPersistencePermission(name))
		{
			String key = PersistencePermissionHelper.extractKeyFromName(name);
			if(key != null)
			{
				// Splits the name around the last occurrence of the key: for a name P+K+S with
				// extracted key K, the prefix is P, the suffix is S and the wrapper is named P*S.
				// When the helper yields no key, the permission is returned unchanged.
				int ix = name.lastIndexOf(key);
				permission = new WildcardPermission(permission, name.substring(0, ix), name.substring(ix + key.length()), collectedResults);
			}
		}
		return permission;
	}
	
	@NotNull
	private final IPermission wrapped;
	private final String name;
	private final String prefix, suffix;
	@NotNull
	private final Map<String, List<PermissionAssignment>> keyAssignments = new HashMap<String, List<PermissionAssignment>>();
	@NotNull
	private final Map<String, PermissionAssignment> collectedResults;

	//private constructor gives guarantee that this permission cannot be created from outside this class 
	private WildcardPermission(@NotNull IPermission inner, @NotNull String prefix, @NotNull String suffix, @NotNull Map<String, PermissionAssignment> collectedResults)
	{
		this.wrapped = inner;
		this.prefix = prefix;
		this.suffix = suffix;
		this.name = new StringBuilder(prefix).append(WILDCARD).append(suffix).toString();
		this.collectedResults = collectedResults;
	}
	@Override
	@NotNull
	public String getName()
	{
		return name;
	}
	@Override
	@NotNull
	public IPermission[] getParentPermissions()
	{
		IPermission[] parents = wrapped.getParentPermissions();
		IPermission[] result = new IPermission[parents.length];
		for(int i=0; i<parents.length; i++)
		{
			result[i] = maybeWrap(parents[i], collectedResults);
		}
		return result;
	}
	@Nullable
	private String extractKey(@NotNull String permissionName)
	{
		// The length check stops the prefix and suffix from overlapping. For example, prefix "a."
		// and suffix ".r" give key "x" for "a.x.r", but null for "a.r", which is shorter than the
		// two together.
		return permissionName.length() >= prefix.length() + suffix.length()
				&& permissionName.startsWith(prefix) && permissionName.endsWith(suffix)
				? permissionName.substring(prefix.length(), permissionName.length() - suffix.length())
				: null;
	}
	public boolean matches(@NotNull String otherName)
	{
		String key = extractKey(otherName);
		//drop permission if results were already calculated for it
		if(key == null || collectedResults.containsKey(key))
		{
			return false;
		}

		return true;
	}
	public void addKeyAssignments(@NotNull IPermission other, @NotNull List<PermissionAssignment> ass)
	{
		String key = extractKey(other.getName());
		// Assignments from several permissions with the same key accumulate in one list until
		// evaluate consumes them.
		List<PermissionAssignment> asses = keyAssignments.get(key);
		if(asses == null)
		{
			keyAssignments.put(key, asses = new ArrayList<PermissionAssignment>());
		}
		asses.addAll(ass);
	}
	public void markInvalid()
	{
		//We are using special key instead boolean member to allow semi-invalid permissions for the same path with different keys
		collectedResults.put(INVALID_MARK, null);
	}
	public boolean isInvalid()
	{
		return collectedResults.containsKey(INVALID_MARK);
	}
	public void evaluate(@NotNull PermissionResolver resolver, @NotNull ContextPermissionAssignments cpAssignments, @NotNull IPermission permission, @Nullable String userName)
	{
		for(Map.Entry<String, List<PermissionAssignment>> e : keyAssignments.entrySet())
		{
			// Each key's list is resolved once. Clearing afterwards means a second evaluate call
			// adds nothing, and matches then rejects those keys.
			collectedResults.put(e.getKey(), resolver.evaluate(e.getValue(), cpAssignments, permission, userName));
		}
		
		keyAssignments.clear();
	}
	public void processCollectedResults(Map<String, PermissionAssignment> ppMap)
	{
		for(Map.Entry<String, PermissionAssignment> e : collectedResults.entrySet())
		{
			ppMap.put(new StringBuilder(prefix).append(e.getKey()).append(suffix).toString(), e.getValue());
		}
	}
	@Override
	@NotNull
	public Collection<String> getDynamicRoles(@Nullable String user)
	{
		return wrapped.getDynamicRoles(user);
	}
	@Override
	@Nullable
	public Boolean isInCustomSet(@Nullable String customSet)
	{
		return wrapped.isInCustomSet(customSet);
	}
	@Override
	public int hashCode()
	{
		return name.hashCode();
	}
	@Override
	public boolean equals(Object o)
	{
		// Equality rests on the wildcard name alone, so wrappers of different permissions with the
		// same prefix and suffix compare equal.
		if(o instanceof WildcardPermission && ((WildcardPermission)o).name.equals(name))
		{
			return true;
		}
		return false;
	}
	@Override
	public String toString()
	{
		return name;
	}

}
