package com.teamcenter.ss;

/**
 * Stand-in for the outside TCSS single sign-on client, not that library: a token the single sign-on service
 * issued for one target application.
 */
public final class SSOAppToken
{
    private final String sessionKey;

    public SSOAppToken(String sessionKey)
    {
        this.sessionKey = sessionKey;
    }

    /**
     * The key the target application presents to the single sign-on service to prove the user's session.
     */
    public String getSSOSessionKey()
    {
        return sessionKey;
    }
}
