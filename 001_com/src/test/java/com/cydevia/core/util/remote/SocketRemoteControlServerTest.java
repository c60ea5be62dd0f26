/*
 * Runs a SocketRemoteControlServer on a loopback port with two commands, a privileged one that
 * only counts its runs and an echo command, and reaches it both through the shutdown client and
 * through a SocketRemoteControlClient. The shutdown client's class path is swapped per call,
 * because the test shows that what it sends depends on the configuration file found around that
 * entry. A new server is built before each test and disposed after it, and the stop counter
 * belongs to each test instance.
 */
package com.cydevia.core.util.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cydevia.platform.TestServer;
import com.cydevia.core.util.remote.client.secure.RemoteControlSecureMode;
import com.cydevia.core.util.remote.client.secure.SocketRemoteControlClient;
import com.cydevia.core.util.remote.server.IRemoteControlCommand;
import com.cydevia.core.util.remote.server.IRemoteControlSecureCommand;
import com.cydevia.core.util.remote.server.SocketRemoteControlServer;
import com.cydevia.platform.shutdown.client.ShutdownServiceClient;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocketRemoteControlServerTest
{
    private static final Key KEY = new SecretKeySpec(new byte[16], "AES");
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @TempDir
    Path nowhere;

    /**
     * Static because it is set once in BeforeAll and shared by every test.
     */
    private static File home;

    /**
     * Incremented on server threads and read on the test thread, hence atomic.
     */
    private final AtomicInteger stops = new AtomicInteger();
    private int port;
    private SocketRemoteControlServer server;

    @BeforeAll
    static void configuration() throws Exception
    {
        // the shared test home, whose configuration file the server checks
        home = TestServer.home().toFile();
    }

    @BeforeEach
    void startServer() throws Exception
    {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // server can bind it, leaving a short gap in which another process could take it.
        try (ServerSocket free = new ServerSocket(0, 1, LOOPBACK))
        {
            port = free.getLocalPort();
        }
        // A copy-on-write set can be iterated by server threads while this thread is still adding
        // to it.
        Set<IRemoteControlCommand> commands = new CopyOnWriteArraySet<IRemoteControlCommand>();
        commands.add(new IRemoteControlSecureCommand()
        {
            @Override
            public boolean isPrivileged()
            {
                return true;
            }

            @Override
            public String getName()
            {
                return "stop-now";
            }

            @Override
            public boolean isLoggable()
            {
                return true;
            }

            @Override
            public IRemoteControlReturnValue execute(String... args)
            {
                // Returns no value; the count is the only trace of a run, and the tests poll it.
                stops.incrementAndGet();
                return null;
            }
        });
        commands.add(new IRemoteControlCommand()
        {
            @Override
            public String getName()
            {
                return "echo";
            }

            @Override
            public boolean isLoggable()
            {
                return false;
            }

            @Override
            public IRemoteControlReturnValue execute(String... args)
            {
                return new IRemoteControlReturnValue()
                {
                    @Override
                    public boolean isError()
                    {
                        return false;
                    }

                    @Override
                    public String getMessage()
                    {
                        // Needs at least one argument; the message is built from the first, so
                        // "hello" gives "echo hello".
                        return "echo " + args[0];
                    }
                };
            }
        });
        // The server is given mode 1 and KEY, the same mode and key the client in
        // answersASecureRequestWithTheCommandsMessage uses.
        server = new SocketRemoteControlServer(port, LOOPBACK, commands, true, false, new RemoteControlSecureMode(Set.of(1), KEY));
    }

    @AfterEach
    void stopServer() throws Exception
    {
        // Disposing frees the port and server threads before the next test builds a new server.
        server.dispose();
    }

    /** Runs the shutdown client with a class path of the one entry. */
    private void sendCatchPhrase(Path classPathEntry) throws Exception
    {
        // Saved and restored in finally because the property is shared by the whole JVM.
        String saved = System.getProperty("java.class.path");
        try
        {
            System.setProperty("java.class.path", classPathEntry.toString());
            ShutdownServiceClient.main(new String[] {LOOPBACK.getHostAddress(), String.valueOf(port), "stop-now"});
        }
        finally
        {
            System.setProperty("java.class.path", saved);
        }
    }

    private void awaitFirstStop() throws InterruptedException
    {
        // Polls at most 250 times at 20 ms, about five seconds, and returns early at the first
        // run; it never fails by itself, the assertion after it does.
        for (int i = 0; i < 250 && stops.get() == 0; i++)
        {
            Thread.sleep(20);
        }
    }

    @Test
    void runsAPrivilegedCommandOnlyWithTheChecksumOfTheConfigurationFile() throws Exception
    {
        // no configuration file around this entry: the client sends the plain phrase
        sendCatchPhrase(nowhere.resolve("a/b/c/client.jar"));
        // Waits long enough for a run to have happened, so a zero count means the privileged
        // command did not run for the plain phrase.
        Thread.sleep(500);
        assertEquals(0, stops.get());

        // three levels up from this entry is the home, whose configuration file the server checks
        sendCatchPhrase(home.toPath().resolve("lib/a/client.jar"));
        awaitFirstStop();
        assertEquals(1, stops.get());
    }

    @Test
    void answersASecureRequestWithTheCommandsMessage() throws Exception
    {
        SocketRemoteControlClient client = new SocketRemoteControlClient(port, LOOPBACK, false, new RemoteControlSecureMode(1, KEY), null);
        // The message comes back from the echo command on the server, so equality shows the
        // argument reached it and the answer returned.
        IRemoteControlReturnValue result = client.executeCommand("echo", true, false, false, "hello");
        assertFalse(result.isError());
        assertEquals("echo hello", result.getMessage());
    }
}
