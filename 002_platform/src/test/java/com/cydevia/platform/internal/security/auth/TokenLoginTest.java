/*
 * Starts the program once through TestServer and logs users in through its security service
 * against three servers the tests run on loopback: an Apache Kerby KDC with a keytab and a JAAS
 * file for SPNEGO, a JDK HttpServer that plays the single sign-on service for TCSS, and an
 * in-memory UnboundID directory for LDAP. Each test first makes its user known or relies on
 * auto-creation. It then switches the method and its settings as system properties inside
 * withSettings, which puts the old values back afterwards. Results are checked by the subject's
 * user, the role everyone and the lines of configuration/passwd in the test server's home.
 */
package com.cydevia.platform.internal.security.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.platform.TestServer;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.internal.security.SecurityService;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.auth.SSOAuthenticationProvider;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logins with a token (SPNEGO from a Kerberos KDC, TCSS through the single sign-on client) and with the
 * password of an LDAP directory, each against a server on loopback, as the started program serves them.
 * The authentication method is switched for the time of each test.
 */
class TokenLoginTest
{
    /**
     * The system property that selects the server's authentication method; the tests set it to
     * SPNEGO, TCSS or LDAP only for the time of their work.
     */
    private static final String AUTH_METHOD = "com.cydevia.security.authMethod";
    /**
     * Realm of the test KDC; the service principal and the user principal both live in it.
     */
    private static final String REALM = "EXAMPLE.COM";

    /**
     * Set once for the class and shared by all tests, so users, roles and passwd lines made by one
     * test stay visible to the others.
     */
    private static IPlatform platform;
    private static ISecurityService security;

    /**
     * Runs once before any test; every login below goes through the security service looked up
     * here.
     */
    @BeforeAll
    static void start() throws Exception
    {
        platform = TestServer.platform();
        security = platform.lookupService(ISecurityService.class);
    }

    /**
     * Like Runnable but allowed to throw, so test bodies that call checked methods can run inside
     * withSettings.
     */
    interface Work
    {
        void run() throws Exception;
    }

    /** Runs the work with the given settings, then puts the previous ones back. */
    private static void withSettings(Map<String, String> settings, Work work) throws Exception
    {
        // Old values are recorded before each property is overwritten; a null value here means the
        // property was not set before.
        Map<String, String> previous = new HashMap<String, String>();
        for (Map.Entry<String, String> setting : settings.entrySet())
        {
            previous.put(setting.getKey(), System.getProperty(setting.getKey()));
            System.setProperty(setting.getKey(), setting.getValue());
        }
        // The restore sits in finally, so a failed assertion does not leave the authentication
        // method switched for the next test.
        try
        {
            work.run();
        }
        finally
        {
            for (Map.Entry<String, String> setting : previous.entrySet())
            {
                // A property that was absent before is cleared rather than set, since
                // System.setProperty rejects a null value.
                if (setting.getValue() == null)
                {
                    System.clearProperty(setting.getKey());
                }
                else
                {
                    System.setProperty(setting.getKey(), setting.getValue());
                }
            }
        }
    }

    /** What an administrator does first: the user gets the role everyone, which reads the repository. */
    private static void knownUser(String user) throws Exception
    {
        // Logs in as the administrator and grants the role inside a transaction; the token logins
        // below expect their user to exist already, unlike the LDAP test, which lets the server
        // create it.
        TestServer.inTransaction(security.login("admin", "admin-secret", "test"),
                () -> security.addGlobalRoleToUser(user, SecurityService.ROLE_EVERYONE));
    }

    /**
     * The prefix includes " = ", so passwdLine("kim") matches "kim = ..." but not "kimberly =
     * ..."; an empty result means the user has no account line in the passwd file.
     */
    private static Optional<String> passwdLine(String user) throws Exception
    {
        return Files.readAllLines(TestServer.home().resolve("configuration/passwd")).stream().filter(l -> l.startsWith(user + " = ")).findFirst();
    }

    /**
     * Options for the JDK's Krb5LoginModule: log in from the keytab without prompting, and keep
     * the key in the subject (storeKey), which an accepting server needs; refreshKrb5Config makes
     * the module reread krb5.conf, which is switched per test. isInitiator is false for the server
     * entry and true for the client.
     */
    private static Map<String, String> jaasOptions(String principal, File keytab, boolean initiator)
    {
        Map<String, String> options = new HashMap<String, String>();
        options.put("principal", principal);
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab.getAbsolutePath());
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("refreshKrb5Config", "true");
        options.put("isInitiator", String.valueOf(initiator));
        return options;
    }

    @Test
    void aSpnegoTokenOfAKerberosUserLogsItsUserIn() throws Exception
    {
        // The work directory holds the KDC's files, the exported keytab, krb5.conf and the JAAS
        // file written below.
        Path work = Files.createTempDirectory("kdc");
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(work.toFile());
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm(REALM);
        // TCP only, on a free port, so parallel runs do not clash on a fixed KDC port.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(TestServer.freePort());
        // init comes before start; the test later points java.security.krb5.conf at krb5.conf in
        // this work directory and expects it there.
        kdc.init();
        kdc.start();
        try
        {
            File keytab = work.resolve("test.keytab").toFile();
            // One keytab holds both keys: the server logs in with the service principal and the
            // simulated client with kim.
            kdc.createAndExportPrincipals(keytab, "HTTP/localhost@" + REALM, "kim@" + REALM);
            // the server's login context (the configured application id) logs the service principal in
            Path jaas = work.resolve("jaas.conf");
            StringBuilder entry = new StringBuilder("cydevia {\n  com.sun.security.auth.module.Krb5LoginModule required");
            jaasOptions("HTTP/localhost@" + REALM, keytab, false).forEach((k, v) -> entry.append("\n    ").append(k).append("=\"").append(v).append('"'));
            Files.writeString(jaas, entry.append(";\n};\n").toString());
            // kim must be a user of the server before the token can log him in.
            knownUser("kim");

            withSettings(Map.of("java.security.krb5.conf", work.resolve("krb5.conf").toString(),
                    "java.security.auth.login.config", jaas.toString(), AUTH_METHOD, "SPNEGO"), () -> {
                // The JVM keeps its JAAS configuration once loaded; refresh rereads it now that
                // the property names this test's file.
                javax.security.auth.login.Configuration.getConfiguration().refresh();
                // loginWithToken takes the token as Base64 text, as a client would send it.
                String token = Base64.getEncoder().encodeToString(spnegoToken(keytab, "kim@" + REALM));
                Subject subject = security.loginWithToken(token, "test");
                assertEquals("kim", security.getSubjectUser(subject));
                // A successful SPNEGO login leaves an account line for kim in the passwd file.
                assertTrue(passwdLine("kim").isPresent());
                // a token that is no SPNEGO token is refused
                assertThrows(AuthenticationFailedException.class,
                        () -> security.loginWithToken(Base64.getEncoder().encodeToString("TCSS\0kim\0handle".getBytes(StandardCharsets.UTF_8)), "test"));
            });
        }
        finally
        {
            // Stopped in finally so a failed test does not leave the KDC's port in use.
            kdc.stop();
        }
    }

    /** The first token of the client's SPNEGO context for the server's principal. */
    private static byte[] spnegoToken(File keytab, String user) throws Exception
    {
        // The client's JAAS configuration is built in code, so it does not depend on the property
        // that points the server at its file; it answers every entry name with the user's
        // initiator entry.
        javax.security.auth.login.Configuration client = new javax.security.auth.login.Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, jaasOptions(user, keytab, true))};
            }
        };
        // A null callback handler is enough because doNotPrompt keeps the module from asking for
        // anything.
        LoginContext login = new LoginContext("client", new Subject(), null, client);
        login.login();
        // The GSS calls run as the logged-in subject, so the JDK takes the user's Kerberos ticket
        // from it.
        return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            // Names the server as a Kerberos principal, the same one the server's JAAS entry logs
            // in.
            GSSName server = manager.createName("HTTP/localhost@" + REALM, new Oid("1.2.840.113554.1.2.2.1"));
            // The context uses the SPNEGO mechanism, and the null credential lets it take the
            // default one from the subject.
            GSSContext context = manager.createContext(server, new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            // Empty input because this is the first token of the exchange; the test sends only it
            // and never reads the server's reply.
            return context.initSecContext(new byte[0], 0, 0);
        });
    }

    @Test
    void aTcssTokenLogsItsUserInWithATechnicalAccountInThePasswdFile() throws Exception
    {
        // the single sign-on service: it knows one session, of alice, and gives tokens for it to the server
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A concurrent list, since the handler adds to it on the HTTP server's thread while the
        // test reads it.
        List<Map<String, String>> requests = new java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>();
        // Parses the URL-encoded form body, splitting each field at its first "=" so a value may
        // contain "=".
        service.createContext("/sso", exchange -> {
            Map<String, String> form = new HashMap<String, String>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            {
                String[] pair = field.split("=", 2);
                form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
            requests.add(form);
            // Only "session-of-alice" is known: it gets 200 with "key-for-" plus targetAppID, any
            // other handle 403 "unknown session".
            boolean known = "session-of-alice".equals(form.get("sessionHandle"));
            byte[] body = (known ? "key-for-" + form.get("targetAppID") : "unknown session").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 403, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        service.start();
        try
        {
            // alice is made known first, as a token login needs an existing user.
            knownUser("alice");
            // The service was bound to port 0, so its URL uses the port it actually got.
            withSettings(Map.of(AUTH_METHOD, "TCSS", "com.cydevia.security.tcsso.serviceUrl",
                    "http://127.0.0.1:" + service.getAddress().getPort() + "/sso"), () -> {
                Subject subject = security.loginWithToken(tcssToken("alice", "session-of-alice"), "test");
                assertEquals("alice", security.getSubjectUser(subject));
                // The server's one call to the service sends its own id "cydevia" as appID and
                // targetAppID, with the handle taken from the token.
                assertEquals(Map.of("appID", "cydevia", "sessionHandle", "session-of-alice", "targetAppID", "cydevia"), requests.get(0));

                // the technical account: a generated password in the passwd file, the user kept by the provider
                String account = passwdLine("alice").get();
                // The account line does not end with the session handle, so the handle is not
                // stored as the password.
                assertFalse(account.endsWith("session-of-alice"), account);
                assertTrue(platform.lookupService(SSOAuthenticationProvider.class).getSSOUsers().contains("alice"));
                // Logs in a second time with the same token; the unchanged line shows the account
                // is reused, not generated again.
                security.loginWithToken(tcssToken("alice", "session-of-alice"), "test");
                assertEquals(account, passwdLine("alice").get());

                // The service answers 403 for this handle, so the login must fail with "not
                // validated" and create no account for mallory.
                AuthenticationFailedException refused = assertThrows(AuthenticationFailedException.class,
                        () -> security.loginWithToken(tcssToken("mallory", "stolen-session"), "test"));
                assertTrue(refused.getMessage().contains("not validated"), refused.getMessage());
                assertFalse(passwdLine("mallory").isPresent());
            });
        }
        finally
        {
            service.stop(0);
        }
    }

    /** The client message of the TCSS mechanism, as TcssSaslServer reads it: signature, user name, session handle. */
    private static String tcssToken(String user, String sessionHandle)
    {
        // Layout: "TCSS\0" in ASCII, then user, NUL and handle in UTF-8; tcssToken("alice",
        // "session-of-alice") encodes "TCSS\0alice\0session-of-alice" as Base64.
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.writeBytes("TCSS\0".getBytes(StandardCharsets.US_ASCII));
        message.writeBytes((user + "\0" + sessionHandle).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(message.toByteArray());
    }

    @Test
    void anLdapUserLogsInWithItsPasswordAndIsCreated() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // Port 0 takes a free port, read later through getListenPort for the LDAP URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        // Entries are added parent first, domain, then people, then users, since a directory entry
        // needs its parent to exist.
        directory.add("dn: dc=example,dc=org", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=org", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
        for (String user : new String[] {"lena", "mia"})
        {
            // Each user's password is its uid plus "-secret", e.g. "lena-secret".
            directory.add("dn: uid=" + user + ",ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: " + user, "cn: " + user,
                    "sn: " + user, "userPassword: " + user + "-secret");
        }
        directory.startListening();
        try
        {
            Map<String, String> ldap = Map.of(AUTH_METHOD, "LDAP", "com.cydevia.security.ldap.url", "ldap://127.0.0.1:" + directory.getListenPort(),
                    "com.cydevia.security.ldap.searchBase", "ou=people,dc=example,dc=org", "com.cydevia.security.ldap.autocreate", "true");
            withSettings(ldap, () -> {
                // Before its first login lena is not yet a user of the server.
                assertFalse(security.getUsersForGlobalRole(SecurityService.ROLE_EVERYONE).contains("lena"));
                Subject subject = security.login("lena", "lena-secret", "test");
                assertEquals("lena", security.getSubjectUser(subject));
                // created: a user of the server (role everyone) with a technical account in the passwd file
                assertTrue(security.getUsersForGlobalRole(SecurityService.ROLE_EVERYONE).contains("lena"));
                String account = passwdLine("lena").get();
                // The account line is not lena's directory password, so that password is not
                // stored in the file.
                assertNotEquals("lena = lena-secret", account);
                assertEquals("lena", security.getSubjectUser(security.login("lena", "lena-secret", "test")));

                // A wrong password, an empty one and a user missing from the directory are all
                // refused; the empty case matters because LDAP treats a bind without a password as
                // unauthenticated rather than as a failure.
                assertThrows(AuthenticationFailedException.class, () -> security.login("lena", "wrong", "test"));
                assertThrows(AuthenticationFailedException.class, () -> security.login("lena", "", "test"));
                assertThrows(AuthenticationFailedException.class, () -> security.login("nobody", "nobody-secret", "test"));
            });
            // without auto-creation a user the server does not know is refused, though its password is right
            withSettings(Map.of(AUTH_METHOD, "LDAP", "com.cydevia.security.ldap.url", "ldap://127.0.0.1:" + directory.getListenPort(),
                    "com.cydevia.security.ldap.searchBase", "ou=people,dc=example,dc=org", "com.cydevia.security.ldap.autocreate", "false"), () -> {
                // mia's password is right, but with auto-creation off the server refuses her and
                // writes no account line.
                AuthenticationFailedException refused = assertThrows(AuthenticationFailedException.class, () -> security.login("mia", "mia-secret", "test"));
                assertTrue(refused.getMessage().contains("mia is not known"), refused.getMessage());
                assertFalse(passwdLine("mia").isPresent());
                // lena, created while auto-creation was on, still logs in now that it is off.
                assertEquals("lena", security.getSubjectUser(security.login("lena", "lena-secret", "test")));
            });
        }
        finally
        {
            // true also closes open client connections, so the listener stops at once.
            directory.shutDown(true);
        }
    }
}
