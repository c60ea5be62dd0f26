package com.cydevia.core.util.remote.client.secure;

import com.cydevia.core.util.remote.IRemoteControlReturnValue;
import com.cydevia.core.util.remote.IRemoteControlSecureMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends commands to a remote control server as secure lines (see {@link IRemoteControlSecureMode})
 * and reads the answers.
 */
public final class SocketRemoteControlClient
{
    private final int port;
    @NotNull
    private final InetAddress address;
    private final boolean keepConnection;
    @NotNull
    private final IRemoteControlSecureMode secureMode;
    private final int instanceId;
    @Nullable
    private final File privilegeFile;

    @Nullable
    private Socket socket;
    private BufferedReader in;
    private Writer out;

    /**
     * @param keepConnection whether one connection is kept open for all calls (it is opened again
     *        after a failed call); otherwise each call opens and closes its own
     * @param secureMode a client's mode; its instance id goes with every request
     * @param privilegeFile the configuration file whose SHA-1 privileged calls send, or null when
     *        this client makes no privileged calls
     */
    public SocketRemoteControlClient(int port, @NotNull InetAddress address, boolean keepConnection,
            @NotNull IRemoteControlSecureMode secureMode, @Nullable File privilegeFile)
    {
        Integer id = secureMode.getInstanceId();
        if (id == null)
        {
            throw new IllegalArgumentException("A client needs a client's secure mode");
        }
        this.port = port;
        this.address = address;
        this.keepConnection = keepConnection;
        this.secureMode = secureMode;
        this.instanceId = id;
        this.privilegeFile = privilegeFile;
    }

    /**
     * Runs the command on the server.
     *
     * @param waitForResult whether the server answers and this call waits for the answer
     * @param privileged whether the request carries the SHA-1 of the privilege file, which lets
     *        privileged commands run when it matches the server's configuration file
     * @param logCall whether the server logs the call (for commands that are loggable)
     * @return the command's result, or null when not waiting for it
     * @throws IOException if the server cannot be reached, or closes the connection instead of
     *         answering (as it does for a request it refuses: wrong key or instance id)
     */
    @Nullable
    public synchronized IRemoteControlReturnValue executeCommand(@NotNull String name, boolean waitForResult, boolean privileged,
            boolean logCall, @NotNull String... args) throws IOException
    {
        String[] fields = new String[args.length + 4];
        fields[0] = name;
        fields[1] = String.valueOf(waitForResult);
        fields[2] = privileged ? privilegeChecksum() : null;
        fields[3] = String.valueOf(logCall);
        System.arraycopy(args, 0, fields, 4, args.length);

        boolean done = false;
        try
        {
            if (socket == null)
            {
                socket = new Socket(address, port);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            }
            out.write(IRemoteControlSecureMode.LINE_PREFIX + secureMode.encrypt(instanceId, fields) + "\n");
            out.flush();
            IRemoteControlReturnValue result = null;
            if (waitForResult)
            {
                String line = in.readLine();
                if (line == null || !line.startsWith(IRemoteControlSecureMode.LINE_PREFIX))
                {
                    throw new IOException("No answer from " + address + ":" + port + " to the command " + name);
                }
                String[] answer = secureMode.decrypt(line.substring(IRemoteControlSecureMode.LINE_PREFIX.length())).getValue();
                result = IRemoteControlReturnValue.of(Boolean.parseBoolean(answer[0]), answer[1]);
            }
            done = true;
            return result;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Cannot exchange the command " + name + " with " + address + ":" + port + ": " + e.getMessage(), e);
        }
        finally
        {
            if (socket != null && (!done || !keepConnection))
            {
                IOUtils.closeQuietly(socket);
                socket = null;
            }
        }
    }

    @NotNull
    private String privilegeChecksum() throws IOException
    {
        if (privilegeFile == null)
        {
            throw new IllegalStateException("A privileged call needs the privilege file");
        }
        try
        {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(privilegeFile.toPath())));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
