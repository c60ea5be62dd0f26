/*
 * Castor field handler that presents a field as a String. On get the value is converted with
 * toString; on set an AnyNode is unwrapped to its first child's text, or to that child's toString
 * when the child is not a text node.
 */
package com.cydevia.portal.jetspeed.portlet;

import org.exolab.castor.mapping.GeneralizedFieldHandler;
import org.exolab.castor.types.AnyNode;

public class XMLPrefHandler extends GeneralizedFieldHandler{
	  public Object convertUponGet(Object value) {
		  return value == null ? null : value.toString();
	  }
	  public Object convertUponSet(Object value) {
	  	if (value instanceof AnyNode) {
	  		final AnyNode fCh = ((AnyNode)value).getFirstChild();
	  		if (fCh != null) {
	  			// 6 is the AnyNode text node type
	  			if (fCh.getNodeType() == 6) {
	  				return fCh.getStringValue();
	  			}
	  			return fCh.toString();
	  		} else {
	  			// An AnyNode without children becomes null.
	  			return null;
	  		}
	  	}
	  	
	  	return value == null ? null : value.toString();
	  }
	  public Class getFieldType() {
	      return String.class;
	  }
}
