/*
 * Logs a user in by binding to the configured LDAP directory with that user's password, then makes
 * sure the server knows the user. ldapAuthenticate first binds with the configured bind account to
 * search for the user's entry, then binds again as that entry with the given password; the
 * successful bind is the whole check, and that connection is closed at once. Password refusals and
 * a missing or ambiguous entry become AuthenticationFailedException, while other directory errors
 * become RuntimeException, so an unreachable directory is not reported as a wrong password.
 */
package com.cydevia.platform.internal.security.auth;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.ISecurityConfiguration;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.security.SecurityService;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.auth.UserAuthenticationProvider;
import com.cydevia.platform.spi.security.IAuthenticationSource;

import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user authentication provider of the server: checks a user's password against the LDAP directory of
 * the configuration (com.cydevia.security.ldap.*) and creates a user the server does not know yet at its
 * first login, when auto-creation is configured. A user is known once it holds global roles; creating it
 * gives it the "everyone" role, as the server's own user creation does.
 */
public class LdapUserAuthenticationProvider implements UserAuthenticationProvider
{
    @NotNull
    private static final Logger log = Logger.getLogger(LdapUserAuthenticationProvider.class);

    @NotNull
    private final ISecurityService securityService;
    @NotNull
    private final IAuthenticationSource authSource;

    public LdapUserAuthenticationProvider(@NotNull ISecurityService securityService, @NotNull IAuthenticationSource authSource)
    {
        this.securityService = securityService;
        this.authSource = authSource;
    }

    @Override
    public void ldapAuthenticate(@NotNull String username, @Nullable String password, @NotNull String source) throws AuthenticationFailedException
    {
        // An empty password would make the bind an unauthenticated one, which LDAP servers accept.
        if (password == null || password.isEmpty())
        {
            throw failed(username, "no password");
        }
        // The LDAP settings are fetched anew for each login rather than kept in a field.
        ISecurityConfiguration.ILdapConfiguration ldap = Configuration.getInstance().security().ldap();
        String userDn = findUserDn(ldap, username);
        try
        {
            // Only the bind matters: if the context is created the password was accepted, so it is
            // closed unused.
            connect(ldap.url(), userDn, password).close();
        }
        catch (AuthenticationException e)
        {
            // AuthenticationException is the bind refusal; it is caught before its superclass
            // NamingException so that it counts as a failed login.
            throw failed(username, e.getMessage());
        }
        catch (NamingException e)
        {
            throw new RuntimeException("The LDAP directory at " + ldap.url() + " cannot be used", e);
        }
        if (log.isInfoEnabled())
        {
            log.info("User " + username + " authenticated by LDAP as " + userDn + " from " + source);
        }
        // Runs only after a successful bind, so an unknown user is created only with a valid
        // directory password.
        checkAndAutocreateUser(username);
    }

    @NotNull
    private String findUserDn(@NotNull ISecurityConfiguration.ILdapConfiguration ldap, @NotNull String username) throws AuthenticationFailedException
    {
        try
        {
            // The search binds as the configured bind account; a null bind DN makes connect bind
            // anonymously. A refused bind of that account ends in the NamingException catch below
            // and becomes a RuntimeException, since it is a setup problem rather than the user's.
            DirContext context = connect(ldap.url(), ldap.bindDn(), ldap.bindPassword());
            try
            {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // An empty attribute list fetches no attributes; only the entry's full name is
                // needed.
                controls.setReturningAttributes(new String[0]);
                // the user name is passed as a filter argument, so JNDI escapes it
                NamingEnumeration<SearchResult> results = context.search(ldap.searchBase(), ldap.searchFilter(), new Object[] {username}, controls);
                try
                {
                    // Exactly one entry must match: none means an unknown user, and more than one
                    // would leave it unclear which entry to bind as.
                    if (!results.hasMore())
                    {
                        throw failed(username, "not found below " + ldap.searchBase());
                    }
                    String dn = results.next().getNameInNamespace();
                    if (results.hasMore())
                    {
                        throw failed(username, "more than one entry found below " + ldap.searchBase());
                    }
                    return dn;
                }
                finally
                {
                    // The finally blocks close the results before the context they came from, also
                    // when a failure is thrown.
                    results.close();
                }
            }
            finally
            {
                context.close();
            }
        }
        catch (NamingException e)
        {
            throw new RuntimeException("The LDAP directory at " + ldap.url() + " cannot be searched", e);
        }
    }

    @NotNull
    private static DirContext connect(@NotNull String url, @Nullable String dn, @Nullable String password) throws NamingException
    {
        Hashtable<String, String> environment = new Hashtable<String, String>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, url);
        // With a DN the bind uses simple authentication and a null password is sent as empty text;
        // without one the bind is anonymous.
        if (dn != null)
        {
            environment.put(Context.SECURITY_AUTHENTICATION, "simple");
            environment.put(Context.SECURITY_PRINCIPAL, dn);
            environment.put(Context.SECURITY_CREDENTIALS, password != null ? password : "");
        }
        else
        {
            environment.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        return new InitialDirContext(environment);
    }

    @NotNull
    private static AuthenticationFailedException failed(@NotNull String username, @Nullable String reason)
    {
        if (log.isInfoEnabled())
        {
            log.info("LDAP authentication of user " + username + " failed: " + reason);
        }
        // The reason goes only to the log; the caller gets the same localized message for every
        // cause, so it cannot tell an unknown user from a wrong password.
        return new AuthenticationFailedException(Localization.getString("login.invalidPasswordOrLoginname"));
    }

    @Override
    public void checkAndAutocreateUser(@NotNull final String username) throws AuthenticationFailedException
    {
        // Any global role marks the user as known, so once auto-creation has added the everyone
        // role, later logins return here.
        if (!authSource.getGlobalRolesForUser(username).getCollection().isEmpty())
        {
            return;
        }
        if (!Configuration.getInstance().security().ldap().autocreate())
        {
            log.info("User " + username + " is not known and users are not created automatically");
            // login.userNotKnown takes the user name as its one argument.
            throw new AuthenticationFailedException(Localization.getString("login.userNotKnown", new String[] {username}));
        }
        // the roles are saved in the repository, as the system user and in a transaction
        securityService.doAsSystemUser(new PrivilegedAction<Void>()
        {
            @Override
            public Void run()
            {
                // The anonymous classes capture username, which is why the parameter is final.
                return TransactionExecuter.executeSafely(new RunnableWEx<Void>()
                {
                    @Override
                    public Void runWEx()
                    {
                        securityService.addGlobalRoleToUser(username, SecurityService.ROLE_EVERYONE);
                        return null;
                    }
                });
            }
        });
        log.info("User " + username + " created at its first login");
    }
}
