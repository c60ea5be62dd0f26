/*
 * Checks what follows saving persistent objects through the Persisted helpers, which work through
 * the low-level persistence as the system user. It covers the names new objects get, the events a
 * listener registered with the data service's event manager hears, and the diff and history the
 * diff manager builds between two revisions. Each test works in a project of its own, so numbering
 * and events do not mix with other tests. The event checks poll with waitFor, which retries every
 * 100 ms for up to 30 seconds, rather than expecting the listener to have run when a save returns.
 */
package com.cydevia.platform.persistence;

import static com.cydevia.platform.persistence.Persisted.asSystem;
import static com.cydevia.platform.persistence.Persisted.create;
import static com.cydevia.platform.persistence.Persisted.data;
import static com.cydevia.platform.persistence.Persisted.delete;
import static com.cydevia.platform.persistence.Persisted.newData;
import static com.cydevia.platform.persistence.Persisted.platform;
import static com.cydevia.platform.persistence.Persisted.project;
import static com.cydevia.platform.persistence.Persisted.update;
import static com.cydevia.platform.persistence.Persisted.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.events.IPersistenceEvent;
import com.cydevia.platform.persistence.internal.ILowLevelPersistence;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * What follows a change of persistent objects in the started program: the ids new objects get, the events the
 * registered listeners hear, and the diff of two versions.
 */
class ObjectChangesTest
{
    @Test
    void newObjectsGetConsecutiveNumbersPerPrototype() throws Exception
    {
        // A fresh project, so the numbering starts from that project's first object.
        IContextId project = project("Numbered");
        SubterraURI first = create(project, newData("Comment"));
        SubterraURI module = create(project, newData("Module"));
        SubterraURI second = create(project, newData("Comment"));
        SubterraURI third = create(project, newData("Comment"));
        // The comments get 1, 2 and 3 although a Module was created between them, so the counter
        // is kept per prototype; the Module, the first of its prototype, gets 1 as well.
        assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(name(first), name(second), name(third)));
        assertEquals("1", name(module));
    }

    @Test
    void aListenerRegisteredForAPrototypeHearsTheCreatedModifiedAndRemovedObjectsOfIt() throws Exception
    {
        // A copy-on-write list, because the listener may add entries while waitFor and the final
        // stream read the list.
        List<String> heard = new CopyOnWriteArrayList<>();
        // Registered only for the Comment prototype through the string array. One event can carry
        // several created, modified and deleted objects, and each is recorded as a tag plus its
        // URI.
        data().getEventManager().registerListener((IPersistenceEvent event) ->
        {
            for (Object o : event.getCreated())
            {
                heard.add("created " + ((IPObject) o).getUri());
            }
            for (Object o : event.getModified())
            {
                heard.add("modified " + ((IPObject) o).getUri());
            }
            for (Object o : event.getDeleted())
            {
                heard.add("removed " + ((IPObject) o).getUri());
            }
        }, new String[] {"Comment"});
        SubterraURI comment = create(project("Heard"), newData("Comment"));
        // Each change waits until its entry is heard before the next change is made.
        waitFor(() -> heard.contains("created " + comment));
        IDataObject dao = copy(comment);
        dao.setValue("resolved", Boolean.TRUE);
        update(dao);
        waitFor(() -> heard.contains("modified " + comment));
        delete(comment);
        waitFor(() -> heard.contains("removed " + comment));
        // objects of other prototypes are not heard
        SubterraURI module = create(project("Heard"), newData("Module"));
        SubterraURI later = create(project("Heard"), newData("Comment"));
        waitFor(() -> heard.contains("created " + later));
        assertTrue(heard.stream().noneMatch(h -> h.endsWith(module.toString())), heard.toString());
    }

    @Test
    void theDiffOfTwoVersionsListsTheChangedFieldsWithTheirOldAndNewValues() throws Exception
    {
        // Three fields are set: title and attachments change later, while approvals stays the same
        // and must not appear in the diff.
        IDataObject dao = newData("WorkItem");
        dao.setValue("title", "Before");
        dao.setValue("attachments", new ArrayList<>(Arrays.asList("a.txt")));
        dao.setValue("approvals", new ArrayList<>(Arrays.asList("ann")));
        SubterraURI uri = create(project("Diffed"), dao);
        // The revision read right after creation names the old version for getVersionedInstance.
        String first = asSystem(() -> data().getInstance(uri).getDataRevision());
        IDataObject changed = copy(uri);
        changed.setValue("title", "After");
        changed.setValue("attachments", new ArrayList<>(Arrays.asList("a.txt", "b.txt")));
        update(changed);

        asSystem(() ->
        {
            IPObject before = data().getVersionedInstance(uri, first);
            IPObject after = data().getInstance(uri);
            // the document's location and revision, which every version changes, are left out
            Set<String> storage = new HashSet<>(Arrays.asList("location", "revision"));
            Map<String, String> diffs = new TreeMap<>();
            for (IFieldDiff diff : data().getDiffManager().generateDiff(before, after, storage))
            {
                // Collection fields are written as their added and removed items, other fields as
                // before -> after. The TreeMap orders the entries by field name, so the expected
                // string is stable.
                diffs.put(diff.getFieldName(), diff.isCollection() ? "+" + diff.getAdded() + " -" + diff.getRemoved() : diff.getBefore() + " -> " + diff.getAfter());
            }
            // attachments gained b.txt and lost nothing; approvals is absent because it did not
            // change.
            assertEquals("{attachments=+[b.txt] -[], title=Before -> After}", diffs.toString());

            // Two history entries, one for the creation and one for the update. The second is the
            // system user's update at the current revision, with its two field diffs.
            IChange[] history = data().getDiffManager().generateHistory(after, storage);
            assertEquals(2, history.length);
            assertEquals("system", history[1].getUser());
            assertEquals(after.getDataRevision(), history[1].getRevision());
            assertEquals(2, history[1].getDiffs().length);
            return null;
        });
    }

    @Test
    void theDiffOfAListFieldWithoutAnOldValueListsItsNewItemsAsAdded() throws Exception
    {
        // an unresolvable old version reads as null
        IPrototype workItem = data().getPrototype("WorkItem");
        // The old value is passed as null, and the new list must come back entirely as added with
        // nothing removed.
        IFieldDiff diff = data().getDiffManager().getDiffGenerator("attachments", workItem).generateDiff("attachments", workItem, null,
                new ArrayList<>(Arrays.asList("a.txt")));
        assertEquals("+[a.txt] -[]", "+" + diff.getAdded() + " -" + diff.getRemoved());
    }

    private static String name(SubterraURI uri) throws Exception
    {
        // The object name of the local id is the number the creation gave.
        return asSystem(() -> data().getInstance(uri).getObjectId().getLocalId().getObjectName());
    }

    private static IDataObject copy(SubterraURI uri) throws Exception
    {
        ILowLevelPersistence lowLevel = platform().lookupService(ILowLevelPersistence.class);
        return asSystem(() -> DataObjectUtils.cloneDataObject(lowLevel.readDataObject(uri)));
    }
}
