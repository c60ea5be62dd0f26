/*
 * Lists the kinds of objects a reference can point to; at present, work items only.
 */
package com.siemens.cydevia.rt.parsers.api.model;

public enum RtObjectType {
	WORK_ITEM
}
