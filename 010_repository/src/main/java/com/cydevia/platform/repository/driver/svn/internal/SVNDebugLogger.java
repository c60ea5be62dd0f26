/*
 * Routes SVNKit's debug logging into a log4j logger. Each message is prefixed with its log type's
 * short name, and java.util.logging levels are mapped onto four log4j levels. Nothing is formatted
 * unless the mapped level is enabled.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;

public class SVNDebugLogger extends SVNDebugLogAdapter {
    @NotNull
    private static Logger log = Logger.getLogger(SVNDebugLogger.class);

    @Override
    public void log(SVNLogType logType, Throwable th, Level logLevel) {
        // A null throwable is dropped; otherwise the throwable's own message is prefixed and the
        // throwable is attached to the entry.
        if (th != null) {
            org.apache.log4j.Level log4jLevel = toLog4jLevel(logLevel);
            if (log.isEnabledFor(log4jLevel)) {
                log.log(log4jLevel, getMessage(logType, th.getMessage()), th);
            }
        }
    }

    @Override
    public void log(SVNLogType logType, String message, Level logLevel) {
        org.apache.log4j.Level log4jLevel = toLog4jLevel(logLevel);
        if (log.isEnabledFor(log4jLevel)) {
            log.log(toLog4jLevel(logLevel), getMessage(logType, message), null);
        }
    }

    @NotNull
    private String getMessage(@NotNull SVNLogType logType, @Nullable String originalMessage) {
        return logType.getShortName() + ": " + originalMessage;
    }

    @NotNull
    private org.apache.log4j.Level toLog4jLevel(@NotNull Level logLevel) {
        // Thresholds compare intValue, so every level falls into the band at or below it: CONFIG
        // (700) and FINE (500) are under INFO (800) and become DEBUG, while WARNING (900) becomes
        // WARN.
        if (logLevel.intValue() >= Level.SEVERE.intValue()) {
            return org.apache.log4j.Level.ERROR;
        } else if (logLevel.intValue() >= Level.WARNING.intValue()) {
            return org.apache.log4j.Level.WARN;
        } else if (logLevel.intValue() >= Level.INFO.intValue()) {
            return org.apache.log4j.Level.INFO;
        } else {
            return org.apache.log4j.Level.DEBUG;
        }
    }

    @Override
    public void log(SVNLogType logType, String message, byte[] data) {
        // Raw data is decoded as UTF-8 and written at debug below the message, without the
        // log-type prefix; null data shows as "null".
        if (log.isDebugEnabled()) {
            String dataString = (data != null) ? new String(data, StandardCharsets.UTF_8) : null;
            log.debug(message + "\n" + dataString);
        }
    }

}
