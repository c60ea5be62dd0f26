/*
 * Entry point that hands parsers new element and link builders.
 */
package com.siemens.cydevia.rt.parsers.api;

import org.jetbrains.annotations.NotNull;

public interface RtParsingModelFactory {

	@NotNull
	RtElementBuilder element();

	@NotNull
	RtLinkBuilder link();
}
