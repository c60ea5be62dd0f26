package com.cydevia.core.util.remote.server;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.remote.IRemoteControlReturnValue;
import com.cydevia.core.util.remote.IRemoteControlSecureMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves remote control commands on a socket, one line per request: a plain line names a command
 * (privileged commands need the SHA-1 of the configuration file in front), a secure line carries an
 * encrypted request and gets an encrypted answer.
 */
public final class SocketRemoteControlServer
{
    private static final Logger log = Logger.getLogger(SocketRemoteControlServer.class);

    /** {@code <SHA-1 of the configuration file, 40 hex digits>-privileged-<name> [args…]} */
    @NotNull
    private static final Pattern PRIVILEGED_LINE = Pattern.compile("([0-9a-fA-F]{40})-privileged-(.*)");

    @NotNull
    private final Collection<? extends IRemoteControlCommand> commands;
    private final boolean daemon;
    private final boolean secureOnly;
    @NotNull
    private final IRemoteControlSecureMode secureMode;
    @NotNull
    private final ServerSocket serverSocket;
    @NotNull
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private volatile boolean disposed;

    /**
     * Starts listening at once.
     *
     * @param commands the commands served; the collection is read at each request, so later changes count
     * @param daemon whether the threads that accept and serve connections are daemon threads
     * @param secureOnly whether only secure lines are served (plain and privileged lines are then refused)
     * @param secureMode decrypts the secure requests and encrypts their answers
     */
    public SocketRemoteControlServer(int port, @NotNull InetAddress address, @NotNull Collection<? extends IRemoteControlCommand> commands,
            boolean daemon, boolean secureOnly, @NotNull IRemoteControlSecureMode secureMode) throws IOException
    {
        this.commands = commands;
        this.daemon = daemon;
        this.secureOnly = secureOnly;
        this.secureMode = secureMode;
        this.serverSocket = new ServerSocket(port, 50, address);
        Thread acceptor = new Thread(this::acceptConnections, "RemoteControlServer-" + address.getHostAddress() + ":" + port);
        acceptor.setDaemon(daemon);
        acceptor.start();
    }

    /**
     * Stops accepting connections, closes the server socket and the open connections.
     */
    public void dispose() throws IOException
    {
        disposed = true;
        try
        {
            serverSocket.close();
        }
        finally
        {
            for (Socket connection : connections)
            {
                IOUtils.closeQuietly(connection);
            }
        }
    }

    private void acceptConnections()
    {
        while (!disposed)
        {
            Socket connection;
            try
            {
                connection = serverSocket.accept();
            }
            catch (IOException e)
            {
                if (!serverSocket.isClosed())
                {
                    log.error("Cannot accept a remote control connection: " + e.getMessage(), e);
                }
                continue;
            }
            connections.add(connection);
            if (disposed)
            {
                IOUtils.closeQuietly(connection);
                return;
            }
            Thread thread = new Thread(() -> serve(connection), "RemoteControlConnection-" + connection.getRemoteSocketAddress());
            thread.setDaemon(daemon);
            thread.start();
        }
    }

    private void serve(@NotNull Socket connection)
    {
        try (connection;
             BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))
        {
            String line;
            while (!disposed && (line = in.readLine()) != null)
            {
                line = line.trim();
                if (line.startsWith(IRemoteControlSecureMode.LINE_PREFIX))
                {
                    String answer = serveSecure(line.substring(IRemoteControlSecureMode.LINE_PREFIX.length()), connection);
                    if (answer != null)
                    {
                        out.write(answer + "\n");
                        out.flush();
                    }
                }
                else if (!line.isEmpty())
                {
                    servePlain(line, connection);
                }
            }
        }
        catch (IOException e)
        {
            if (!disposed)
            {
                log.warn("Remote control connection " + connection.getRemoteSocketAddress() + " failed: " + e.getMessage(), e);
            }
        }
        catch (GeneralSecurityException e)
        {
            log.warn("Refused a secure remote control request from " + connection.getRemoteSocketAddress() + ": " + e.getMessage());
        }
        finally
        {
            connections.remove(connection);
        }
    }

    private void servePlain(@NotNull String line, @NotNull Socket connection)
    {
        if (secureOnly)
        {
            log.warn("Refused a plain remote control request from " + connection.getRemoteSocketAddress() + ": only secure requests are served");
            return;
        }
        boolean privileged = false;
        Matcher matcher = PRIVILEGED_LINE.matcher(line);
        if (matcher.matches())
        {
            privileged = checksumMatches(matcher.group(1));
            line = matcher.group(2).trim();
        }
        String[] words = line.split("\\s+");
        run(words[0], Arrays.copyOfRange(words, 1, words.length), privileged, true, connection);
    }

    /**
     * A secure request has the fields: command name, whether an answer is wanted, the SHA-1 of the
     * client's configuration file (null when no privileges are asked for), whether to log the call,
     * then the arguments. The answer has the fields isError and message.
     *
     * @return the answer line, or null when the request wants none
     */
    @Nullable
    private String serveSecure(@NotNull String text, @NotNull Socket connection) throws GeneralSecurityException
    {
        Map.Entry<Integer, String[]> request = secureMode.decrypt(text);
        String[] fields = request.getValue();
        if (fields.length < 4 || fields[0] == null)
        {
            throw new GeneralSecurityException("Malformed request");
        }
        boolean privileged = fields[2] != null && checksumMatches(fields[2]);
        IRemoteControlReturnValue result = run(fields[0], Arrays.copyOfRange(fields, 4, fields.length), privileged,
                Boolean.parseBoolean(fields[3]), connection);
        if (!Boolean.parseBoolean(fields[1]))
        {
            return null;
        }
        return IRemoteControlSecureMode.LINE_PREFIX
                + secureMode.encrypt(request.getKey(), String.valueOf(result.isError()), result.getMessage());
    }

    /**
     * Runs the named command unless it is unknown, or privileged and the request is not; failures
     * are returned as error results.
     */
    @NotNull
    private IRemoteControlReturnValue run(@NotNull String name, @NotNull String[] args, boolean privileged, boolean logCall,
            @NotNull Socket connection)
    {
        IRemoteControlCommand command = null;
        for (IRemoteControlCommand candidate : commands)
        {
            if (name.equals(candidate.getName()))
            {
                command = candidate;
                break;
            }
        }
        if (command == null)
        {
            log.warn("Unknown remote control command from " + connection.getRemoteSocketAddress() + ": " + name);
            return IRemoteControlReturnValue.of(true, "Unknown command: " + name);
        }
        if (!privileged && command instanceof IRemoteControlSecureCommand && ((IRemoteControlSecureCommand) command).isPrivileged())
        {
            if (command.isLoggable())
            {
                log.warn("Refused the privileged remote control command " + name + " from " + connection.getRemoteSocketAddress()
                        + ": the configuration checksum is missing or wrong");
            }
            return IRemoteControlReturnValue.of(true, "Command " + name + " needs privileges");
        }
        if (logCall && command.isLoggable())
        {
            log.info("Running the remote control command " + name + " from " + connection.getRemoteSocketAddress());
        }
        try
        {
            IRemoteControlReturnValue result = command.execute(args);
            return result != null ? result : IRemoteControlReturnValue.of(false, null);
        }
        catch (RuntimeException e)
        {
            log.error("The remote control command " + name + " failed: " + e.getMessage(), e);
            return IRemoteControlReturnValue.of(true, String.valueOf(e));
        }
    }

    /**
     * Whether the checksum is the SHA-1 of this server's configuration file,
     * {@code <home>/configuration/cydevia.properties}; read at each call, false without the file.
     */
    private static boolean checksumMatches(@NotNull String checksum)
    {
        File file = new File(new File(Configuration.getInstance().getHomeDir(), "configuration"), "cydevia.properties");
        if (!file.isFile())
        {
            return false;
        }
        try
        {
            String expected = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath())));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                    checksum.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
        }
        catch (IOException e)
        {
            log.warn("Cannot read " + file + ": " + e.getMessage(), e);
            return false;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
