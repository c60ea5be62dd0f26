/*
 * Checked exception signalling a failed login or authentication attempt, carrying only a message.
 */
package com.cydevia.platform.security;

public class AuthenticationFailedException extends Exception {

    private static final long serialVersionUID = 8956855238809905099L;

    public AuthenticationFailedException(String s) {
        super(s);
    }
}
