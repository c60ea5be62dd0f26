/*
 * Starts the server in a separate JVM from a fresh home, reads its merged output line by line and
 * drives it with the shutdown client, checking log lines and exit codes. Each test picks a free
 * port, builds a home for it, calls startServer, then readUntil and sendPhrase, and kills the
 * process in finally so a failed assertion leaves nothing running.
 */
package com.cydevia.core.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.platform.TestServer;
import com.cydevia.platform.shutdown.client.ShutdownServiceClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The server started as the README's command starts it, in its own process, and stopped by the shutdown client.
 */
class BootPluginTest
{
    private static Process startServer(Path home) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add(TestServer.javaBinary().getPath());
        // The property must be set or trim throws; trimming first keeps a leading blank from
        // becoming an empty argument, and splitting on whitespace runs gives one argument per
        // option.
        command.addAll(Arrays.asList(System.getProperty("cydevia.jvmOptions").trim().split("\\s+")));
        command.addAll(Arrays.asList("-Dcom.cydevia.home=" + home, "-Dlog4j.configuration=file:example/home/configuration/log4j.properties",
                "-cp", TestServer.classPath(), BootPlugin.class.getName()));
        // Merging standard error into standard output lets readUntil see every log line from one
        // stream, and keeps the child from blocking on an unread error pipe.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Reads the server's output until a line holds the text; returns all lines read. */
    private static String readUntil(Process server, String text) throws Exception
    {
        StringBuilder lines = new StringBuilder();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Stops at the first line holding the text or at end of stream, so a server that exits
        // without printing it still returns everything read; a server that neither prints it nor
        // exits keeps this call blocked.
        for (String line = out.readLine(); line != null; line = out.readLine())
        {
            lines.append(line).append('\n');
            if (line.contains(text))
            {
                break;
            }
        }
        return lines.toString();
    }

    /** Sends the phrase the way the shutdown client does when it is run from the home's lib folder. */
    private static void sendPhrase(Path home, int port, String phrase) throws Exception
    {
        String saved = System.getProperty("java.class.path");
        // The class path is a JVM-wide property, so it is restored in finally even if the client
        // throws.
        System.setProperty("java.class.path", home.resolve("lib") + File.pathSeparator + saved);
        try
        {
            ShutdownServiceClient.main(new String[] {"127.0.0.1", String.valueOf(port), phrase});
        }
        finally
        {
            System.setProperty("java.class.path", saved);
        }
    }

    @Test
    void theServerStartsAndTheShutdownClientStopsIt() throws Exception
    {
        int port = TestServer.freePort();
        Path home = TestServer.createHome(port, "");
        Process server = startServer(home);
        try
        {
            String started = readUntil(server, "Started OK");
            assertTrue(started.contains("User system logged in"), started);
            assertTrue(started.contains("Started OK"), started);

            sendPhrase(home, port, "not-the-phrase");
            // A wrong phrase must leave the process running: waitFor returns false after two
            // seconds only if it has not exited.
            assertFalse(server.waitFor(2, TimeUnit.SECONDS));

            sendPhrase(home, port, "stop");
            String stopped = readUntil(server, "Shutdown:");
            // Exit code 0 together with the hook message shows the orderly shutdown path ran
            // rather than a kill.
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
            assertTrue(stopped.contains("Executing shutdown hooks"), stopped);
        }
        finally
        {
            server.destroyForcibly();
        }
    }

    @Test
    void aWrongSystemPasswordStopsTheStart() throws Exception
    {
        // The extra configuration line makes the system user's login fail during start.
        Path home = TestServer.createHome(TestServer.freePort(), "com.cydevia.userManagement.systemUserPassword=wrong");
        Process server = startServer(home);
        try
        {
            // A failed start also ends with a line holding "Shutdown:", so reading up to it
            // collects the whole run.
            String output = readUntil(server, "Shutdown:");
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            assertTrue(output.contains("Start Failed: System user credentials are invalid"), output);
            assertFalse(output.contains("Started OK"), output);
        }
        finally
        {
            server.destroyForcibly();
        }
    }
}
