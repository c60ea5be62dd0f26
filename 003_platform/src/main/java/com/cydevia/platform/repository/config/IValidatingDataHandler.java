package com.cydevia.platform.repository.config;

import com.cydevia.subterra.base.location.ILocation;

/**
 * Optional validating interface for data handlers that allows to validate
 * configuration data before they are really saved.
 * <p>
 * Error messages returned from this interface can be then displayed in GUI
 * for settings being edited.
 * </p>
 * 
 */
public interface IValidatingDataHandler extends IDataHandler {

    /**
     * Validates data for given location. Data will be validated instead of
     * actual saving to repository. IMPORTANT: This is called BEFORE
     * {@link #writeLocation(ILocation, Object, IDataHandlerContext)}.
     * 
     * @param location location to which data is to be saved
     * @param data data to be saved
     * @param context metadata
     * @return error message if any
     */
    String validate(ILocation location, Object data, IDataHandlerContext context);

}
