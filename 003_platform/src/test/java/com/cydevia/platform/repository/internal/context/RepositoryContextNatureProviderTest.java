/*
 * Checks RepositoryContextNatureProvider against a fake repository made of dynamic proxies over
 * two fixed sets of paths. The connection proxy answers only exists and isFolder, and the service
 * proxy gives out only that connection. Any other call throws an AssertionError, so the test also
 * fixes which calls the provider may make. A location with a .cydevia folder is a project named
 * after its last component. A folder without one gets no nature and is left to become a group,
 * while hidden folders, files and missing paths are ignored.
 */
package com.cydevia.platform.repository.internal.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RepositoryContextNatureProviderTest
{
    /**
     * /grp/p1 and /p2 hold a .cydevia folder and so are projects; /grp/sub is a folder whose
     * .cydevia is listed under FILES.
     */
    private static final Set<String> FOLDERS = new HashSet<>(Arrays.asList("/", "/.cydevia", "/.cydevia/user-management",
            "/grp", "/grp/p1", "/grp/p1/.cydevia", "/grp/sub", "/p2", "/p2/.cydevia"));
    /**
     * /grp/sub/.cydevia exists but is not a folder, so it must not make /grp/sub a project.
     */
    private static final Set<String> FILES = new HashSet<>(Arrays.asList("/readme.txt", "/grp/sub/.cydevia"));

    @Test
    void projectsGroupsAndIgnoredFoldersFollowTheMarkerFolder()
    {
        RepositoryContextNatureProvider provider = new RepositoryContextNatureProvider(repository());

        // The root holds the global .cydevia but is the repository, never a project.
        assertNull(provider.getProjectIdForLocation(loc("/")));

        // The project id is the last component of the project's path, "p1" here and "p2" below.
        assertEquals("p1", provider.getProjectIdForLocation(loc("/grp/p1")));
        assertEquals(ContextNature.PROJECT_NATURE, provider.determineContextNature(context("/grp/p1")));
        assertEquals("p2", provider.getProjectIdForLocation(loc("/p2")));
        assertEquals(ContextNature.PROJECT_NATURE, provider.determineContextNature(context("/p2")));

        // No marker folder (a file of that name does not count): left to become a group.
        assertNull(provider.getProjectIdForLocation(loc("/grp")));
        assertNull(provider.determineContextNature(context("/grp")));
        assertNull(provider.getProjectIdForLocation(loc("/grp/sub")));
        assertNull(provider.determineContextNature(context("/grp/sub")));

        // Hidden folders, files and removed locations hold no contexts.
        assertNull(provider.getProjectIdForLocation(loc("/.cydevia")));
        assertEquals(ContextNature.IGNORE_NATURE, provider.determineContextNature(context("/.cydevia")));
        assertEquals(ContextNature.IGNORE_NATURE, provider.determineContextNature(context("/readme.txt")));
        // /gone is in neither set, so exists answers false and the location is ignored.
        assertEquals(ContextNature.IGNORE_NATURE, provider.determineContextNature(context("/gone")));
    }

    private static ILocation loc(String path)
    {
        return Location.getLocationWithRepository("default", path);
    }

    /**
     * A context made only from its path: the id comes from RepositoryContextService, the name is
     * the last path component, and the nature is null so the provider has to determine it.
     */
    private static IContext context(String path)
    {
        ILocation location = loc(path);
        return new IContext()
        {
            public IContextId getId()
            {
                return RepositoryContextService.getGroupContextIdFromLocation(location);
            }

            public String getName()
            {
                return location.getLastComponent();
            }

            public ContextNature getNature()
            {
                return null;
            }

            public ILocation getLocation()
            {
                return location;
            }
        };
    }

    /** A repository of the paths above, answering only what the provider asks. */
    private static IRepositoryService repository()
    {
        // exists is true for paths in either set and isFolder only for FOLDERS; any other method
        // fails the test.
        IRepositoryReadOnlyConnection conn = (IRepositoryReadOnlyConnection) Proxy.newProxyInstance(
                RepositoryContextNatureProviderTest.class.getClassLoader(),
                new Class<?>[] {IRepositoryReadOnlyConnection.class}, (proxy, method, args) -> {
                    String path = ((ILocation) args[0]).getLocationPath();
                    switch (method.getName())
                    {
                        case "exists":
                            return FOLDERS.contains(path) || FILES.contains(path);
                        case "isFolder":
                            return FOLDERS.contains(path);
                        default:
                            throw new AssertionError("unexpected call " + method);
                    }
                });
        // Returns the same connection for every getReadOnlyConnection call, whatever its
        // arguments.
        return (IRepositoryService) Proxy.newProxyInstance(RepositoryContextNatureProviderTest.class.getClassLoader(),
                new Class<?>[] {IRepositoryService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getReadOnlyConnection"))
                    {
                        return conn;
                    }
                    throw new AssertionError("unexpected call " + method);
                });
    }
}
