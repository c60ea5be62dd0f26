package com.cydevia.platform.jobs;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Represents a Log events returned for job.
 */
public interface ILogEvent {
    /**
     * @return timestamp when the log event was created in msecs
     */
    long getTimestamp();

    /**
     * @return severity describing the amount of critical event
     */
    LogEventSeverity getSeverity();

    /**
     * @return log event message, either a string or an object
     */
    Object getMessage();

    /**
     * @return name of thread emitting the log event
     */
    String getThreadName();

    /**
     * @return an error emitted together with event, optionally
     */
    Throwable getThrowable();

    /**
     * Typesafe enumeration for log event severity.
     */
    final class LogEventSeverity implements Comparable, Serializable {
        private static final long serialVersionUID = -8182850100518701765L;

        /**
         * Debug events
         */
        public static final LogEventSeverity SEVERITY_DEBUG =
        new LogEventSeverity("DEBUG", 0);
        /**
         * Information events
         */
        public static final LogEventSeverity SEVERITY_INFO = 
        new LogEventSeverity("INFO", 1);
        /**
         * Warning events
         */
        public static final LogEventSeverity SEVERITY_WARN =
        new LogEventSeverity("WARN", 2);
        /**
         * Error events
         */
        public static final LogEventSeverity SEVERITY_ERROR =
        new LogEventSeverity("ERROR", 3);
        /**
         * Fatal events
         */
        public static final LogEventSeverity SEVERITY_FATAL =
        new LogEventSeverity("FATAL", 4);
        private final String name;
        /**
         * transient, so the rank is not serialized and would be 0 in a raw deserialized copy.
         * readResolve swaps in the constant, which restores the correct rank.
         */
        private final transient int severity;

        /**
         * Ordering follows the numbers given to the five constants, from DEBUG 0 to FATAL 4.
         */
        private LogEventSeverity(String name, int severity) {
            if (name == null) {
                throw new IllegalArgumentException("name is null");
            }
            this.name = name;
            this.severity = severity;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int compareTo(Object anObject) {
            // Orders by rank; for example, ERROR compared with WARN gives 3 - 2 = 1. A
            // non-LogEventSeverity argument throws ClassCastException and null throws
            // NullPointerException.
            return severity - ((LogEventSeverity) anObject).severity;
        }

        /**
         * Returns the shared constant for the name, so == and compareTo still work after
         * deserialization. Unknown names fail with InvalidObjectException.
         */
        private Object readResolve() throws ObjectStreamException {
            try {
                return LogEventSeverity.fromString(name);
            } catch (IllegalArgumentException ex) {
                throw new InvalidObjectException(new StringBuilder("Unknown LogEventSeverity enumeration value: ").append(name).toString());
            }
        }

        /**
         * Returns enumeration value by its name. Does case-insentive
         * check.
         *
         * @param name
         * @return enumeration value
         */
        public static LogEventSeverity fromString(final String name) {
            // Matches on the name only, ignoring case. Null or unknown names throw
            // IllegalArgumentException.
            if (SEVERITY_DEBUG.name.equalsIgnoreCase(name)) {
                return SEVERITY_DEBUG;
            } else if (SEVERITY_INFO.name.equalsIgnoreCase(name)) {
                return SEVERITY_INFO;
            } else if (SEVERITY_WARN.name.equalsIgnoreCase(name)) {
                return SEVERITY_WARN;
            } else if (SEVERITY_ERROR.name.equalsIgnoreCase(name)) {
                return SEVERITY_ERROR;
            } else if (SEVERITY_FATAL.name.equalsIgnoreCase(name)) {
                return SEVERITY_FATAL;
            } else {
                throw new IllegalArgumentException("Unknown severity " + name);
            }
        }
    }
}
