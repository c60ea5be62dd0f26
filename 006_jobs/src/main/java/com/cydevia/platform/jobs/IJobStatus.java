package com.cydevia.platform.jobs;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Job status. Generic interface.
 */
public interface IJobStatus extends Serializable {
  /**
   * @return type of the status. May be STATUS_TYPE_OK, STATUS_TYPE_CANCELLED,
   * STATUS_TYPE_FAILED or STATUS_TYPE_UNKNOWN
   */
  JobStatusType getType();

  /**
   * @return job containing status
   */
  IJob getJob();

  /**
   * @return short human-readable description for this status, may be null
   */
  String getMessage();

  /**
   * Returns throwable assigned to this status.
   *
   * @return an error, returns <code>null</code>, if the job unit finished normally
   */
  Throwable getError();

  /**
   * Typesafe enumeration for status.
   */
  final class JobStatusType implements Serializable {
    private static final long serialVersionUID = 4071907754253659501L;

    /**
     * Successful job finish
     */
    public static final JobStatusType
        STATUS_TYPE_OK =
        new JobStatusType("OK");
    /**
     * Job cancelled by user
     */
    public static final JobStatusType STATUS_TYPE_CANCELLED = new JobStatusType("CANCELLED");
    /**
     * Job failed
     */
    public static final JobStatusType STATUS_TYPE_FAILED = new JobStatusType("FAILED");
    /**
     * Unknown state. Used when job status is unknown yet (job is running etc.)
     */
    public static final JobStatusType STATUS_TYPE_UNKNOWN = new JobStatusType("UNKNOWN");

    /**
     * This is the serialized field. readResolve maps it back to one of the four constants.
     */
    private final String name;

    /**
     * Only the four constants are ever built. Null is rejected, so every instance has a name for
     * fromString.
     */
    private JobStatusType(String name) {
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
     * Replaces each deserialized copy with the matching constant, so status types can still be
     * compared with == after deserialization. An unknown name fails the stream with
     * InvalidObjectException.
     */
    private Object readResolve() throws ObjectStreamException {
      try {
        return JobStatusType.fromString(name);
      } catch (IllegalArgumentException ex) {
        throw new InvalidObjectException(new StringBuilder("Unknown JobStatusType enumeration value: ").append(name).toString());
      }
    }

    /**
     * Returns enumeration value by its name. Does case-insentive
     * check.
     *
     * @param name
     * @return enumeration value
     */
    public static JobStatusType fromString(final String name) {
      // Matching is case-insensitive: "ok" and "OK" both give STATUS_TYPE_OK. A null name matches
      // nothing and ends in IllegalArgumentException.
      if (STATUS_TYPE_OK.name.equalsIgnoreCase(name)) {
        return STATUS_TYPE_OK;
      } else if (STATUS_TYPE_CANCELLED.name.equalsIgnoreCase(name)) {
        return STATUS_TYPE_CANCELLED;
      } else if (STATUS_TYPE_FAILED.name.equalsIgnoreCase(name)) {
        return STATUS_TYPE_FAILED;
      } else if (STATUS_TYPE_UNKNOWN.name.equalsIgnoreCase(name)) {
        return STATUS_TYPE_UNKNOWN;
      } else {
        throw new IllegalArgumentException("Unknown type " + name);
      }
    }
  }
}
