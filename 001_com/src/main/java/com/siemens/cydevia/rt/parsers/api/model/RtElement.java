package com.siemens.cydevia.rt.parsers.api.model;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An RtElement is an element describing a portion of traceable content located in a given RtPosition,
 * having a type and a unique identifier, and that possibly references other objects inside 
 * the given content or outside of it.
 */
public interface RtElement {

	/**
	 * Never null, although the position's lineNumber may still be null when a line is not
	 * applicable.
	 */
	@NotNull
	RtPosition getPosition();

	/**
	 * @return the type of the element.
	 */
	@NotNull
	String getType();

	/**
	 * @return a unique identifier within the type for this element, for the same content.
	 */
	@NotNull
	String getId();

	/**
	 * @return the list of links owned by this element.
	 */
	@NotNull
	List<RtLink> getLinks();
}
