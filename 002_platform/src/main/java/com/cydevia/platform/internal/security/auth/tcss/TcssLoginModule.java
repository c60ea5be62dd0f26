package com.cydevia.platform.internal.security.auth.tcss;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.ConfigurationException;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * JAAS login of the server side of the TCSS single sign-on. The server reaches the service by URL and
 * needs no credentials of its own, so the login only checks that the service URL is configured, and
 * the subject is left as it is.
 */
public final class TcssLoginModule implements LoginModule {

    private boolean succeeded;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        // Nothing is read from the subject, the callback handler or the options.
    }

    @Override
    public boolean login() throws LoginException {
        // The app ID names this login context, so only the service URL is left to check.
        try {
            Configuration.getInstance().security().tcsso().serviceUrl();
        } catch (ConfigurationException ex) {
            LoginException loginEx = new LoginException(ex.getMessage());
            loginEx.initCause(ex);
            throw loginEx;
        }
        succeeded = true;
        return true;
    }

    @Override
    public boolean commit() {
        return succeeded;
    }

    @Override
    public boolean abort() {
        boolean result = succeeded;
        succeeded = false;
        return result;
    }

    @Override
    public boolean logout() {
        succeeded = false;
        return true;
    }
}
