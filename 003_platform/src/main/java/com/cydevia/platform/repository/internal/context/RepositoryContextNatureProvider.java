package com.cydevia.platform.repository.internal.context;

import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextNatureProvider;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Tells the context service which repository folders are projects: a folder below the repository
 * root that holds a ".cydevia" folder is a project whose id is the folder's name, and files and
 * folders whose name starts with "." are ignored. Any other folder gets no nature here, so the
 * context service makes it a project group once it holds a project.
 */
public class RepositoryContextNatureProvider implements IContextNatureProvider
{
    private static final Logger log = Logger.getLogger(RepositoryContextNatureProvider.class);

    /** The folder that marks a project; at the repository root it holds the global configuration. */
    static final String PROJECT_MARKER = ".cydevia";

    private final IRepositoryService rs;

    private IContextService contextService;

    /** Earlier locations of moved projects, by project id, as reported to locationsMoved. */
    private final Map<String, Set<ILocation>> movedFrom = new HashMap<>();

    public RepositoryContextNatureProvider(IRepositoryService rs)
    {
        this.rs = rs;
    }

    /**
     * Answers only for the project folder itself: the service caches the answer as the location of
     * the project's context, so a location inside a project must not map to the project.
     */
    public String getProjectIdForLocation(ILocation location)
    {
        // The repository root also holds .cydevia, but it is the repository's context.
        if (location.getComponentCount() == 0 || isHidden(location))
        {
            return null;
        }
        IRepositoryReadOnlyConnection conn = rs.getReadOnlyConnection(location);
        ILocation marker = location.append(PROJECT_MARKER);
        if (conn.exists(marker) && conn.isFolder(marker))
        {
            return location.getLastComponent();
        }
        return null;
    }

    /**
     * Returns null for a folder that is neither a project nor ignored: the service then looks into
     * it and makes it a project group if it holds projects.
     */
    public ContextNature determineContextNature(IContext context)
    {
        ILocation location = context.getLocation();
        if (isHidden(location))
        {
            return ContextNature.IGNORE_NATURE;
        }
        IRepositoryReadOnlyConnection conn = rs.getReadOnlyConnection(location);
        // A removed location (reconsiderLocation) and a file hold no contexts.
        if (!conn.exists(location) || !conn.isFolder(location))
        {
            return ContextNature.IGNORE_NATURE;
        }
        if (getProjectIdForLocation(location) != null)
        {
            return ContextNature.PROJECT_NATURE;
        }
        return null;
    }

    public void setContextService(IContextService contextService)
    {
        this.contextService = contextService;
    }

    public void locationsMoved(List locations)
    {
        for (Object element : locations)
        {
            ILocation[] pair = (ILocation[]) element;
            String projectId = getProjectIdForLocation(pair[0]);
            if (projectId != null)
            {
                synchronized (movedFrom)
                {
                    movedFrom.computeIfAbsent(projectId, k -> new LinkedHashSet<>()).add(pair[1].removeRevision());
                }
            }
        }
    }

    /**
     * The current locations of the project's contexts, the locations reported as moved, and the
     * folders its current folders were copied or moved from in the repository history. Only origins
     * with the project's id as name count, since the id is the folder name (a copied template
     * folder of another name was never this project).
     */
    public Collection<ILocation> getHistoricalLocations(String projectId)
    {
        Set<ILocation> result = new LinkedHashSet<>();
        synchronized (movedFrom)
        {
            Set<ILocation> moved = movedFrom.get(projectId);
            if (moved != null)
            {
                result.addAll(moved);
            }
        }
        for (IContextId id : contextService.getAllSubcontextIds(contextService.getRootContextId()))
        {
            if (!projectId.equals(id.getContextName()))
            {
                continue;
            }
            ILocation location = contextService.getContextforId(id).getLocation();
            if (location != null)
            {
                result.add(location);
                addEarlierLocations(location, projectId, result);
            }
        }
        return result;
    }

    private void addEarlierLocations(ILocation location, String projectId, Set<ILocation> result)
    {
        try
        {
            // The extended history follows the folder back through its copies and moves.
            List history = rs.getReadOnlyConnection(location).getRevisionsMetaData(location, true);
            for (Object element : history)
            {
                ILocationChangeMetaData change = (ILocationChangeMetaData) element;
                ILocation from = change.getChangeLocationFrom();
                if ((change.isCopied() || change.isMoved()) && from != null
                        && projectId.equals(from.getLastComponent()))
                {
                    result.add(from.removeRevision());
                }
            }
        }
        catch (RepositoryException e)
        {
            // The current location still holds the project, so its data is served without history.
            log.error("Cannot read the history of " + location + " for project " + projectId, e);
        }
    }

    private static boolean isHidden(ILocation location)
    {
        return location.getLastComponent().startsWith(".");
    }
}
