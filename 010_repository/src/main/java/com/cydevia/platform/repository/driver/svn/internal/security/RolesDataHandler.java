/*
 * Reads and writes roles configuration stored at repository locations, acting as an IDataHandler.
 * Reading a location goes through parseLocation, which opens a read-only connection. It returns a
 * RolesConfig parsed from the content, or an empty RolesConfig when nothing exists there.
 * readLocations merges several locations into one RolesConfig. writeLocation serializes a
 * RolesConfig to an XML document and stores its bytes through a repository connection.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.RolesConfig;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.ListIterator;

/**
 * Data handler for roles files.
 */
public class RolesDataHandler implements IDataHandler {
  public Object readLocation(ILocation location, IDataHandlerContext context) {
    try {
      // Any failure, parsing included, is rethrown with the location attached so the failing file
      // can be identified.
      return parseLocation(location, context.getRepositoryService());
    } catch (Exception e) {
      throw new RepositoryConfigurationException(location, e);
    }
  }

  public Object readLocations(List locations, IDataHandlerContext context) {
    RolesConfig result = new RolesConfig();

    // Iterate from the last location to the first.
    ListIterator iter = locations.listIterator(locations.size());
    while (iter.hasPrevious()) {
      ILocation loc = (ILocation)iter.previous();
      // Unlike readLocation, failures here are not wrapped in RepositoryConfigurationException.
      // For [a, b], b is parsed and added before a.
      RolesConfig rc = this.parseLocation(loc, context.getRepositoryService());
      result.addAll(rc);
    }

    return result;
  }

  public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
    RolesConfig rc = (RolesConfig)data;
    // The whole document is serialized into memory first, so a serialization failure stops before
    // anything is written to the repository.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try {
      DOMHelper.writeDocument(rc.serialize(), bout);
    } catch (Exception e) {
      throw new RuntimeException("[Unexpected problem]", e);
    }

    context.getRepositoryService().getConnection(location).setContent(location,
      new ByteArrayInputStream(bout.toByteArray()));
  }

  private RolesConfig parseLocation(ILocation l, IRepositoryService rs) {
    IRepositoryReadOnlyConnection conn = rs.getReadOnlyConnection(l);

    // A missing location gives an empty config instead of an error.
    if (conn.exists(l)) {
      return new RolesConfig(conn.getContent(l));
    } else {
      return new RolesConfig();
    }
  }
}
