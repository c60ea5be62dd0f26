package com.cydevia.platform;

import com.cydevia.core.boot.BootPlugin;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import java.util.concurrent.TimeUnit;

/**
 * The program started once per test run, the way BootPlugin starts it, from the example home's configuration
 * with its files in a temporary home and its repository served by svnserve on a free loopback port.
 */
public final class TestServer
{
    public static final String SYSTEM_USER = "system";
    public static final String SYSTEM_PASSWORD = "system-secret";

    private static Path home;
    private static int smtpPort;

    private TestServer()
    {
    }

    /** Starts the program (once) and returns its platform. */
    public static synchronized IPlatform platform() throws Exception
    {
        if (!PlatformContext.isInitialized())
        {
            home();
            BootPlugin.start();
            // the repository service starts as the system user, as the startup contributors start it
            PlatformContext.getPlatform().lookupService(ISecurityService.class)
                    .doAsSystemUser((PrivilegedAction<Object>) () -> PlatformContext.getPlatform().lookupService(IRepositoryService.class).getRepositories());
        }
        return PlatformContext.getPlatform();
    }

    /**
     * The home of the program of this test run, made on the first call; com.cydevia.home names it, so the
     * configuration is read from it.
     */
    public static synchronized Path home() throws Exception
    {
        if (home == null)
        {
            smtpPort = freePort();
            home = createHome(freePort(), "com.cydevia.smtp.host=127.0.0.1\ncom.cydevia.smtp.port=" + smtpPort
                    // monitoring: the disk check fails below 100% free space, the fast checks run every minute
                    + "\ncom.cydevia.platform.monitoring.notifications.freeSpacePercent=100"
                    + "\ncom.cydevia.platform.monitoring.fast.periodic.interval=1"
                    // token logins: the login context of the server's single sign-on
                    + "\ncom.cydevia.security.appId=cydevia"
                    // SQL searches: at most 10000 rows
                    + "\ncom.cydevia.platform.sql.searchSizeLimit=10000");
            System.setProperty("com.cydevia.home", home.toString());
        }
        return home;
    }

    /** The port the program's SMTP announcer sends to. */
    public static int smtpPort()
    {
        return smtpPort;
    }

    /**
     * A home with the example configuration, a new repository and svnserve serving it; extra lines are added
     * to the configuration file.
     */
    public static Path createHome(int controlPort, String extraConfiguration) throws Exception
    {
        Path dir = Files.createTempDirectory("cydevia-home");
        Path configuration = Files.createDirectories(dir.resolve("configuration"));
        for (String name : new String[] {"svnserve.conf", "passwd", "authz"})
        {
            Files.copy(Paths.get("example/home/configuration", name), configuration.resolve(name));
        }
        Path data = Files.createDirectories(dir.resolve("data"));
        run("svnadmin", "create", data.resolve("repo").toString());
        int svnPort = freePort();
        Process svnserve = new ProcessBuilder("svnserve", "--foreground", "-d", "--listen-host", "127.0.0.1", "--listen-port",
                String.valueOf(svnPort), "-r", data.toString(), "--config-file", configuration.resolve("svnserve.conf").toString())
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(svnserve::destroy));
        waitForPort(svnPort);
        String properties = new String(Files.readAllBytes(Paths.get("example/home/configuration/cydevia.properties")))
                + "\ncom.cydevia.data=" + data
                + "\nworkDir=" + data.resolve("workspace")
                + "\ncontrolPort=" + controlPort
                + "\ncom.cydevia.repo=svn://127.0.0.1:" + svnPort + "/repo"
                + "\ncom.cydevia.repository.accessFile=" + configuration.resolve("authz")
                + "\ncom.cydevia.security.svnServePasswdFile=" + configuration.resolve("passwd")
                + "\n" + extraConfiguration + "\n";
        Files.write(configuration.resolve("cydevia.properties"), properties.getBytes());
        return dir;
    }

    /** Work that may throw. */
    public interface Work
    {
        void run() throws Exception;
    }

    /** Runs the work as the user in one transaction of the started program, committed unless the work throws. */
    public static void inTransaction(Subject user, Work work) throws Exception
    {
        ITransactionService tx = PlatformContext.getPlatform().lookupService(ITransactionService.class);
        PlatformContext.getPlatform().lookupService(ISecurityService.class).doAsUser(user, (PrivilegedExceptionAction<Object>) () -> {
            tx.beginTx();
            boolean rollback = true;
            try
            {
                work.run();
                rollback = false;
            }
            finally
            {
                tx.endTx(rollback);
            }
            return null;
        });
    }

    public static void waitForPort(int port) throws InterruptedException
    {
        for (int i = 0; i < 100; i++)
        {
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (IOException e)
            {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Nothing listens on port " + port);
    }

    public static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    public static void run(String... command) throws Exception
    {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0)
        {
            throw new IllegalStateException("Failed: " + String.join(" ", command));
        }
    }

    /** Runs the svn command line client as admin, as a user outside the program would. */
    public static void svn(String... arguments) throws Exception
    {
        String[] command = new String[arguments.length + 6];
        command[0] = "svn";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        System.arraycopy(new String[] {"--username", "admin", "--password", "admin-secret", "--non-interactive"}, 0, command,
                arguments.length + 1, 5);
        run(command);
    }

    /** The class path of this test run, for programs started in their own JVM. */
    public static String classPath()
    {
        return System.getProperty("java.class.path");
    }

    public static File javaBinary()
    {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toFile();
    }
}
