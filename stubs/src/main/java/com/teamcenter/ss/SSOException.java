package com.teamcenter.ss;

/**
 * Stand-in for the outside TCSS single sign-on client, not that library: the failure of a request to the
 * single sign-on service (refused or unreachable).
 */
public class SSOException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SSOException(String message)
    {
        super(message);
    }

    public SSOException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
