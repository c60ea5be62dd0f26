/*
 * Defines six job states as shared constants in a typesafe enumeration class. The private
 * constructor means the constants are the only instances, and readResolve maps every deserialized
 * object back to the matching constant, so states can be compared with == even after
 * serialization. fromString gives the reverse lookup from a name, ignoring case.
 */
package com.cydevia.platform.jobs;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Typesafe enumeration for job states.
 */
public final class JobState implements Serializable {
    private static final long serialVersionUID = 5740413248184552145L;

    public static final JobState STATE_UNSCHEDULED =
    new JobState("UNSCHEDULED");
    public static final JobState STATE_ACTIVATING = new JobState("ACTIVATING");
    public static final JobState STATE_WAITING = new JobState("WAITING");
    public static final JobState STATE_RUNNING = new JobState("RUNNING");
    public static final JobState STATE_FINISHED = new JobState("FINISHED");
    public static final JobState STATE_ABORTED = new JobState("ABORTED");

    private final String name;

    /**
     * Every constant gets a non-null name, which fromString relies on because it calls
     * equalsIgnoreCase on the constant's name rather than on its argument.
     */
    private JobState(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Swaps the freshly read copy for the shared constant; an unknown name is rethrown as
     * InvalidObjectException, since this method may only throw ObjectStreamException.
     */
    private Object readResolve() throws ObjectStreamException {
        try {
            return JobState.fromString(name);
        } catch (IllegalArgumentException ex) {
            throw new InvalidObjectException(new StringBuilder("Unknown JobState enumeration value: ").append(name).toString());
        }
    }

    /**
     * Returns enumeration value by its name. Does case-insentive
     * check.
     *
     * @param name
     * @return enumeration value
     */
    public static JobState fromString(final String name) {
        // Checks the constants in declaration order, so "running" fails the first three tests and
        // returns STATE_RUNNING; a null or unmatched name such as "Done" falls through to
        // IllegalArgumentException.
        if (STATE_UNSCHEDULED.name.equalsIgnoreCase(name)) {
            return STATE_UNSCHEDULED;
        } else if (STATE_ACTIVATING.name.equalsIgnoreCase(name)) {
            return STATE_ACTIVATING;
        } else if (STATE_WAITING.name.equalsIgnoreCase(name)) {
            return STATE_WAITING;
        } else if (STATE_RUNNING.name.equalsIgnoreCase(name)) {
            return STATE_RUNNING;
        } else if (STATE_FINISHED.name.equalsIgnoreCase(name)) {
            return STATE_FINISHED;
        } else if (STATE_ABORTED.name.equalsIgnoreCase(name)) {
            return STATE_ABORTED;
        } else {
            throw new IllegalArgumentException("Unknown state " + name);
        }
    }
}
