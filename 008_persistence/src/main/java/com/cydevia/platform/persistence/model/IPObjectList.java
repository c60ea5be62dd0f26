package com.cydevia.platform.persistence.model;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.subterra.base.SubterraURI;

import java.util.Collections;
import java.util.List;

/**
 * List of persistent objects that can resolve its elements in bulk through its data service.
 */
public interface IPObjectList<T extends IPObject> extends List<T>
{
    /**
     * Shared read-only empty list, with no data service.
     */
    @SuppressWarnings("unchecked")
    IPObjectList EMPTY_POBJECTLIST = new PObjectList(null, Collections.EMPTY_LIST, true);

    /**
     * Resolves all objects of the list.
     */
    void resolveAll();

    /**
     * Resolves the first n objects, or all if there are fewer.
     */
    void resolveFirst(int n);

    /**
     * Resolves length objects from index first on.
     */
    void resolve(int first, int length);

    /**
     * @return the URIs of the objects, in list order
     */
    List<SubterraURI> getUrisList();

    /**
     * @return the data service of the objects, or null
     */
    IDataService getDataService();
}
