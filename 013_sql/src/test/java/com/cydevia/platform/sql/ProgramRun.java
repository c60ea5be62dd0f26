package com.cydevia.platform.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.boot.BootPlugin;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuiceActivator;
import com.cydevia.platform.shutdown.IShutdownService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * A check run in a program of its own, for settings that hold from the start (the databases the SQL part opens,
 * the plug-ins it finds): the program starts in a new JVM from a home of its own, then runs the check, a static
 * method of a test class, and ends.
 */
final class ProgramRun
{
    /**
     * Printed when the check has passed.
     */
    private static final String PASSED = "Check passed: ";

    private ProgramRun()
    {
    }

    /**
     * Starts the program from the home, with the system properties given as "-Dname=value", and runs the check
     * ("class#method") in it.
     *
     * @return the program's output
     */
    @NotNull
    static String run(@NotNull Path home, @NotNull String check, String... properties) throws Exception
    {
        List<String> command = new ArrayList<>();
        command.add(TestServer.javaBinary().getPath());
        command.addAll(Arrays.asList(System.getProperty("cydevia.jvmOptions").trim().split("\\s+")));
        command.add("-Dcom.cydevia.home=" + home);
        command.add("-Dlog4j.configuration=" + home.resolve("configuration/log4j.properties").toUri());
        command.addAll(Arrays.asList(properties));
        command.addAll(Arrays.asList("-cp", TestServer.classPath(), ProgramRun.class.getName(), check));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> copy(process.getInputStream(), output));
        reader.start();
        boolean ended = process.waitFor(5, TimeUnit.MINUTES);
        process.destroyForcibly();
        reader.join();
        String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(ended, text);
        assertEquals(0, process.exitValue(), text);
        assertTrue(text.contains(PASSED + check), text);
        return text;
    }

    /**
     * A home made by {@link TestServer#createHome} with the example's logging and the extra lines of logging.
     */
    @NotNull
    static Path home(@NotNull String configuration, @NotNull String logging) throws Exception
    {
        Path home = TestServer.createHome(TestServer.freePort(), configuration);
        String log4j = new String(Files.readAllBytes(Paths.get("example/home/configuration/log4j.properties")), StandardCharsets.UTF_8);
        Files.write(home.resolve("configuration/log4j.properties"), (log4j + "\n" + logging + "\n").getBytes(StandardCharsets.UTF_8));
        return home;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out)
    {
        byte[] buffer = new byte[8192];
        try
        {
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
            {
                out.write(buffer, 0, n);
            }
        }
        catch (Exception e)
        {
            // the program ended
        }
    }

    /**
     * The program's side: installs the plug-in folder named by the property sqltest.plugin, if any, starts the
     * program, runs the check and shuts the program down; the exit code tells whether the check passed.
     */
    public static void main(String[] args)
    {
        int status = 1;
        try
        {
            String plugin = System.getProperty("sqltest.plugin");
            if (plugin != null)
            {
                BootPlugin.startFramework();
                GuiceActivator.bundleContext.installBundle("reference:" + Paths.get(plugin).toUri()).start();
            }
            BootPlugin.start();
            String[] check = args[0].split("#");
            Class.forName(check[0]).getDeclaredMethod(check[1]).invoke(null);
            System.out.println(PASSED + args[0]);
            status = 0;
        }
        catch (Throwable t)
        {
            t.printStackTrace(System.out);
        }
        if (PlatformContext.isInitialized())
        {
            PlatformContext.getPlatform().lookupService(IShutdownService.class).shutdown();
        }
        System.out.flush();
        System.exit(status);
    }
}
