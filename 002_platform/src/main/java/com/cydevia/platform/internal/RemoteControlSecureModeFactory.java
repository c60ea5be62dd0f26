/*
 * Builds remote-control secure modes for both ends of a connection from one shared static AES key.
 * The client mode is bound to a single instance id, and the server mode accepts a set of valid
 * instance ids. The class has only static members and its private constructor prevents instances.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.util.remote.IRemoteControlSecureMode;
import com.cydevia.core.util.remote.client.secure.RemoteControlSecureMode;

import java.security.Key;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

public class RemoteControlSecureModeFactory {

    private RemoteControlSecureModeFactory() {}

    // 128-bit AES key material (placeholder)
    private static final byte[] key_data = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static final Key key = new SecretKeySpec(key_data, "AES");

    public static IRemoteControlSecureMode getClientRemoteControlSecureMode(int instanceId) {

        return new RemoteControlSecureMode(instanceId, key);
    }

    public static IRemoteControlSecureMode getServerRemoteControlSecureMode(Set<Integer> validInstanceIds) {

        return new RemoteControlSecureMode(validInstanceIds, key);
    }
}
