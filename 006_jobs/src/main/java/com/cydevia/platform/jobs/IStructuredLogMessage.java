package com.cydevia.platform.jobs;

import java.util.Collection;

/**
 * The interface declare then message that can have individual tags that are self descriptive. 
 */
public interface IStructuredLogMessage extends IXMLRepresentable {
  /**
   * @return all hetrogeneous tags that describe this message context
   */
  Collection getTags();

  /**
   * Just like in a map, every tag has its typed value.
   *
   * @param tag the tag
   * @return an object value
   */
  Object getTagValue(String tag);

  /**
   * Redeclared only for documentation. Object already supplies toString, so implementations are
   * not forced to override it.
   */
  @Override
  String toString();
}
