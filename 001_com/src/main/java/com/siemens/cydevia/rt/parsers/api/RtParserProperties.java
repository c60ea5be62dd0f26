/*
 * Read access to named parser settings: list the names, then look each one up. A lookup may return
 * null.
 */
package com.siemens.cydevia.rt.parsers.api;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RtParserProperties {

	@Nullable
	String getProperty(@NotNull String propertyName);

	@NotNull
	Set<String> getPropertyNames();
}
