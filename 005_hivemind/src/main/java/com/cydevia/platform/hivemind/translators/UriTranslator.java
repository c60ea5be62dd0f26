/*
 * Lets HiveMind turn descriptor strings into URI objects.
 */
package com.cydevia.platform.hivemind.translators;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.hivemind.Location;
import org.apache.hivemind.internal.Module;
import org.apache.hivemind.schema.Translator;

/**
 * A translator for java.net.URI. Converts a string to uri; null stays null.
 * 
 */
public class UriTranslator implements Translator {

	public Object translate(Module contributingModule, Class propertyType,
			String inputValue, Location location) {
		try {
			// Strings are parsed as given, with no encoding, so "a b" fails on its space.
			return inputValue != null ? new URI(inputValue) : null;
		} catch (URISyntaxException e) {
			// Carries the descriptor location so HiveMind can report where the bad value came
			// from.
			throw new ApplicationRuntimeException("Can't translate " + inputValue + " to URI", location, e);
		}
	}

}
