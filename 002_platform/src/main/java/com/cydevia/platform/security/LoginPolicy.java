/*
 * Answers login questions by asking the security service for LoginPermission with a null context,
 * either for the current subject or for a named user.
 */
package com.cydevia.platform.security;

public class LoginPolicy implements ILoginPolicy {

    private final ISecurityService securityService;

    public LoginPolicy(ISecurityService securityService) {
        // A missing service fails here at construction instead of on the first login check.
        if (securityService == null) {
            throw new IllegalArgumentException("securityService is null");
        }

        this.securityService = securityService;
    }

    @Override
    public boolean canLogin() {
        return securityService.hasPermission(new LoginPermission(), null);
    }

    @Override
    public boolean canLogin(String user) {
        return securityService.hasPermission(user, new LoginPermission(), null);
    }
}
