/*
 * Login ID and password pair tagged by a key; DEFAULT_CREDENTIALS_KEY names the default entry.
 */
package com.cydevia.platform.security;

public interface IUserCredentials {

    String DEFAULT_CREDENTIALS_KEY = "default";

    String getKey();

    String getLoginId();

    String getPassword();

}
