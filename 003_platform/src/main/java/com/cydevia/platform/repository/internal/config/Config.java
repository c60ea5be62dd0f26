/*
 * Immutable holder that pairs configuration data with a revision, which defaults to -1, and with a
 * version taken from a process-wide counter, so each new Config gets a distinct, increasing
 * version.
 */
package com.cydevia.platform.repository.internal.config;

import com.cydevia.platform.repository.config.IConfig;

public class Config implements IConfig {

    private final long version;
    private final Object data;
    private final long revision;

    public Config(Object data) {
        this(data, -1);
    }

    public Config(Object data, long revision) {
        this.version = createVersion();
        this.data = data;
        this.revision = revision;
    }

    public Object getData() {
        return data;
    }

    public long getVersion() {
        return version;
    }

    public long getRevision() {
        return revision;
    }

    /**
     * Shared by all instances and read through the synchronized static createVersion, so
     * concurrent constructors never get the same value; the first version handed out is 0.
     */
    private static long versionSeed = 0;

    private synchronized static long createVersion() {
        return versionSeed++;
    }

    @Override
    public String toString() {
        return "Config[version=" + version + 
                ";data=" + data + 
                ";revision=" + revision + "]"; 
    }

}
