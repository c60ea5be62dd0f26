/*
 * Static helpers that match one location against a collection by root-location relations, and that
 * format a location for messages. The affective lookup matches in either direction, while the
 * inside lookup checks only one direction; both return the first match in iteration order, or
 * null.
 */
package com.cydevia.platform.internal.service.repository;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.Iterator;

/**
 * Helper class that is tied to {@link com.cydevia.subterra.base.location.ILocation} API
 * 
 *
 */
public class LocationUtils {

	public static boolean isLocationAffective(final ILocation loc,
			Collection locations) {
		// The assert only runs when assertions are enabled; otherwise a null collection fails with
		// NullPointerException when its iterator is requested.
		assert loc != null && locations != null;
		return getAffectiveLocation(loc, locations) != null;
	}

	/**
	 * 
	 * @param loc
	 * @param locations
	 * @return affective location or null
	 */
	public static ILocation getAffectiveLocation(final ILocation loc,
			Collection locations) {
		assert loc != null && locations != null;
		for (Iterator testIter = locations.iterator(); testIter.hasNext();) {
			ILocation testLoc = (ILocation) testIter.next();
			// A match holds if either location is a root of the other, so a location's ancestors
			// and descendants in the collection both count.
			if (loc.hasRootLocation(testLoc) || testLoc.hasRootLocation(loc)) {
				return testLoc;
			}
		}
		return null;
	}

	public static boolean isLocationInside(final ILocation loc,
			Collection locations) {
		assert loc != null && locations != null;
		return getInsideLocation(loc, locations) != null;
	}

	/**
	 * 
	 * @param loc
	 * @param locations
	 * @return inside location or null
	 */
	public static ILocation getInsideLocation(final ILocation loc,
			Collection locations) {
		assert loc != null && locations != null;
		for (Iterator testIter = locations.iterator(); testIter.hasNext();) {
			ILocation testLoc = (ILocation) testIter.next();
			// Only loc.hasRootLocation(testLoc) is checked, so, unlike getAffectiveLocation, the
			// match is one-way.
			if (loc.hasRootLocation(testLoc)) {
				return testLoc;
			}
		}
		return null;
	}

	public static String getLocationString(ILocation loc) {
		if(loc == null) {
			return "<unknown>";
		}
		String ret = loc.getLocationPath();
		String repoName = loc.getRepositoryName();
		// No suffix is added for a null repository name or for "default"; for example, path a/b in
		// repository r gives "a/b (repository r)".
		if(repoName != null && !"default".equals(repoName)) {
			ret += " (repository " + repoName + ")";
		}
		return ret;
	}
	
	
}
