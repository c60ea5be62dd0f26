/*
 * Removes carriage returns from text; null and whitespace-only input, carriage returns included,
 * come back unchanged.
 */
package com.cydevia.core.util.types;

public class NormalizeEndOfLines {

	public static String normalize(String in) {
		if (in == null) {
			return null;
		}
		if (in.trim().equals("")) {
			return in;
		}
		return in.replaceAll("\r", "");
	}

}
