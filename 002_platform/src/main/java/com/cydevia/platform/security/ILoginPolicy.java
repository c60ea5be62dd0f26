package com.cydevia.platform.security;

/**
 * ILoginPolicy interface implements logic for checking whether current user or
 * user specified as argument can log in. Policy is using
 * {@link com.cydevia.platform.security.LoginPermission} as base for checking
 * login permissions. {@link ILoginPolicy#canLogin(String)} is intended to be
 * used by login modules, {@link ILoginPolicy#canLogin()} is intended to be
 * used by applications whenever they need to find out if current user is
 * allowed to log in.
 */
public interface ILoginPolicy {

    /**
     * Check if current user have
     * {@link com.cydevia.platform.security.LoginPermission} permission
     *
     * @return true if current user can log in
     */
    boolean canLogin();

    /**
     * Check if user with specified name have
     * {@link com.cydevia.platform.security.LoginPermission} permission
     *
     * @return true if user with specified name can log in
     */
    boolean canLogin(String user);
}
