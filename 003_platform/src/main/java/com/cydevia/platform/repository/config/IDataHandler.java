package com.cydevia.platform.repository.config;

import com.cydevia.subterra.base.location.ILocation;

import java.util.List;

/**
 * Interface for data handlers responsible for extracting data
 * from file located at particular location in repository.
 * 
 */
public interface IDataHandler {

    /**
     * Reads data from given list of locations. Locations and data
     * have to be handled by the same data handler.
     * 
     * @param locations
     *            locations to read from (never <code>null</code> or empty)
     * @param context
     *            { @link IDataHandlerContext }, provides set of utility
     *            functions that may be helpful when reading data. Besides
     *            artifacts, other applications can be accessed from the
     *            context. This must not be <code>null</code>.
     * @return data object
     */
    Object readLocations(List locations, IDataHandlerContext context);

    /**
     * Reads data from given location. Locations and data have to be handled by
     * the same data handler.
     * 
     * @param location
     *            location to read from (never <code>null</code>)
     * @param context
     *            { @link IDataHandlerContext }, provides set of utility
     *            functions that may be helpful when reading data. Besides
     *            artifacts, other applications can be accessed from the
     *            context. This must not be <code>null</code>.
     * @return data object
     */
    Object readLocation(ILocation location, IDataHandlerContext context);

    /**
     * Writes given data object to location. Locations and data have to be
     * handled by the same data handler.
     * 
     * @param location
     *            location to write to (never <code>null</code>)
     * @param data
     *            data object
     * @param context
     *            { @link IDataHandlerContext }, provides set of utility
     *            functions that may be helpful when reading data. Besides
     *            artifacts, other applications can be accessed from the
     *            context. This must not be <code>null</code>.
     */
    void writeLocation(ILocation location, Object data,
            IDataHandlerContext context);

}
