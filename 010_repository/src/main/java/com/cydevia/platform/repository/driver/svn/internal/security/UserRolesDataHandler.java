/*
 * Reads and writes user role configurations stored as repository files. Several locations are
 * chained into one config, each parsed config taking the one parsed before it as parent. Parsed
 * global configs are cached per transaction, and writes serialize the config to a DOM document and
 * store its bytes.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.TransactionLocal;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.UserRolesConfig;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.ListIterator;

public class UserRolesDataHandler implements IDataHandler {

	/**
	 * Each transaction gets its own SimpleCache, created on first use with the name shown and a
	 * second argument of 5.
	 */
	private final TransactionLocal<SimpleCache> cacheRef = new TransactionLocal<SimpleCache>() {
		@Override
		protected SimpleCache initialValue() {
			return new SimpleCache("UserRolesDataHandler", 5);
		}
	};

	private UserRolesConfig getFromCache(ILocation loc) {
		return (UserRolesConfig) cacheRef.get().get(loc);
	}

	private void putToCache(ILocation loc, UserRolesConfig rc) {
		// Only global configs are cached; the others are parsed again on each request.
		if (rc.isGlobal()) {
			cacheRef.get().put(loc, rc);
		}
	}

	@Override
	public Object readLocation(ILocation location, IDataHandlerContext context) {
		
		return parseLocation(null, location, context.getRepositoryService());
	}

	@Override
	public Object readLocations(List locations, IDataHandlerContext context) {
		UserRolesConfig result = null;
		boolean includeFirst = true;
		// the first location is left out when it lies under .cydevia
		if (locations.size() > 1 && ((ILocation) locations.get(0)).startsWithComponentSequence(".cydevia")) {
			includeFirst = false;
		}
		// Walks from the last location to the first. For [A, B, C] it parses C with no parent,
		// then B with parent C, then A with parent B, and returns the config for A.
		ListIterator iter = locations.listIterator(locations.size());
		while (iter.hasPrevious()) {
			ILocation location = (ILocation) iter.previous();
			// True only for element 0, so the skipped location is the first one. An empty list
			// leaves result null and gives an empty config below.
			if (!includeFirst && !iter.hasPrevious()) {
				continue;
			}
			result = parseLocation(result, location, context.getRepositoryService());
		}
		if (result == null) {
			result = new UserRolesConfig();
		}
		return result;
	}

	@Override
	public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
		UserRolesConfig rc = (UserRolesConfig) data;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			DOMHelper.writeDocument(rc.serialize(), bout);
		} catch (Exception e) {
			throw new RuntimeException("[Unexpected problem]", e);
		}
		context.getRepositoryService().getConnection(location)
				.setContent(location,
						new ByteArrayInputStream(bout.toByteArray()));
	}

	/**
	 * A cache hit is returned as is, whatever parent was passed. A missing location gives an empty
	 * config with no parent, which the next location in the chain then takes as its parent. Any
	 * failure is wrapped in RepositoryConfigurationException for the location.
	 */
	private UserRolesConfig parseLocation(UserRolesConfig parent, ILocation l, IRepositoryService rs) {
		UserRolesConfig result = getFromCache(l);
		if (result != null) {
			return result;
		}
		try {
			IRepositoryReadOnlyConnection conn = rs.getReadOnlyConnection(l);
			if (conn.exists(l)) {
				result = new UserRolesConfig(parent, conn.getContent(l), l);
				putToCache(l, result);
				return result;
			}
			return new UserRolesConfig();
		} catch (Exception e) {
			throw new RepositoryConfigurationException(l, e);
		}
	}
}
