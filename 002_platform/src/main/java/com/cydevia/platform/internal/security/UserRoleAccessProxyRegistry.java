/*
 * Holds a single publicly assignable UserRoleAccessProxy, which is null until assigned.
 */
package com.cydevia.platform.internal.security;

public class UserRoleAccessProxyRegistry {

    public static UserRoleAccessProxy instance;
}
