/*
 * Completes an SSO login from a SASL AuthorizeCallback. The authentication id is stripped of any
 * domain, the SSO provider supplies credentials for that user, and those are fed together with the
 * AuthorizeCallback to the wrapped CallbackHandler. The whole sequence runs as the system user.
 * SaslRuntimeException carries the checked AuthenticationFailedException out of the
 * PrivilegedAction, and login unwraps it again. Services are looked up from the platform on each
 * call.
 */
package com.cydevia.platform.internal.security.auth;

import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.IUserCredentials;
import com.cydevia.platform.security.auth.SSOAuthenticationProvider;
import com.cydevia.platform.security.auth.UserAuthenticationProvider;

import java.io.IOException;
import java.security.PrivilegedAction;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SSOLoginHandlerImpl implements SSOLoginHandler
{
    @NotNull
    private static final Logger log = Logger.getLogger(SSOLoginHandlerImpl.class);
    @NotNull
    private final CallbackHandler callbackHandler;

    public SSOLoginHandlerImpl(@NotNull CallbackHandler callbackHandler)
    {
        this.callbackHandler = callbackHandler;
    }

    @NotNull
    private String removeDomainName(@NotNull String username)
    {
        // Keeps the part before the first @, so "user@REALM" becomes "user", and a name without @
        // is returned as is.
        int ix = username.indexOf('@');
        if (ix >= 0)
        {
            return username.substring(0, ix);
        }
        return username;
    }

    @Override
    public void login(@NotNull final AuthorizeCallback authCallback) throws AuthenticationFailedException
    {
        // The login itself runs as the system user
        ISecurityService securityService = getSecurityService();

        try
        {
            securityService.doAsSystemUser(new PrivilegedAction<Void>()
            {
                @Override
                public Void run()
                {
                    try
                    {
                        loginInternal(authCallback);
                    }
                    catch (AuthenticationFailedException ex)
                    {
                        // PrivilegedAction.run cannot throw checked exceptions, so the failure is
                        // wrapped here and unwrapped in the catch below.
                        throw new SaslRuntimeException(ex);
                    }
                    return null;
                }
            });
        }
        catch (SaslRuntimeException ex)
        {
            // Restores the original AuthenticationFailedException so that callers see the declared
            // checked exception.
            throw (AuthenticationFailedException) ex.getCause();
        }
    }

    private void loginInternal(@NotNull AuthorizeCallback authCallback) throws AuthenticationFailedException
    {
        String username = authCallback.getAuthenticationID();
        username = removeDomainName(username);

        // The login id and password from the credentials returned by ensureSSOUser, not the raw
        // callback name, are what the handler receives.
        IUserCredentials credentials = getSSOAuthenticationProvider().ensureSSOUser(username);

        loginInternal(credentials.getLoginId(), credentials.getPassword(), authCallback);
    }

    @SuppressWarnings("restriction")
    private void loginInternal(@NotNull String username, @NotNull String password, @NotNull AuthorizeCallback authCallback) throws AuthenticationFailedException
    {
        final NameCallback nameCallback = new NameCallback("username");

        final PasswordCallback passwordCallback = new PasswordCallback("password", false);

        nameCallback.setName(username);
        passwordCallback.setPassword(password.toCharArray());

        try
        {
            // All three callbacks go to the handler in one call: name first, then password, then
            // the caller's own AuthorizeCallback.
            callbackHandler.handle(new Callback[]{nameCallback, passwordCallback, authCallback});
        }
        catch (SaslRuntimeException ex)
        {
            // If findException yields an AuthenticationFailedException for this runtime exception,
            // it is rethrown as the checked failure; otherwise the runtime exception propagates
            // unchanged.
            AuthenticationFailedException authEx = (AuthenticationFailedException) ExceptionUtils.findException(ex, AuthenticationFailedException.class);
            if (authEx != null)
            {
                throw authEx;
            }
            throw ex;
        }
        catch (IOException | UnsupportedCallbackException ex)
        {
            log.error("Could not process login handler", ex);
            // I/O and unsupported-callback problems are logged and rethrown unchecked, not
            // reported as failed authentication.
            throw new RuntimeException(ex);
        }
    }

    @NotNull
    protected ISecurityService getSecurityService()
    {
        // Because these lookups are protected, a subclass can supply its own services instead of
        // the platform's.
        return PlatformContext.getPlatform().lookupService(ISecurityService.class);
    }

    @NotNull
    protected UserAuthenticationProvider getUserAuthenticationProvider()
    {
        return PlatformContext.getPlatform().lookupService(UserAuthenticationProvider.class);
    }

    @NotNull
    protected SSOAuthenticationProvider getSSOAuthenticationProvider()
    {
        return PlatformContext.getPlatform().lookupService(SSOAuthenticationProvider.class);
    }
}
