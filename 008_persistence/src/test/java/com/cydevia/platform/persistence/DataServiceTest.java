/*
 * Exercises the data service of the started platform against documents stored in the repository. A
 * one-time setup looks up the services, writes global custom-field and enumeration configuration,
 * and waits until that configuration is visible. The tests cover a full round trip of field values
 * and references, revision history and baselines after a change and a delete, batch resolution
 * with a missing object, the rule on which serialized value classes can be read back, and refusals
 * by permissions and by the missing licence. Most work runs as the system user. Changes to work
 * items are made through the low-level persistence inside a transaction, because the data service
 * refuses them.
 */
package com.cydevia.platform.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.cydevia.platform.persistence.Persisted.asSystem;
import static com.cydevia.platform.persistence.Persisted.create;
import static com.cydevia.platform.persistence.Persisted.newData;
import static com.cydevia.platform.persistence.Persisted.runnable;
import static com.cydevia.platform.persistence.Persisted.tx;
import static com.cydevia.platform.persistence.Persisted.write;

import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.internal.security.UserPrincipal;
import com.cydevia.platform.persistence.internal.ILowLevelPersistence;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Persistent objects through the data service of the started program, stored as documents in the repository on
 * svnserve. No licence is active, so changes to licence-guarded prototypes are refused by the persistence policy;
 * the work behind that check is done below it, through the low-level persistence the data service saves with.
 */
class DataServiceTest
{
    /**
     * Objects are created in the global context named "default", where the setup writes its
     * configuration.
     */
    private static final IContextId GLOBAL = ContextId.getGlobalContextId("default");

    private static IPlatform platform;
    private static IDataService data;
    private static ILowLevelPersistence lowLevel;
    private static ISecurityService security;

    @BeforeAll
    static void start() throws Exception
    {
        platform = TestServer.platform();
        data = platform.lookupService(IDataService.class);
        lowLevel = platform.lookupService(ILowLevelPersistence.class);
        security = platform.lookupService(ISecurityService.class);
        ICustomFieldsService fields = platform.lookupService(ICustomFieldsService.class);
        // The custom fields are written at the repository root, which defines them for the global
        // context.
        write(".cydevia/tracker/fields/fields.xml",
                "<fields><field id=\"effort\" type=\"integer\"/><field id=\"due\" type=\"date\"/></fields>");
        write(".cydevia/tracker/fields/type-enum.xml",
                "<enumeration><option id=\"task\" name=\"Task\"/><option id=\"defect\" name=\"Defect\"/></enumeration>");
        // Polls every 100 ms for the last declared field and fails after 30 seconds, so the tests
        // only start once the fields are defined.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () ->
        {
            while (!fields.isCustomFieldDefined("due", "WorkItem", GLOBAL, null))
            {
                Thread.sleep(100);
            }
        });
    }

    @Test
    void anObjectWithItsFieldsIsStoredInTheRepositoryAndComesBackResolvedByItsUri() throws Exception
    {
        // A fixed instant, so that the stored date can be compared exactly.
        Date due = new Date(1700000000000L);
        // The module is created first so that the work item can hold a reference to it.
        SubterraURI module = asSystem(() ->
        {
            IDataObject dao = newData("Module");
            dao.setValue("title", "Specification");
            return create(GLOBAL, dao);
        });
        SubterraURI uri = asSystem(() ->
        {
            IDataObject dao = newData("WorkItem");
            dao.setValue("title", "Write the engine");
            dao.setValue("description", Text.html("Store <b>objects</b>"));
            // The type is stored as the option id from the enumeration written in setup.
            dao.setValue("type", "defect");
            dao.setValue("attachments", new ArrayList<>(Arrays.asList("a.txt", "b.txt")));
            dao.setValue("module", module);
            dao.setCustomValue("effort", 5);
            dao.setCustomValue("due", due);
            return create(GLOBAL, dao);
        });

        asSystem(() ->
        {
            IPObject item = data.getInstance(uri);
            assertEquals("WorkItem", item.getPrototype().getName());
            assertEquals("Write the engine", item.getValue("title"));
            assertEquals(Text.html("Store <b>objects</b>"), item.getValue("description"));
            // The stored id comes back resolved to an enumeration option, with its display name
            // taken from the enumeration file.
            assertEquals("defect", ((IEnumOption) item.getValue("type")).getId());
            assertEquals("Defect", ((IEnumOption) item.getValue("type")).getName());
            // The returned list is copied into an ArrayList so that the comparison checks only the
            // elements, whatever list type the object returns.
            assertEquals(Arrays.asList("a.txt", "b.txt"), new ArrayList<>((List<?>) item.getValue("attachments")));
            // The stored reference is resolved to the referenced object, so its fields can be read
            // directly.
            assertEquals("Specification", ((IPObject) item.getValue("module")).getValue("title"));
            assertEquals(5, item.getCustomField("effort"));
            assertEquals(due, item.getCustomField("due"));

            // the document in the repository
            ILocation location = (ILocation) item.getValue("location");
            IRepositoryReadOnlyConnection connection = platform.lookupService(IRepositoryService.class).getReadOnlyConnection(location);
            // The location is stripped of its revision so that the existence and content checks
            // address the document at its current path.
            assertTrue(connection.exists(location.removeRevision()));
            try (InputStream in = connection.getContent(location.removeRevision()))
            {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Write the engine"));
            }
            return null;
        });
    }

    @Test
    void aChangedObjectKeepsBothVersionsAndADeletedOneStaysInHistory() throws Exception
    {
        SubterraURI uri = asSystem(() ->
        {
            IDataObject dao = newData("WorkItem");
            dao.setValue("title", "First");
            return create(GLOBAL, dao);
        });
        // The revision of the first version is kept so that it can be looked up in history and as
        // a baseline later.
        String first = asSystem(() -> data.getInstance(uri).getDataRevision());
        asSystem(() ->
        {
            // The object read from the low-level persistence is cloned before it is changed, and
            // the write runs inside a transaction.
            IDataObject dao = DataObjectUtils.cloneDataObject(lowLevel.readDataObject(uri));
            dao.setValue("title", "Second");
            tx(() ->
            {
                lowLevel.writeDataObject(dao);
                return null;
            });
            return null;
        });

        String second = asSystem(() ->
        {
            IPObject item = data.getInstance(uri);
            assertEquals("Second", item.getValue("title"));
            IPObjectList history = data.getObjectHistory(item);
            // History has two entries, oldest first: the first holds the first revision and the
            // old title.
            assertEquals(2, history.size());
            assertEquals(first, ((IPObject) history.get(0)).getRevision());
            assertEquals("First", ((IPObject) history.get(0)).getValue("title"));
            assertEquals("Second", ((IPObject) history.get(1)).getValue("title"));
            assertEquals("First", data.getVersionedInstance(uri, first).getValue("title"));
            // Inside a baseline at the first revision, a plain lookup also sees the old title;
            // outside it, the current one is seen again.
            assertEquals("First", data.doInBaseline(first, runnable(() -> data.getInstance(uri).getValue("title"))));
            assertEquals("Second", data.getInstance(uri).getValue("title"));
            return ((IPObject) history.get(1)).getRevision();
        });
        assertNotEquals(first, second);

        asSystem(() -> tx(() ->
        {
            // The delete also goes through the low-level persistence inside a transaction.
            lowLevel.deleteDataObject(uri);
            return null;
        }));
        asSystem(() ->
        {
            // After the delete the current object cannot be resolved, while both versions remain
            // readable by revision.
            assertTrue(data.getInstance(uri).isUnresolvable());
            assertEquals("Second", data.getVersionedInstance(uri, second).getValue("title"));
            assertEquals("First", data.getVersionedInstance(uri, first).getValue("title"));
            return null;
        });
    }

    @Test
    void objectsResolvedTogetherKeepTheirPlacesWhenOneOfThemIsMissing() throws Exception
    {
        asSystem(() ->
        {
            IDataObject dao = newData("WorkItem");
            dao.setValue("title", "Found");
            SubterraURI found = create(GLOBAL, dao);
            // A URI is built for an id that was never stored, in the same context and prototype as
            // a real object.
            SubterraURI missing = data.getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(GLOBAL, LocalId.getLocalId("WorkItem", "missing")));
            // Clearing the found object's cache makes the batch resolve below load it again
            // instead of returning a cached instance.
            data.clearCaches(Arrays.asList(found), true);
            IPObjectList items = data.getInstances(Arrays.asList(missing, found));
            data.resolve(items);
            // The result keeps the order of the requested URIs: the missing one is at index 0 and
            // marked unresolvable, and the found one is at index 1.
            assertTrue(((IPObject) items.get(0)).isUnresolvable());
            assertEquals("Found", ((IPObject) items.get(1)).getValue("title"));
            return null;
        });
    }

    @Test
    void aSerializedValueIsReadBackOnlyAsOneOfTheProgramsOwnOrJavasBasicTypes() throws Exception
    {
        asSystem(() ->
        {
            IDataObject dao = newData("WorkItem");
            // A DurationTime is one of the program's own value types, so it is stored and read
            // back equal.
            dao.setCustomValue("remaining", DurationTime.fromString("2h"));
            SubterraURI estimated = create(GLOBAL, dao);
            IDataObject other = newData("WorkItem");
            // A File value has a class outside the program's own types and Java's basic types.
            other.setCustomValue("folder", new File("notes"));
            SubterraURI unreadable = create(GLOBAL, other);
            // Clearing the caches makes both reads go to the stored documents rather than to the
            // objects just written.
            lowLevel.clearCaches();
            assertEquals(DurationTime.fromString("2h"), lowLevel.readDataObject(estimated).getCustomValue("remaining"));
            // a value of any other class is not read: the object cannot be resolved
            assertNull(lowLevel.readDataObject(unreadable));
            return null;
        });
    }

    @Test
    void aSaveIsRefusedWithoutPermissionAndALicenceGuardedSaveWithoutLicence() throws Exception
    {
        // comments need no licence: the system user saves one through the data service, a user without roles cannot
        IPObject comment = asSystem(() ->
        {
            // Comments are not licence-guarded, so the system user can create and save one through
            // the data service.
            IPObject c = data.createInstance("Comment");
            c.setValue("resolved", Boolean.TRUE);
            data.save(c);
            return c;
        });
        assertTrue(comment.isPersisted());
        asSystem(() ->
        {
            assertEquals(Boolean.TRUE, data.getInstance(comment.getUri()).getValue("resolved"));
            return null;
        });
        // The guest subject carries only a user principal, and the setup grants it no roles.
        Subject guest = new Subject();
        guest.getPrincipals().add(new UserPrincipal("guest"));
        assertThrows(PermissionDeniedException.class, () -> security.doAsUser(guest, (PrivilegedExceptionAction<Object>) () ->
        {
            IPObject c = data.createInstance("Comment");
            data.save(c);
            return null;
        }));

        // work items need the write licence, for a new object and for a change of one
        asSystem(() ->
        {
            IPObject item = data.createInstance("WorkItem");
            // Without the licence, even setting a field on a new work item is refused, before any
            // save.
            assertThrows(PermissionDeniedException.class, () -> item.setValue("title", "Unlicensed"));
            assertThrows(PermissionDeniedException.class, () -> data.save(item));
            IDataObject dao = newData("WorkItem");
            dao.setValue("title", "Stored below the policy");
            // The object is made through the create helper rather than the data service's save, so
            // it exists despite the missing licence.
            IPObject stored = data.getInstance(create(GLOBAL, dao));
            assertThrows(PermissionDeniedException.class, () -> data.save(stored));
            assertThrows(PermissionDeniedException.class, () -> data.delete(stored));
            // The refused save and delete leave the stored object and its title unchanged.
            assertEquals("Stored below the policy", data.getInstance(stored.getUri()).getValue("title"));
            return null;
        });
    }
}
