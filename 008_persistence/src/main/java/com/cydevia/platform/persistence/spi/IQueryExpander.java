package com.cydevia.platform.persistence.spi;

import com.cydevia.subterra.base.SubterraURI;

import java.util.List;

/**
 * Expands a query and sorts the results of the expanded query.
 */
public interface IQueryExpander {
    /**
     * Returns the expanded form of initial; sortResult orders URIs matched by a query.
     */
    public String expandQuery(String initial, String rootLoc);
    public List<SubterraURI> sortResult(String session, List<SubterraURI> initial, String query);
}
