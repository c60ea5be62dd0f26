package com.cydevia.platform.jobs;

/**
 * Job resource can be anything, which somehow identified and can be involved in conflict relations
 * with other resources of same type.
 */
public interface IJobResource {
  /**
   * Checks whether two similar resources can not be
   * processed simultaneously
   *
   * @param object an instance to compare
   * @return <code>true</code> for conflicting resources
   */
  boolean isConflicting(IJobResource object);
}
