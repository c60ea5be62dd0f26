/*
 * Starts the program in a child JVM whose home points at a repository served over HTTP by Apache's
 * SVN module, so accounts live in an htpasswd file. createApacheHome builds that home and starts
 * Apache; the test launches Program with the same class path and JVM options and passes only if
 * the child exits 0 within two minutes and prints the success line. Program boots the platform,
 * reads the repositories as the system user, then runs the user-management steps, turning any
 * Throwable into exit code 1 with a stack trace.
 */
package com.cydevia.platform.internal.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.boot.BootPlugin;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.service.repository.IRepositoryService;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

/**
 * User management as the program does it on a repository that Apache's SVN module serves (the passwd file
 * in htpasswd's format, which the server checks the passwords against): an administrator creates a user who
 * then logs in, changes its password, gives it a role and deletes it; a user without the permission is
 * refused. The program runs in its own process (one program a process) on a home made here.
 */
class UserManagementTest
{
    @Test
    void anAdministratorCreatesAUserWhoLogsInAndManagesItAndOthersAreRefused() throws Exception
    {
        Path home = createApacheHome();
        List<String> command = new ArrayList<String>();
        command.add(TestServer.javaBinary().getPath());
        // cydevia.jvmOptions must be set; it is trimmed first so leading spaces yield no empty
        // argument, then split on runs of whitespace.
        command.addAll(Arrays.asList(System.getProperty("cydevia.jvmOptions").trim().split("\\s+")));
        command.addAll(Arrays.asList("-Dcom.cydevia.home=" + home, "-Dlog4j.configuration=" + System.getProperty("log4j.configuration"),
                "-cp", TestServer.classPath(), Program.class.getName()));
        Process program = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor; readAllBytes returns when the child closes
        // its output, and reading first keeps the child from stalling on a full pipe.
        String output = new String(program.getInputStream().readAllBytes());
        assertTrue(program.waitFor(120, TimeUnit.SECONDS));
        // The child's whole output is the failure message, so its stack trace appears in the
        // report.
        assertEquals(0, program.exitValue(), output);
        assertTrue(output.contains("User management done"), output);
    }

    /**
     * A home whose repository Apache serves on a free loopback port, with the example's access file and a
     * passwd file of the system user and the administrator made by htpasswd. Apache (run as www-data when the
     * test runs as root) reads the home and writes the repository.
     */
    private static Path createApacheHome() throws Exception
    {
        Path dir = Files.createTempDirectory("cydevia-http-home");
        Path configuration = Files.createDirectories(dir.resolve("configuration"));
        // Only authz comes from the example; passwd is made fresh.
        Files.copy(Paths.get("example/home/configuration/authz"), configuration.resolve("authz"));
        Path passwd = configuration.resolve("passwd");
        // -c creates the file and is used for the first entry only; -b takes the password from the
        // command line and -B hashes with bcrypt. The second call adds the administrator.
        TestServer.run("htpasswd", "-cbB", passwd.toString(), TestServer.SYSTEM_USER, TestServer.SYSTEM_PASSWORD);
        TestServer.run("htpasswd", "-bB", passwd.toString(), "admin", "admin-secret");
        Path data = Files.createDirectories(dir.resolve("data"));
        TestServer.run("svnadmin", "create", data.resolve("repo").toString());
        // Every file gets rw for all and every folder rwx for all, so Apache running as another
        // user can read the home and write the repository.
        try (Stream<Path> files = Files.walk(dir))
        {
            for (Path file : (Iterable<Path>) files::iterator)
            {
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(Files.isDirectory(file) ? "rwxrwxrwx" : "rw-rw-rw-"));
            }
        }
        int port = TestServer.freePort();
        String modules = "/usr/lib/apache2/modules/";
        // Server root is the home, listening only on loopback at the free port, with the pid file
        // and error log kept in the home.
        StringBuilder httpd = new StringBuilder("ServerRoot " + dir + "\nListen 127.0.0.1:" + port + "\nServerName 127.0.0.1\nPidFile " + dir.resolve("httpd.pid")
                + "\nErrorLog " + dir.resolve("httpd-error.log") + "\nUser www-data\nGroup www-data\n");
        for (String module : new String[] {"mpm_event", "authn_core", "authn_file", "authz_core", "authz_user", "auth_basic", "dav", "dav_svn", "authz_svn"})
        {
            // dav_svn, for example, becomes LoadModule dav_svn_module
            // /usr/lib/apache2/modules/mod_dav_svn.so.
            httpd.append("LoadModule ").append(module).append("_module ").append(modules).append("mod_").append(module).append(".so\n");
        }
        // /repo is served by DAV svn from the repository path, with Basic authentication against
        // the htpasswd file and path rules from authz; every request needs a valid user.
        httpd.append("<Location /repo>\n  DAV svn\n  SVNPath ").append(data.resolve("repo")).append("\n  AuthType Basic\n  AuthName cydevia\n  AuthUserFile ")
                .append(passwd).append("\n  AuthzSVNAccessFile ").append(configuration.resolve("authz")).append("\n  Require valid-user\n</Location>\n");
        Files.writeString(dir.resolve("httpd.conf"), httpd);
        Process apache = new ProcessBuilder("/usr/sbin/apache2", "-f", dir.resolve("httpd.conf").toString(), "-DFOREGROUND").inheritIO().start();
        // Apache runs until the test JVM exits, when the hook destroys it.
        Runtime.getRuntime().addShutdownHook(new Thread(apache::destroy));
        // Returns once Apache accepts connections, and throws IllegalStateException after about
        // ten seconds without.
        TestServer.waitForPort(port);

        // The repository URL is http on Apache's port, and svnHttpPasswdFile names the htpasswd
        // file where TestServer's home sets svnServePasswdFile; controlPort gets its own free
        // port.
        String properties = Files.readString(Paths.get("example/home/configuration/cydevia.properties"))
                + "\ncom.cydevia.data=" + data
                + "\ncontrolPort=" + TestServer.freePort()
                + "\ncom.cydevia.repo=http://127.0.0.1:" + port + "/repo"
                + "\ncom.cydevia.repository.accessFile=" + configuration.resolve("authz")
                + "\ncom.cydevia.security.svnHttpPasswdFile=" + passwd + "\n";
        Files.writeString(configuration.resolve("cydevia.properties"), properties);
        return dir;
    }

    /** The program with the user management run in it; exits with 0 when every step did what it should. */
    public static final class Program
    {
        /**
         * Set in main before run, which uses it for every step.
         */
        private static ISecurityService security;

        public static void main(String[] args) throws Exception
        {
            try
            {
                BootPlugin.start();
                IPlatform platform = PlatformContext.getPlatform();
                security = platform.lookupService(ISecurityService.class);
                // The same repository read as the system user that TestServer.platform does,
                // before any user logs in.
                security.doAsSystemUser((PrivilegedAction<Object>) () -> platform.lookupService(IRepositoryService.class).getRepositories());
                run(platform);
                System.out.println("User management done");
                System.exit(0);
            }
            catch (Throwable e)
            {
                // Throwable is caught, so failed assertions in run also end in exit code 1.
                e.printStackTrace();
                System.exit(1);
            }
        }

        private static void as(Subject user, TestServer.Work work) throws Exception
        {
            TestServer.inTransaction(user, work);
        }

        private static void run(IPlatform platform) throws Exception
        {
            Subject admin = security.login("admin", "admin-secret", "test");
            // The administrator creates the user in a committed transaction, then the first
            // password must log in.
            as(admin, () -> security.createUser("bob", "bob-first"));
            Subject bob = security.login("bob", "bob-first", "test");
            assertEquals("bob", security.getSubjectUser(bob));
            // The new user is at once a member of the everyone role.
            assertTrue(security.getUsersForGlobalRole(SecurityService.ROLE_EVERYONE).contains("bob"));

            as(admin, () -> security.changePassword("bob", "bob-second"));
            // where a directory (LDAP) holds the passwords, none is changed on the server
            System.setProperty("com.cydevia.security.authMethod", "LDAP");
            assertThrows(PermissionDeniedException.class, () -> as(admin, () -> security.changePassword("bob", "bob-third")));
            System.clearProperty("com.cydevia.security.authMethod");
            // The second password works and the first fails, so only the administrator's first
            // change took effect.
            security.login("bob", "bob-second", "test");
            assertThrows(AuthenticationFailedException.class, () -> security.login("bob", "bob-first", "test"));

            as(admin, () -> security.addGlobalRoleToUser("bob", "reviewer"));
            assertTrue(security.getRolesForUser("bob").contains("reviewer"));

            // bob has no user management permission
            assertThrows(PermissionDeniedException.class, () -> as(bob, () -> security.createUser("eve", "eve-secret")));
            assertThrows(PermissionDeniedException.class, () -> as(bob, () -> security.changePassword("admin", "taken")));
            // The refused creation left no account, and the refused change left the
            // administrator's password as it was.
            assertThrows(AuthenticationFailedException.class, () -> security.login("eve", "eve-secret", "test"));
            security.login("admin", "admin-secret", "test");

            // Removing the user ends its logins, drops it from global role members and removes its
            // name from the access file that com.cydevia.repository.accessFile names.
            as(admin, () -> security.removeUser("bob"));
            assertThrows(AuthenticationFailedException.class, () -> security.login("bob", "bob-second", "test"));
            assertFalse(security.getUsersForGlobalRole("reviewer").contains("bob"));
            String authz = Files.readString(Paths.get(System.getProperty("com.cydevia.repository.accessFile")));
            assertFalse(authz.contains("bob"), authz);
        }
    }
}
