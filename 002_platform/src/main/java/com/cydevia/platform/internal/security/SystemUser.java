package com.cydevia.platform.internal.security;

/**
 * Login and password of the internal system user, as contributed in the configuration.
 */
public class SystemUser
{
    private String login;
    private String password;

    public String getLogin()
    {
        return login;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
