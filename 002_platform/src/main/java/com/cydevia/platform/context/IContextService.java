package com.cydevia.platform.context;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Service managing {@link IContext} tree.
 *
 * However, majority cases are handled by the subterra services to fulfill subterra relevant results / constraints.
 * Use this class only when having very specific needs.
 *
 */
public interface IContextService {
    /** A pseudo property for the name of the root context = "/", "" */
    public final static String ROOT_CTX_NAME = "ROOT_CTX_NAME";

    /**
     * @return id of root context
     */
    public IContextId getRootContextId();

    /**
     * @param contextId id pointing to the context within context tree
     * @return true iff there's a context pointed to by <code>contextId</code>
     */
    public boolean contextExists(@NotNull IContextId contextId);

    /**
     * Retrieves the {@link IContext} for the given <code>id</code>.
     *
     * @param id the pointer to the context
     * @return the context pointed to by <code>id</code>
     */
    public IContext getContextforId(IContextId id);

    /**
     * List all subcontext id for a given context id (including the root context).<br>
     * The returned contexts are in the order as in the context tree
     *
     * @param contextId context with subcontexts we're interested in
     * @return the subcontext ids
     */
    public List<IContextId> getAllSubcontextIds(IContextId contextId);

    /**
     * List only direct subcontext for a given context
     *
     * @param contextId context with subcontexts we're interested in
     * @return the direct subcontext ids
     */
    public List getDirectSubcontextIds(IContextId contextId);

    /**
     * Returns the parent of a given context
     *
     * @param contextId context with whose parents we're interested in
     * @return parent context or null, when it's root context
     */
    public IContextId getParentContextId(IContextId contextId);

    /**
     * Lists the contexts from the given context up to the root context (including the root context).
     *
     * @param contextId child context
     * @return list from the given <code>contextId</code> to the root context
     */
    public List getContextPath(IContextId contextId);

    /**
     * Find the context corresponding to the <code>location</code>
     *
     * @param location  the location represented by the context (eg. a folder)
     * @param autoCreate if true, then version of location will be placed in context tree, if such context does not exist
     * @return the context of the location
     */
    public IContext getLocationContext(ILocation location, boolean autoCreate);

    /**
     * Adds a listener for changes in context structure.
     *
     * @param listener obtains listener instance be notified of context changes.
     */
    public void addContextListener(IContextListener listener);

    /**
     * Adds a listener for changes in context structure.
     *
     * @param listener obtains listener instance be notified of context changes.
     * @param context  Context from which the context will be notified. The value null has no effect
     */
    public void addContextListener(IContextListener listener, IContextId context);

    /**
     * Removes the listener for changes in context structure.
     *
     * @param listener obtains listener instance for removal from notifications about context changes.
     */
    public void removeContextListener(IContextListener listener);

    /**
     * Reconsiders the nature of contexts within this location
     * <p/>
     * <b>For internal usage only!</b>
     */
    public void reconsiderLocation(ILocation location);

    /**
     * Get list of locations of contexts where the project with specified id
     * was bound to in the past.
     *
     * @param historicalRecoveredId id of project whose recent history needs to be examined
     * @return list of locations of contexts where project was bound to in time. Never null, possibly empty.
     */
    public Collection<ILocation> getHistoricalLocations(String historicalRecoveredId);
}
