package com.cydevia.platform.persistence;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.persistence.internal.ILowLevelPersistence;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the tests of the persistence services do in the started program: work as the system user in
 * transactions, write configuration files to the repository, make projects, and save objects below the
 * persistence policy (licence-guarded prototypes, no licence active) as the data service's save does.
 */
final class Persisted
{
    private static final AtomicInteger TEMPORARY = new AtomicInteger();

    private Persisted()
    {
    }

    static IPlatform platform() throws Exception
    {
        return TestServer.platform();
    }

    static IDataService data() throws Exception
    {
        return platform().lookupService(IDataService.class);
    }

    /** The data of a new object of the prototype, as the data service makes it. */
    static IDataObject newData(String prototype) throws Exception
    {
        return asSystem(() -> ((PObject) data().createInstance(prototype)).getData());
    }

    /** Creates the object in the context below the policy: with a temporary id, in a transaction, as the system user. */
    static SubterraURI create(IContextId context, IDataObject dao) throws Exception
    {
        IObjectResolver resolver = platform().lookupService(IObjectResolver.class);
        String prototype = resolver.getDataPrototypeNameForSubterraURI(dao.getPrototype());
        SubterraURI temporary = resolver.getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(context,
                LocalId.getLocalId(prototype, LocalId.TEMPORARY_PREFIX + "persisted" + TEMPORARY.incrementAndGet())));
        DataObjectUtils.setDataObjectId(dao, temporary, resolver, platform().lookupService(IPrototypeService.class));
        ILowLevelPersistence lowLevel = platform().lookupService(ILowLevelPersistence.class);
        return asSystem(() -> tx(() -> lowLevel.createDataObject(dao)));
    }

    /** Saves the changed data of an existing object below the policy. */
    static void update(IDataObject dao) throws Exception
    {
        ILowLevelPersistence lowLevel = platform().lookupService(ILowLevelPersistence.class);
        asSystem(() -> tx(() ->
        {
            lowLevel.writeDataObject(dao);
            return null;
        }));
    }

    /** Deletes the object below the policy. */
    static void delete(SubterraURI uri) throws Exception
    {
        ILowLevelPersistence lowLevel = platform().lookupService(ILowLevelPersistence.class);
        asSystem(() -> tx(() ->
        {
            lowLevel.deleteDataObject(uri);
            return null;
        }));
    }

    /** Runs the work in a transaction of its own. */
    static <T> T tx(Callable<T> work)
    {
        return TransactionExecuter.execute(runnable(work));
    }

    /** The work as the program's runnable with a result. */
    static <T> RunnableWEx<T> runnable(Callable<T> work)
    {
        return new RunnableWEx<T>()
        {
            @Override
            public T runWEx() throws Exception
            {
                return work.call();
            }
        };
    }

    @SuppressWarnings("unchecked")
    static <T> T asSystem(Callable<T> work) throws Exception
    {
        return (T) platform().lookupService(ISecurityService.class).doAsSystemUser((PrivilegedExceptionAction<Object>) work::call);
    }

    /** Writes the file below the repository root as the system user, in one commit. */
    static void write(String path, String content) throws Exception
    {
        ILocation location = Location.getLocationWithRepository(IRepositoryService.DEFAULT, "/" + path);
        IRepositoryService repository = platform().lookupService(IRepositoryService.class);
        asSystem(() -> tx(() ->
        {
            IRepositoryConnection connection = repository.getConnection(IRepositoryService.DEFAULT);
            ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            if (connection.exists(location))
            {
                connection.setContent(location, in);
            }
            else
            {
                if (!connection.exists(location.getParentLocation()))
                {
                    connection.makeFolders(location.getParentLocation());
                }
                connection.create(location, in);
            }
            return null;
        }));
    }

    /** Makes a project (a folder with a .cydevia folder) and waits until its context exists. */
    static IContextId project(String name) throws Exception
    {
        ILocation location = Location.getLocationWithRepository(IRepositoryService.DEFAULT, "/" + name);
        IRepositoryService repository = platform().lookupService(IRepositoryService.class);
        asSystem(() -> tx(() ->
        {
            repository.getConnection(IRepositoryService.DEFAULT).makeFolders(location.append(".cydevia"));
            return null;
        }));
        IContextService contexts = platform().lookupService(IContextService.class);
        waitFor(() -> name.equals(contexts.getLocationContext(location, false).getId().getContextName()));
        return contexts.getLocationContext(location, false).getId();
    }

    /** Waits up to 30 seconds until the condition holds. */
    static void waitFor(Callable<Boolean> condition)
    {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () ->
        {
            while (!condition.call())
            {
                Thread.sleep(100);
            }
        });
    }
}
