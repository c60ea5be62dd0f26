/*
 * Runs ShutdownServiceClient.main against a server socket on loopback and checks the single line
 * it sends. Without a configuration file the line is the bare phrase. With one, it is the hex
 * SHA-1 of the file's bytes, then "-privileged-", then the phrase. The client looks for that file
 * starting from the java.class.path entries, so send swaps the property for the run and always
 * restores it.
 */
package com.cydevia.platform.shutdown.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShutdownServiceClientTest
{
    /**
     * JUnit gives each test a fresh empty directory as the home.
     */
    @TempDir
    Path home;

    /** Runs the client with the given class path and returns the line the server socket received. */
    private String send(String classPath, String phrase) throws Exception
    {
        String saved = System.getProperty("java.class.path");
        // Port 0 picks a free port, with a backlog of one, bound to loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // Accepting runs on another thread before main is called, so the client's connection
            // is taken while main runs; only the first line is read, as US-ASCII.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                try (Socket s = server.accept();
                     BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)))
                {
                    return r.readLine();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            });
            // Replaced only after the acceptor is started; the finally block puts the saved value
            // back even when main throws.
            System.setProperty("java.class.path", classPath);
            ShutdownServiceClient.main(new String[] {"127.0.0.1", String.valueOf(server.getLocalPort()), phrase});
            // Blocks until the server side has read the line, and rethrows any failure from that
            // side.
            return received.get();
        }
        finally
        {
            System.setProperty("java.class.path", saved);
        }
    }

    @Test
    void sendsThePlainPhraseWithoutAConfigurationFile() throws Exception
    {
        // Three levels up from lib/a/b/client.jar is lib, so the client looks for
        // home/lib/configuration, which does not exist, and the bare phrase is sent.
        assertEquals("stop-now", send(home.resolve("lib/a/b/client.jar").toString(), "stop-now"));
    }

    @Test
    void sendsThePrivilegedFormWithTheChecksumOfTheConfigurationFile() throws Exception
    {
        // a class path entry <home>/plugins/p/lib/client.jar looks three levels up: <home>/plugins/configuration
        Path config = home.resolve("plugins/configuration/cydevia.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "com.cydevia.home=" + home + "\n");
        // The checksum is taken over exactly the bytes written, so any change to the file changes
        // the expected line.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(config)));

        String entry = home.resolve("plugins/p/lib/client.jar").toString();
        // The first entry, "missing", leads to no file, so the client is expected to go on to the
        // second entry and find the configuration there.
        assertEquals(sha1 + "-privileged-stop-now", send("missing" + File.pathSeparator + entry, "stop-now"));
    }
}
