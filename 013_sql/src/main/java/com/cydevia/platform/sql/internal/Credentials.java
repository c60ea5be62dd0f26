/*
 * Holds fixed login names and passwords for three built-in accounts, with the passwords read from
 * the SQL module's database configuration when the class is first loaded.
 */
package com.cydevia.platform.sql.internal;

import com.cydevia.core.config.IDatabaseConfiguration;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Wrapper to provide credentials to some "generated" accounts.
 */
public class Credentials implements Serializable {
    private static final long serialVersionUID = -829355443951699298L;
    
    /**
     * Fetched during static initialization, before the password constants below, so SqlModule's
     * configuration must be available before this class is first touched.
     */
    private static final IDatabaseConfiguration config = SqlModule.getConfiguration();

    public static final String ADMIN_USER_LOGIN = "admin";
    /**
     * Uses a fixed literal when no admin password is configured.
     */
    public static final String ADMIN_USER_PASSWD = config.adminUserPassword()!=null?config.adminUserPassword():"ADMIN_PASSWORD_PLACEHOLDER";

    public static final String RO_USER_LOGIN = "cydevia_readonly";
    // falls back to a randomly generated password when none is configured
    public static final String RO_USER_PASSWD = config.roUserPassword()!=null?config.roUserPassword():Long.toHexString(new SecureRandom().nextLong());
    
    public static final String EXT_USER_LOGIN = "external";
    /**
     * Not final, so init() can reassign it from configuration after class loading.
     */
    public static String EXT_USER_PASSWD;
    
    static {
        init();
    }

    public static void init() {
        EXT_USER_PASSWD = config.externalUserPassword();
        
    }

    private Credentials() {
    }
}
