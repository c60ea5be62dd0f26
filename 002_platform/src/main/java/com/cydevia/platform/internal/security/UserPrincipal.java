/*
 * Wraps a non-null user name as a java.security.Principal that can be destroyed; after destroy,
 * getName and toString throw IllegalStateException.
 */
package com.cydevia.platform.internal.security;

import java.security.Principal;

public class UserPrincipal implements Principal
{
	private boolean destroyed = false;
	private final String name;
	
	public UserPrincipal(String name)
	{
		if(name == null)
		{
			throw new NullPointerException("Null name is not allowed.");
		}

		this.name = name;
	}
	public String getName()
	{
		checkDestroyed();
		return name;
	}

	private void checkDestroyed()
	{
		if(isDestroyed())
		{
			throw new IllegalStateException("This principal was destroyed.");
		}
	}
	
	public boolean isDestroyed()
	{
		return destroyed;
	}
	/**
	 * This cannot be undone, since there is no way to clear the flag.
	 */
	public void destroy()
	{
		this.destroyed = true;
	}
	
	/**
	 * Hashes the name alone, so destroyed and live principals with the same name share a hash,
	 * though equals tells them apart by the flag.
	 */
	public int hashCode()
	{
		return name.hashCode();
	}
	public boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		if(obj instanceof UserPrincipal)
		{
			UserPrincipal other = (UserPrincipal)obj;
			if(destroyed == other.destroyed
				&& name.equals(other.name))
			{
				return true;
			}
			return false;
		}
		return false;
	}
	@Override
	public String toString()
	{
		checkDestroyed();
		return new StringBuilder("UserPrincipal[").append(name).append("]").toString();
	}
}
