package com.cydevia.platform.context;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.List;

/**
 * Provides a way to determine a context nature from the context characteristics
 */
public interface IContextNatureProvider {
    /**
     * @param location a location pointing inside the project or project group
     * @return a project identifier that the location points to or <code>null</code> if no such project exists
     */
    public String getProjectIdForLocation(ILocation location);

    /**
     * @param context    the context
     * @return             the nature of the context
     */
    public ContextNature determineContextNature(IContext context);

    /**
     * @param contextService the context service to use
     */
    public void setContextService(IContextService contextService);

    /**
     * Notification about moved locations. The first element in each
     * array of the <code>locations</code> list is the new location, the second the original
     * location.
     *
     * @param locations list of moved locations
     */
    public void locationsMoved(List locations);

    /**
     * Get list of locations of contexts where the project with specified id
     * was bound to in the past.
     *
     * @param projectId id of project whose recent history needs to be examined
     * @return list of locations of contexts where project was bound to in time. Never null, possibly empty.
     */
    public Collection<ILocation> getHistoricalLocations(String projectId);

}
