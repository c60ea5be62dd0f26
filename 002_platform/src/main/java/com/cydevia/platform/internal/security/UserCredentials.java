/*
 * Holds a key, login and optional password as an IUserCredentials value that can be marked
 * destroyed. Once destroy is called, every getter throws IllegalStateException. Equality, hashing
 * and toString keep working and reflect the destroyed state.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.platform.security.IUserCredentials;

public class UserCredentials implements IUserCredentials
{
	private boolean destroyed = false;
	/**
	 * The constructor rejects a null key or login with NullPointerException, but password may be
	 * null.
	 */
	private final String key, login, password;
	
	public UserCredentials(String key, String login, String password)
	{
		if(key == null)
		{
			throw new NullPointerException("Null key is not allowed.");
		}
		if(login == null)
		{
			throw new NullPointerException("Null login is not allowed.");
		}

		this.key = key;
		this.login = login;
		this.password = password;
	}
	public String getLoginId()
	{
		checkDestroyed();
		return login;
	}
	
	public String getPassword()
	{
		checkDestroyed();
		return password;
	}

	public String getKey()
	{
		checkDestroyed();
		return key;
	}
	
	private void checkDestroyed()
	{
		if(isDestroyed())
		{
			throw new IllegalStateException("This credentials were destroyed.");
		}
	}
	
	public boolean isDestroyed()
	{
		return destroyed;
	}
	/**
	 * This only sets a flag and cannot be undone; the stored strings stay referenced.
	 */
	public void destroy()
	{
		this.destroyed = true;
	}
	
	/**
	 * A destroyed copy and a live copy of the same data hash differently because the flag adds 7,
	 * matching equals, which also compares the flag.
	 */
	public int hashCode()
	{
		int hash = destroyed ? 7 : 0;
		hash += (key.hashCode() * 11 + login.hashCode()) * 11;
		if(password != null)
		{
			hash += password.hashCode();
		}
		return hash;
	}
	public boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		if(obj instanceof UserCredentials)
		{
			UserCredentials other = (UserCredentials)obj;
			if(destroyed != other.destroyed)
			{
				return false;
			}
			if(password == null)
			{
				if(key.equals(other.key) && login.equals(other.login) && other.password == null)
				{
					return true;
				}
				return false;
			}
			else
			{
				if(key.equals(other.key) && login.equals(other.login) && password.equals(other.password))
				{
					return true;
				}
				return false;
			}
		}
		return false;
	}
	@Override
	public String toString()
	{
		String dest = isDestroyed() ? "DESTROYED," : "";
		// The password itself is never written out; only the placeholder xxx appears, even when
		// the password is null.
		return new StringBuilder("UserCredentials[").append(dest).append("key=").append(key).append(",login=").append(login).append(",password=xxx]").toString();
	}
}
