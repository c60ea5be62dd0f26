package com.cydevia.platform.jobs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The common interface for xml support
 */
public interface IXMLRepresentable {
  /**
   * Creates an xml element representing this object
   *
   * @param document the document
   * @return an xml element
   */
  Element representAsXMLElement(Document document);
}
