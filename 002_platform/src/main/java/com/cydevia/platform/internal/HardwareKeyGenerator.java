/*
 * Derives a short, stable machine key by hashing a random id kept in the workspace together with
 * the base URL host and operating-system data. generateKey runs createKeyData, then generateMD5,
 * then produceHwKey. The first call writes the random id to a lock file, so later calls yield the
 * same key while that file, the host and the OS data stay unchanged.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.config.IConfiguration;
import com.cydevia.core.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class HardwareKeyGenerator {

    public static final String LOCK_FILE = ".lock";

    @NotNull
    private HWData hwData;

    @NotNull
    private IConfiguration config;

    public static class HWData {
        @NotNull
        private String osName;
        private int availableProcessors;
        @NotNull
        private String version;
        @NotNull
        private String arch;

        /**
         * Takes its values from the running JVM's OS bean; the other constructor accepts fixed
         * values instead.
         */
        public HWData(@NotNull OperatingSystemMXBean mx) {
            osName = mx.getName();
            availableProcessors = mx.getAvailableProcessors();
            version = mx.getVersion();
            arch = mx.getArch();
        }

        public HWData(@NotNull String osName, int availableProcessors, @NotNull String version, @NotNull String arch) {
            this.osName = osName;
            this.availableProcessors = availableProcessors;
            this.version = version;
            this.arch = arch;
        }
    }

    public HardwareKeyGenerator(@NotNull HWData hwData, @NotNull IConfiguration config) {
        this.hwData = hwData;
        this.config = config;
    }

    public HardwareKeyGenerator(@NotNull IConfiguration config) {
        this(new HWData(ManagementFactory.getOperatingSystemMXBean()), config);
    }

    @NotNull
    public String generateKey() {
        try {
            return generateKeyInternal();
        } catch (Exception e) {
            // Checked failures, such as an unreadable lock file or a missing MD5 algorithm,
            // surface as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @NotNull
    private String generateKeyInternal() throws Exception {
        byte[] concatenated = createKeyData();
        String md5String = generateMD5(concatenated);
        return produceHwKey(md5String);
    }

    @NotNull
    private String produceHwKey(@NotNull String md5String) {
        // Every 0 in the 32-character hex digest is swapped for G. Then the first 12 characters
        // get dashes at 4 and at 9, which counts the first dash. For example, a digest starting
        // 0A1B2C3D4E5F becomes GA1B2C3D4E5F and then GA1B-2C3D-4E5F.
        md5String = md5String.replace('0', 'G');

        StringBuilder hwKey = new StringBuilder(md5String.substring(0, 12));
        //SUPPRESS CHECKSTYLE MagicNumber:2
        hwKey.insert(4, '-');
        hwKey.insert(9, '-');
        return hwKey.toString();
    }

    @NotNull
    private String getUUID() throws IOException {
        File lockFile = new File(config.getWorkspaceDir(), LOCK_FILE);
        String uniqueIDStr;
        if (lockFile.exists()) {
            // The file content is used exactly as read, so any edit to the file changes the key.
            uniqueIDStr = FileHelper.readToString(lockFile);
        } else {
            uniqueIDStr = UUID.randomUUID().toString();
            FileHelper.writeString(lockFile, uniqueIDStr);
        }
        return uniqueIDStr;
    }

    private byte[] createKeyData() throws IOException {
        StringBuilder concatenatedValues = new StringBuilder();
        // Values are joined without separators in a fixed order, so reordering or adding one
        // changes every key. The OS version counts only on Windows.
        concatenatedValues.append(getUUID());
        concatenatedValues.append(config.getBaseURL().getHost());
        concatenatedValues.append(hwData.osName);
        concatenatedValues.append(hwData.availableProcessors);
        if (config.isWindows()) {
            concatenatedValues.append(hwData.version);
        }
        concatenatedValues.append(hwData.arch);

        return concatenatedValues.toString().getBytes(StandardCharsets.UTF_8);
    }

    @NotNull
    private String generateMD5(byte[] concatBytes) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] md5 = md.digest(concatBytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : md5) {
            // %02X prints each byte as two uppercase hex digits, negative bytes too (-1 gives FF),
            // and the spaces are removed afterwards.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().replace(" ", "");
    }
}
